/*
 * Tests the GooglePlus plugin through Page. login starts the sign-in activity for result, and the
 * test answers it with receiveResult as the sign-in screen would, then reads the replies queued
 * for the page. Replies are matched by substring: status codes such as S01 or F09, and payloads
 * with a one-letter type prefix, as in strue. Calls that block while Google Play services try to
 * connect are made from a separate thread, so the main looper can keep running.
 */
package c2f.pkg.c2f_fw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.preference.PreferenceManager;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.SignInConfiguration;
import com.tordaRel.GooglePlus;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.FutureTask;

/** GooglePlus: sign-in, silent sign-in, sign-out, status and fingerprint. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlusTest {

    private final Page page = new Page();
    /**
     * The default shared preferences, where the isGoogleOauthLogin flag is kept.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(page.activity);

    /** Google Play services connect off the main thread, as the bridge's own thread calls. */
    private String execOffMainThread(String action) throws Exception {
        // send runs on the new thread without idling the main looper. Meanwhile the main thread
        // idles inside await, so work the call posts can still run.
        FutureTask<String> call = new FutureTask<>(() -> page.send("GooglePlus", action, "[{}]"));
        new Thread(call).start();
        Page.await(call::isDone);
        // Joins the call's own return value with any replies queued after it.
        return call.get() + page.replies();
    }

    /** login: the sign-in screen opens; its result is handed back as that screen does. */
    private String login(int resultCode, Intent data) throws Exception {
        page.exec("GooglePlus", "login", "[{}]");
        ShadowActivity.IntentForResult signIn = shadowOf(page.activity).getNextStartedActivityForResult();
        // Checks that sign-in was opened with the plugin's request code, which receiveResult then
        // passes back.
        assertEquals(GooglePlus.RC_GOOGLEPLUS, signIn.requestCode);
        shadowOf(page.activity).receiveResult(signIn.intent, resultCode, data);
        return page.replies();
    }

    @Test
    public void loginAnswersTheAccountAndIsRemembered() throws Exception {
        GoogleSignInAccount account = GoogleSignInAccount.fromJsonString(
                "{\"email\":\"tech@example.com\",\"displayName\":\"Tech\",\"obfuscatedIdentifier\":\"1\",\"expirationTime\":0,\"grantedScopes\":[]}");
        String reply = login(Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        // The reply's JSON starts at its first brace; the text before it is the bridge's message
        // header.
        JSONObject json = new JSONObject(reply.substring(reply.indexOf('{')));
        assertEquals("tech@example.com", json.getString("email"));
        for (String token : new String[] {"access_token", "token_type", "expires_in", "refresh_token"}) {
            // The token fields are present but empty for this account.
            assertEquals("", json.getString(token));
        }
        assertTrue(page.exec("GooglePlus", "isClientActive", "[]").contains("sisActiveUserlogout"));
    }

    @Test
    public void loginRequestsTheTokensForThePassedClientId() throws Exception {
        page.exec("GooglePlus", "login", "[{\"ClientId\":\"1234.apps.googleusercontent.com\",\"offline\":true}]");
        Intent signIn = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        SignInConfiguration config = signIn.getBundleExtra("config").getParcelable("config");
        GoogleSignInOptions options = config.zzt(); // the options that the sign-in screen is opened with
        assertEquals("1234.apps.googleusercontent.com", options.getServerClientId());
        // Passing offline as true must both request an ID token and force a code for a refresh
        // token.
        assertTrue(options.isIdTokenRequested() && options.isForceCodeForRefreshToken());
    }

    @Test
    public void failedLoginAnswersAnError() throws Exception {
        assertTrue(login(Activity.RESULT_CANCELED, null).contains(" F09 "));
        // After a cancelled login, isClientActive answers login instead of the logged-in marker.
        assertTrue(page.exec("GooglePlus", "isClientActive", "[]").contains("slogin"));
    }

    @Test
    public void beforeAClientIsBuiltLoginFailsAndLogoutAndDisconnectClearTheStoredLogin() throws Exception {
        // With no options object in the args, login fails with this message and opens no sign-in
        // screen.
        assertTrue(page.exec("GooglePlus", "login", "[]").contains(" F09 GooglePlus0 sGoogleApiClient was never initialized"));
        assertNull(shadowOf(page.activity).getNextStartedActivityForResult());
        for (String action : new String[] {"logout", "disconnect"}) {
            // Seeded true before each action, to show that both logout and disconnect clear it
            // even without a client.
            prefs.edit().putBoolean("isGoogleOauthLogin", true).apply();
            assertTrue(page.exec("GooglePlus", action, "[]").contains("sPlease use login or trySilentLogin before"));
            assertFalse(prefs.getBoolean("isGoogleOauthLogin", true));
        }
    }

    @Test
    public void withoutPlayServicesTheConnectionFailureReachesThePage() throws Exception {
        // A cancelled login still leaves a client built, so the three calls below try to connect.
        // Each failure must reach the page as an n9 reply.
        login(Activity.RESULT_CANCELED, null);
        assertTrue(execOffMainThread("logout").contains(" n9"));
        assertTrue(execOffMainThread("disconnect").contains(" n9"));
        assertTrue(execOffMainThread("trySilentLogin").contains(" n9"));
    }

    @Test
    public void isAvailableAndFingerprint() throws Exception {
        assertTrue(page.exec("GooglePlus", "isAvailable", "[]").contains("strue"));
        shadowOf(page.activity.getPackageManager()).getInternalMutablePackageInfo(page.activity.getPackageName()).signatures =
                new Signature[] {new Signature(new byte[] {1, 2, 3})};
        assertTrue(page.exec("GooglePlus", "getSigningCertificateFingerprint", "[]")
                .contains("s70:37:80:71:98:C2:2A:7D:2B:08:07:37:1D:76:37:79:A8:4F:DF:CF"));
    }
}
