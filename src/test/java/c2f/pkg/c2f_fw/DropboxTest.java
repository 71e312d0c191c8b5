/*
 * Tests the PhoneGapDropBox plugin from the page's side. Before each test, a temporary folder gets
 * a 120x90 PNG, a text file and a folder. Its root is passed to DropboxApiStandIn.serve with the
 * token good-token, and AuthActivity.result is cleared. The plugin's preferences are also opened
 * so tests can seed or read the stored access token. Flows that run on background threads are
 * waited for with Page.await, and started activities are read from the activity's shadow.
 */
package c2f.pkg.c2f_fw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.v2.files.Metadata;
import com.renvovia.plugins.FilesActivity;

import dropbox.DropboxApiStandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

/** PhoneGapDropBox: the app check, sign-in, the account check and the file list. */
@RunWith(RobolectricTestRunner.class)
public class DropboxTest {

    @Rule
    public TemporaryFolder dropbox = new TemporaryFolder();
    private final Page page = new Page();
    private SharedPreferences prefs;

    @Before
    public void serveDropbox() throws Exception {
        ImageIO.write(new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB), "png", dropbox.newFile("Site.png"));
        dropbox.newFile("notes.txt");
        dropbox.newFolder("Jobs");
        DropboxApiStandIn.serve(dropbox.getRoot(), "good-token");
        // Cleared so that only a test which sets it acts out a finished sign-in.
        AuthActivity.result = null;
        prefs = page.activity.getSharedPreferences("FMWorkDropboxPrefrence", Context.MODE_PRIVATE);
    }

    private Intent awaitFilesActivity() throws InterruptedException {
        // The Files screen is started from background work, so its start is polled for. Peeking
        // leaves the intent queued for the get below, which consumes it.
        Page.await(() -> shadowOf(page.activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(FilesActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void checkDropboxAppAnswersWhetherItIsInstalled() throws Exception {
        // With no com.dropbox.android package the reply holds F09. Once such a package is
        // installed, it holds S01.
        assertTrue(page.exec("PhoneGapDropBox", "checkDropboxApp", "[]").contains(" F09 "));

        PackageInfo app = new PackageInfo();
        app.packageName = "com.dropbox.android";
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = app.packageName;
        shadowOf(page.activity.getPackageManager()).installPackage(app);
        assertTrue(page.exec("PhoneGapDropBox", "checkDropboxApp", "[]").contains(" S01 "));
    }

    @Test
    public void linkWithoutTokenSignsInThenOpensTheFiles() throws Exception {
        page.exec("PhoneGapDropBox", "link", "[]");
        assertEquals(AuthActivity.class.getName(), shadowOf(page.activity).getNextStartedActivity().getComponent().getClassName());
        // link raises the flag that makes C2F_AppActivity.onResume send showListView to the
        // plugin.
        assertEquals(1, C2F_AppActivity.dropboxApp);

        // The user signs in, and Dropbox's screen hands the token back to the app.
        AuthActivity.result = new Intent().putExtra("ACCESS_TOKEN", "oauth2:").putExtra("ACCESS_SECRET", "good-token").putExtra("UID", "7");
        // Pausing and resuming runs onResume with dropboxApp at 1. That is expected to store
        // ACCESS_SECRET's value as the token and open the root folder, whose path is the empty
        // string.
        page.controller.pause().resume();
        assertEquals("good-token", prefs.getString("access-token", null));
        assertEquals("", awaitFilesActivity().getStringExtra("FilesActivity_Path"));
    }

    @Test
    public void linkWithTokenListsTheFilesWithThumbnails() throws Exception {
        // With a stored token, link skips sign-in and goes straight to the file list.
        prefs.edit().putString("access-token", "good-token").apply();
        page.exec("PhoneGapDropBox", "link", "[]");
        // FilesActivity is built from the captured intent, so it lists the path that link chose.
        FilesActivity files = Robolectric.buildActivity(FilesActivity.class, awaitFilesActivity()).setup().get();
        ListView list = files.findViewById(R.id.files_list);
        Page.await(() -> list.getAdapter() != null);
        ListAdapter adapter = list.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((Metadata) adapter.getItem(i)).getName());
        }
        // Compared as sets, since the listing's order is not asserted.
        assertEquals(Set.of("Jobs", "Site.png", "notes.txt"), new HashSet<>(names));

        // A null convertView forces a fresh row. The thumbnail arrives asynchronously through
        // Picasso, hence the await.
        ImageView thumbnail = adapter.getView(names.indexOf("Site.png"), null, list).findViewById(android.R.id.icon);
        Page.await(() -> thumbnail.getDrawable() != null);
        assertNull(adapter.getView(names.indexOf("notes.txt"), null, list).<ImageView>findViewById(android.R.id.icon).getDrawable());

        list.performItemClick(null, names.indexOf("Jobs"), 0);
        // The folder named Jobs is opened by its lower-case path.
        assertEquals("/jobs", shadowOf(files).getNextStartedActivity().getStringExtra("FilesActivity_Path"));
    }

    @Test
    public void refusedTokenIsClearedAndThePageIsTold() throws Exception {
        prefs.edit().putString("access-token", "revoked-token").apply();
        page.exec("PhoneGapDropBox", "link", "[]");
        // When the server refuses a token, the plugin must call dropboxExceptionFail on the page
        // and remove the stored token.
        Page.await(() -> "javascript:dropboxExceptionFail()".equals(page.url()));
        assertNull(prefs.getString("access-token", null));
    }
}
