package com.renvovia.plugins;

import android.content.Context;
import android.net.Uri;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

/**
 * Picasso instance that loads Dropbox thumbnails, for FilesActivity's image rows.
 */
public class PicassoClient {

    private static Picasso sPicasso;

    public static void init(Context context, DbxClientV2 dbxClient) {
        sPicasso = new Picasso.Builder(context).addRequestHandler(new FileThumbnailRequestHandler(dbxClient)).build();
    }

    public static Picasso getPicasso() {
        return sPicasso;
    }

    /**
     * Serves dropbox://dropbox/&lt;path&gt; with the thumbnail of the Dropbox file at that path.
     */
    static class FileThumbnailRequestHandler extends RequestHandler {

        static final String SCHEME = "dropbox";
        static final String HOST = "dropbox";

        private final DbxClientV2 mDbxClient;

        FileThumbnailRequestHandler(DbxClientV2 dbxClient) {
            mDbxClient = dbxClient;
        }

        static Uri buildUri(String path) {
            return new Uri.Builder().scheme(SCHEME).authority(HOST).path(path).build();
        }

        @Override
        public boolean canHandleRequest(Request data) {
            return SCHEME.equals(data.uri.getScheme()) && HOST.equals(data.uri.getHost());
        }

        @Override
        public Result load(Request request, int networkPolicy) throws IOException {
            try {
                // The thumbnail's stream is handed to Picasso to decode and is reported as loaded
                // from the network.
                return new Result(mDbxClient.files().getThumbnail(request.uri.getPath()).getInputStream(), Picasso.LoadedFrom.NETWORK);
            } catch (DbxException e) {
                // Picasso's load declares only IOException, so Dropbox's checked exception is
                // wrapped in one.
                throw new IOException(e);
            }
        }
    }
}
