/*
 * Keeps one process-wide Dropbox client. init replaces it with a client for the given token, and
 * getClient returns null until init has run.
 */
package com.renvovia.plugins;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Holds the Dropbox client for the access token that PhoneGapDropBox signed in with.
 */
public class DropboxClientFactory {

    private static DbxClientV2 sDbxClient;

    public static void init(String accessToken) {
        DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("c2f_fw").build();
        sDbxClient = new DbxClientV2(requestConfig, accessToken);
    }

    public static DbxClientV2 getClient() {
        return sDbxClient;
    }
}
