/*
 * Starts the app. TempFilesHandler's write/read step runs on the activity first, then Cordova's
 * own start, then the launch URL is loaded. The resulting web view is kept in a static field, so
 * other classes and the tests reach the plugin manager through getSetAddView. A broadcast receiver
 * is registered in onCreate and unregistered in onDestroy, and it toasts the message text it
 * receives. onResume re-enters the PhoneGapDropBox plugin while the static dropboxApp flag is 1.
 * The static fields are shared by every instance, so each new activity repoints them.
 */
package c2f.pkg.c2f_fw;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.renvovia.plugins.TempFilesHandler;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;

/**
 * The app's start: a Cordova activity that loads the page and hosts the plugins of config.xml.
 */
public class C2F_AppActivity extends CordovaActivity {

    private static CordovaWebView setAddView;
    private static boolean activeviewCheck;
    /** NetworkIdentify's banner over the page. */
    public static TextView textv;
    /** Set to 1 by PhoneGapDropBox while Dropbox's sign-in is open. */
    public static int dropboxApp;

    // Shows the text that CommonUtilities.displayMessage broadcasts.
    private final BroadcastReceiver displayMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, intent.getStringExtra(CommonUtilities.EXTRA_MESSAGE), Toast.LENGTH_LONG).show();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so it finishes ahead of the web view and the plugins being
        // created.
        new TempFilesHandler().tempFile_WriteRead(this);
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
        // appView exists only after super.onCreate, so this line must follow it. getSetAddView
        // returns null until the first onCreate reaches here.
        setAddView = appView;
        registerReceiver(displayMessageReceiver, new IntentFilter(CommonUtilities.DISPLAY_MESSAGE_ACTION));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from Dropbox's sign-in: PhoneGapDropBox stores the token and loads the data.
        if (dropboxApp == 1) {
            // Calls the plugin as a page call would, with callback id PhoneGapDropBox0 and an
            // empty JSON argument array. It runs on every resume for as long as the flag stays 1.
            appView.getPluginManager().exec("PhoneGapDropBox", "showListView", "PhoneGapDropBox0", "[]");
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(displayMessageReceiver);
        super.onDestroy();
    }

    public static CordovaWebView getSetAddView() {
        return setAddView;
    }

    public static boolean getActiveviewCheck() {
        return activeviewCheck;
    }

    public static void setActiveviewCheck(boolean activeviewCheck) {
        C2F_AppActivity.activeviewCheck = activeviewCheck;
    }
}
