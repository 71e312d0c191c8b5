package com.renvovia.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import c2f.pkg.c2f_fw.R;

import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.Metadata;

import java.util.List;

/**
 * Lists a Dropbox folder by name, with thumbnails for image files. Tapping a folder opens it.
 */
public class FilesActivity extends Activity {

    private static final String EXTRA_PATH = "FilesActivity_Path";

    /**
     * The root folder is passed as an empty string. Subfolders are passed by getPathLower, so a
     * folder named Jobs arrives as /jobs.
     */
    public static Intent getIntent(Context context, String path) {
        Intent filesIntent = new Intent(context, FilesActivity.class);
        filesIntent.putExtra(EXTRA_PATH, path);
        return filesIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_files);
        final ListView filesList = findViewById(R.id.files_list);
        final String path = getIntent().getStringExtra(EXTRA_PATH);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // This is a network call and must stay off the main thread. On failure the
                    // error is only logged, and the list never gets an adapter.
                    final List<Metadata> entries = DropboxClientFactory.getClient().files().listFolder(path).getEntries();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            filesList.setAdapter(new FilesAdapter(entries));
                        }
                    });
                } catch (Exception e) {
                    Log.e(getClass().getName(), "Failed to list folder.", e);
                }
            }
        }).start();
        filesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Items are the Metadata objects given to the adapter. Tapping a file row does
                // nothing.
                Metadata entry = (Metadata) parent.getItemAtPosition(position);
                if (entry instanceof FolderMetadata) {
                    startActivity(getIntent(FilesActivity.this, entry.getPathLower()));
                }
            }
        });
    }

    private class FilesAdapter extends ArrayAdapter<Metadata> {

        FilesAdapter(List<Metadata> entries) {
            // activity_list_item supplies the text1 and icon views. ArrayAdapter fills text1 with
            // the item's toString, which getView then overwrites with the plain name.
            super(FilesActivity.this, android.R.layout.activity_list_item, android.R.id.text1, entries);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            Metadata entry = getItem(position);
            ((TextView) row.findViewById(android.R.id.text1)).setText(entry.getName());
            ImageView icon = row.findViewById(android.R.id.icon);
            // The extension is tested on the lower-cased name, so Site.PNG and photo.JPEG both
            // match. Folders and other files fall to the else branch.
            if (entry instanceof FileMetadata && entry.getName().toLowerCase().matches(".*\\.(jpe?g|png|gif|bmp|tiff?)")) {
                PicassoClient.getPicasso().load(PicassoClient.FileThumbnailRequestHandler.buildUri(entry.getPathLower())).into(icon);
            } else {
                // A recycled row may still wait for an earlier image's thumbnail.
                PicassoClient.getPicasso().cancelRequest(icon);
                icon.setImageDrawable(null);
            }
            return row;
        }
    }
}
