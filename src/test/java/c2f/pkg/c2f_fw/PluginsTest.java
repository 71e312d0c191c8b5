/*
 * Tests four plugins through Page's exec and checks what they leave in Android. That covers
 * started intents, the NetworkIdentify banner in C2F_AppActivity.textv, window flags and margins,
 * copied files, and the replies' status codes and payloads. statusBarTinted finds the status-bar
 * tint by scanning the window decor's direct children for a solid-colour background. Each test
 * gets its own Page, so callback ids start at 0.
 */
package c2f.pkg.c2f_fw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

/** EmailComposer, NetworkIdentify, StatusBar and RouteMapView, called from the page. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

    private final Page page = new Page();

    private Intent started() {
        // Consumes the oldest started intent, so successive calls return successive starts.
        return shadowOf(page.activity).getNextStartedActivity();
    }

    /** Whether a view of the window's decor, the status bar's tint, has this colour. */
    private boolean statusBarTinted(int color) {
        ViewGroup decor = (ViewGroup) page.activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            View child = decor.getChildAt(i);
            // Only ColorDrawable backgrounds with exactly this ARGB value count; the tint view is
            // not looked up by id.
            if (child.getBackground() instanceof ColorDrawable && ((ColorDrawable) child.getBackground()).getColor() == color) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void emailComposerOpensAMailAddressedToTheRecipient() throws Exception {
        page.exec("EmailComposer", "showEmailComposer", "[{\"toRecipients\":\"office@example.com\"}]");
        Intent mail = started();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The recipient arrives as a one-element array.
        assertArrayEquals(new String[] {"office@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // Without recipients, a send intent is still started.
        page.exec("EmailComposer", "showEmailComposer", "[{}]");
        assertEquals(Intent.ACTION_SEND, started().getAction());
    }

    @Test
    public void networkBannerShowsTheStatusAndIsRemoved() throws Exception {
        page.exec("NetworkIdentify", "showNotificationMessage", "[\"Offline\"]");
        assertEquals("Currently in Offline mode", C2F_AppActivity.textv.getText().toString());
        assertEquals(View.VISIBLE, C2F_AppActivity.textv.getVisibility());
        // Offline turns the banner red, and the same red tints the status bar.
        assertEquals(Color.parseColor("#FF0003"), ((ColorDrawable) C2F_AppActivity.textv.getBackground()).getColor());
        // The banner shares its parent with the web view.
        assertEquals(page.webView.getParent(), C2F_AppActivity.textv.getParent());
        assertTrue(statusBarTinted(Color.parseColor("#FF0003")));

        page.exec("NetworkIdentify", "showNotificationMessage", "[\"Sync\"]");
        assertEquals("Back online synchronizing jobs", C2F_AppActivity.textv.getText().toString());
        // Sync changes the text and switches the status bar to dark blue.
        assertTrue(statusBarTinted(Color.parseColor("#01466e")));

        page.exec("NetworkIdentify", "showNotificationMessage", "[\"Online\"]");
        assertEquals(View.GONE, C2F_AppActivity.textv.getVisibility());

        // Kept so its detachment can be checked after the static field is set to null.
        View banner = C2F_AppActivity.textv;
        page.exec("NetworkIdentify", "showNotificationMessageRemoveView", "[]");
        assertNull(C2F_AppActivity.textv);
        assertNull(banner.getParent());
    }

    @Test
    public void imageCopyInFolderCopiesFileUrlsAndContentUris() throws Exception {
        File source = new File(Environment.getExternalStorageDirectory(), "photo.jpg");
        Files.write(source.toPath(), new byte[] {1, 2, 3});
        new File(Environment.getExternalStorageDirectory(), "OfflineImages").mkdirs();
        // The args are the source file URL, an empty second argument, and a target relative to
        // external storage.
        String reply = page.exec("NetworkIdentify", "imageCopyInFolder", "[\"file://" + source + "\", \"\", \"OfflineImages/job1.jpg\"]");
        // This is the Page's first call, hence callback id NetworkIdentify0.
        assertTrue(reply, reply.contains(" S01 NetworkIdentify0 "));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "OfflineImages/job1.jpg").toPath()));

        // A content: URI is resolved through MediaStore's DATA column.
        Robolectric.setupContentProvider(AppTest.MediaProvider.class, "media");
        // This time the target is an absolute path in the app's files directory.
        File target = new File(page.activity.getFilesDir(), "job2.jpg");
        page.exec("NetworkIdentify", "imageCopyInFolder", "[\"content://media/external/file/" + source.getName() + "\", \"\", \"" + target + "\"]");
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(target.toPath()));

        File missing = new File(page.activity.getFilesDir(), "job3.jpg");
        // A missing source fails with F09 under the third call's id and leaves no target file
        // behind.
        reply = page.exec("NetworkIdentify", "imageCopyInFolder", "[\"/no/such/photo.jpg\", \"\", \"" + missing + "\"]");
        assertTrue(reply, reply.contains(" F09 NetworkIdentify2 "));
        assertFalse(missing.exists());
    }

    @Test
    public void statusBarColorTintsTheBarAndMovesThePageDown() throws Exception {
        // The colour is hex without a leading #, and the third argument is the string True.
        page.exec("StatusBar", "setStatusBarColor", "[\"336699\", \"blue\", \"True\"]");
        assertTrue(statusBarTinted(Color.parseColor("#336699")));
        assertTrue((page.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ((View) page.webView.getParent()).getLayoutParams();
        // The web view's container is pushed down by status_Top_Margin, leaving room under the
        // translucent bar.
        assertEquals((int) page.activity.getResources().getDimension(R.dimen.status_Top_Margin), params.topMargin);
    }

    @Test
    public void routeMapViewOpensTheMapAndAnswersTheLanguage() throws Exception {
        String reply = page.exec("RouteMapView", "MapView", "[\"1 Main St\"]");
        // The address is URL-encoded into q, with spaces as %20, and fixed zoom and traffic
        // parameters are appended.
        assertEquals("http://maps.google.com/maps?q=1%20Main%20St&zoom=15&views=traffic", started().getDataString());
        assertTrue(reply, reply.contains("sDone"));

        page.exec("RouteMapView", "setMapViewLatLong", "[\"53.3\", \"-6.2\"]");
        Intent map = started();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // Coordinates go into q unencoded, joined by a comma.
        assertEquals("http://maps.google.com/maps?q=53.3,-6.2&zoom=15&views=traffic", map.getDataString());

        reply = page.exec("RouteMapView", "Currect_language", "[]");
        // The last reply is the default locale's language code, such as en.
        assertTrue(reply, reply.endsWith(" s" + Locale.getDefault().getLanguage()));

        reply = page.exec("RouteMapView", "Unknown", "[]");
        // An unknown action still replies, answering fail.
        assertTrue(reply, reply.contains("sfail"));
    }
}
