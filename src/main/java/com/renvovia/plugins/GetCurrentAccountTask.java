/*
 * Makes one blocking getCurrentAccount call on a new thread. The account, or the exception thrown,
 * is handed to the callback through a Handler on the main looper, so callbacks always run on the
 * main thread. Each execute starts a fresh thread and calls exactly one of onComplete and onError.
 */
package com.renvovia.plugins;

import android.os.Handler;
import android.os.Looper;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;

/**
 * Fetches the signed-in Dropbox account off the main thread and reports back on the main thread.
 */
public class GetCurrentAccountTask {

    public interface Callback {
        void onComplete(FullAccount result);
        void onError(Exception e);
    }

    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;

    public GetCurrentAccountTask(DbxClientV2 dbxClient, Callback callback) {
        mDbxClient = dbxClient;
        mCallback = callback;
    }

    public void execute() {
        // Created on the calling thread but bound to the main looper, so execute may be called
        // from any thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final FullAccount account = mDbxClient.users().getCurrentAccount();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mCallback.onComplete(account);
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mCallback.onError(e);
                        }
                    });
                }
            }
        }).start();
    }
}
