/*
 * Checks the app shell end to end under Robolectric. Each test builds a fresh C2F_AppActivity
 * through Page and inspects what is left behind: the loaded URL, the plugins, files in the data
 * directory, toasts, notifications and started activities. The push tests drive
 * MyAndroidFirebaseMsgService directly, then idle the main looper so posted work runs. The share
 * tests register MediaProvider under the media authority, so ShareActivity can turn a content URI
 * into an external-storage path that ends up in a javascript: URL.
 */
package c2f.pkg.c2f_fw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.google.firebase.messaging.RemoteMessage;

import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** The app shell: start, data clearing, push messages and shares. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startLoadsThePageWithTheSixPlugins() {
        Page page = new Page();
        assertEquals("https://localhost/index.html", page.url());
        // The web view must hang directly under the activity's content frame.
        assertEquals(page.activity.findViewById(android.R.id.content), page.webView.getParent());
        PluginManager plugins = C2F_AppActivity.getSetAddView().getPluginManager();
        // Each config.xml service name must map to a plugin class with the same simple name.
        for (String name : new String[] {"EmailComposer", "NetworkIdentify", "PhoneGapDropBox", "RouteMapView", "StatusBar", "GooglePlus"}) {
            assertEquals(name, plugins.getPlugin(name).getClass().getSimpleName());
        }
    }

    @Test
    public void staleDataIsClearedOnFirstStartAndAfterAnUpdate() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The file sits in the app's data directory, which is the parent of the cache directory,
        // and stands for any leftover data there.
        File stale = new File(context.getCacheDir().getParent(), "stale.txt");
        assertTrue(stale.createNewFile());
        new Page();
        assertFalse("first start", stale.exists());

        assertTrue(stale.createNewFile());
        // The version name is the same as at the previous start, so nothing may be cleared.
        new Page();
        assertTrue("same version", stale.exists());

        // Changing the installed package's versionName makes the next start count as an update.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "2.0";
        new Page();
        assertFalse("new version", stale.exists());
    }

    @Test
    public void pushMessageIsShownInTheAppAndAsANotification() {
        Page page = new Page();
        // Resolving the FCM action first shows that the manifest routes push messages to this
        // service. The direct call below bypasses that routing.
        Intent delivery = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(page.activity.getPackageName());
        assertEquals(MyAndroidFirebaseMsgService.class.getName(), page.activity.getPackageManager().resolveService(delivery, 0).serviceInfo.name);
        MyAndroidFirebaseMsgService service = Robolectric.setupService(MyAndroidFirebaseMsgService.class);
        service.onMessageReceived(new RemoteMessage.Builder("app").addData("message", "Job 42 assigned").build());
        // The toast and the notification may be posted to the main looper, so it is idled before
        // checking.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Job 42 assigned", ShadowToast.getTextOfLatestToast());
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(service.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Job 42 assigned", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getSavedIntent recovers the intent inside the PendingIntent, which shows that tapping
        // the notification opens C2F_AppActivity.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(C2F_AppActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void pushMessageWithoutTextShowsNothing() {
        MyAndroidFirebaseMsgService service = Robolectric.setupService(MyAndroidFirebaseMsgService.class);
        // The data has no message key, so no notification may appear.
        service.onMessageReceived(new RemoteMessage.Builder("app").addData("job", "42").build());
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    /** Plays MediaStore: content://media/external/file/NAME is the file NAME on external storage. */
    public static class MediaProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.ImageColumns.DATA});
            cursor.addRow(new Object[] {new File(Environment.getExternalStorageDirectory(), uri.getLastPathSegment()).getPath()});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static String share(String name) {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        Page page = new Page();
        // A generic type keeps the intent filter from deciding by type. The two share tests differ
        // only in the file name.
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/octet-stream")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + name));
        assertEquals(ShareActivity.class.getName(), page.activity.getPackageManager().resolveActivity(send, 0).activityInfo.name);
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, send).setup().get();
        assertEquals(C2F_AppActivity.class.getName(), shadowOf(share).getNextStartedActivity().getComponent().getClassName());
        // Six seconds of main-looper time let delayed work run before the page's URL is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // The external-storage prefix is replaced by /sdcard, so the expected URLs don't depend on
        // Robolectric's storage path.
        return page.url().replace(Environment.getExternalStorageDirectory().getPath(), "/sdcard");
    }

    @Test
    public void sharedDocumentIsHandedToThePage() {
        assertEquals("javascript:showDocumetFromotherSide('/sdcard/scan.pdf')", share("scan.pdf"));
    }

    @Test
    public void sharedFileOfUnsupportedTypeIsNotHandedOn() {
        // Only the hand-off for this name is ruled out; the page may have loaded any other URL.
        assertNotEquals("javascript:showDocumetFromotherSide('/sdcard/setup.exe')", share("setup.exe"));
    }
}
