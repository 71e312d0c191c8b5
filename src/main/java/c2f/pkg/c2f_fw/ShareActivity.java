/*
 * Receives a shared file, hands control straight to C2F_AppActivity and closes itself. It then
 * passes the file's path to that activity's web view by calling the JavaScript function
 * showDocumetFromotherSide. How long it waits depends on static state in C2F_AppActivity: a view
 * that exists and is marked active gets the path after 10 ms, otherwise the path follows after
 * about five seconds. getAudioVideoFileMineType turns the content Uri into a file path through
 * getRealPathFromURI and filters it by extension.
 */
package c2f.pkg.c2f_fw;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;

public class ShareActivity extends Activity {
    ShareActivity setviewValue=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {


		super.onCreate(savedInstanceState);

		Intent myIntent = new Intent(ShareActivity.this.getBaseContext(), C2F_AppActivity.class);

		// finish only marks the activity to close once onCreate returns, so the startActivity call
		// and the handler posts below still run.
		this.finish();
        startActivity(myIntent);

        // Expects the launching intent to carry extras, with EXTRA_STREAM holding the shared
        // content Uri.
        Uri uri = (Uri) getIntent().getExtras().get(Intent.EXTRA_STREAM);
        final Uri setDocUri=uri;
        // The Handler is bound to the main looper, so the posted runnables run on the UI thread,
        // where loadUrl must be called.
        final Handler handler = new Handler();
        if(C2F_AppActivity.getSetAddView()!=null){
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // An active view gets the path right away. Otherwise the flag is set to true
                    // first, and the longer wait gives the web view time to become ready.
                    if(C2F_AppActivity.getActiveviewCheck()) {
                        String uri = getAudioVideoFileMineType(setDocUri);
                        if (uri != null) {
                            // escape for use inside a single-quoted JavaScript string
                            String setUrl = uri.replace("\\", "\\\\").replace("'", "\\'");
                            C2F_AppActivity.getSetAddView().loadUrl("javascript:showDocumetFromotherSide('" + setUrl + "')");
                        }

                    }else {
                        C2F_AppActivity.setActiveviewCheck(true);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                String uri = getAudioVideoFileMineType(setDocUri);
                                if (uri != null) {
                                    // escape for use inside a single-quoted JavaScript string
                                    String setUrl = uri.replace("\\", "\\\\").replace("'", "\\'");
                                    C2F_AppActivity.getSetAddView().loadUrl("javascript:showDocumetFromotherSide('" + setUrl + "')");
                                }
                            }
                        }, 5020);
                    }

                }
            }, 10);
        }else {
            // With no view yet, only the 5020 ms wait is used, and it relies on C2F_AppActivity
            // having set the view by then.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    String uri = getAudioVideoFileMineType(setDocUri);
                    if (uri != null) {
                        // escape for use inside a single-quoted JavaScript string
                        String setUrl = uri.replace("\\", "\\\\").replace("'", "\\'");
                        C2F_AppActivity.getSetAddView().loadUrl("javascript:showDocumetFromotherSide('" + setUrl + "')");
                    }
                }
            }, 5020);
        }



	}

    /**
     * Reads the DATA column of the first row the content resolver returns for the Uri, which is
     * the file system path for media content.
     */
    public String getRealPathFromURI(Uri contentUri) {
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
        try {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            return cursor.getString(idx);
        } finally {
            // The finally block closes the cursor even when moveToFirst or getString throws; that
            // exception then reaches the caller.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the path when its extension is listed, null when it is not, and the Uri's own string
     * when any step throws. For example, "/x/a.pdf" returns itself, while "/x/a.PDF" gives ".PDF",
     * which contains() does not match, so it returns null.
     */
    public String getAudioVideoFileMineType(Uri uri){
        String str=null;
        try {
            File file = new File(getRealPathFromURI(uri));
            str=file.toString();
            ArrayList<String> mineTypeList = new ArrayList<String>();
            //-------------audio mine type--------------------------
            mineTypeList.add(".mp3");
            mineTypeList.add(".mpg3");
            mineTypeList.add(".mp3!");
            mineTypeList.add(".m4a");
            mineTypeList.add(".m4p");
            mineTypeList.add(".m4b");


            mineTypeList.add(".au");
            mineTypeList.add(".ulw");
            mineTypeList.add(".snd");
            mineTypeList.add(".ulaw");

            mineTypeList.add(".aiff");
            mineTypeList.add(".aif");
            mineTypeList.add(".aifc");

            mineTypeList.add(".caf");
            mineTypeList.add(".caff");

            //-------------Videos mine type--------------------------

            mineTypeList.add(".moov");
            mineTypeList.add(".mov");
            mineTypeList.add(".qt");


            mineTypeList.add(".avi");
            mineTypeList.add(".vfw");

            mineTypeList.add(".mpg");
            mineTypeList.add(".mpeg");
            mineTypeList.add(".m75");
            mineTypeList.add(".m15");
            mineTypeList.add(".mpg4");

            mineTypeList.add(".mp4");
            mineTypeList.add(".3gp");
            mineTypeList.add(".3gpp");
            mineTypeList.add(".3g2");
            mineTypeList.add(".3gp2");
            mineTypeList.add(".wav");

            mineTypeList.add(".flv");

            //-------------Images mine type--------------------------

            mineTypeList.add(".jpg");
            mineTypeList.add(".png");
            mineTypeList.add(".jpeg");
            mineTypeList.add(".psd");
            mineTypeList.add(".gif");
            mineTypeList.add(".bmp");
            mineTypeList.add(".pspimage");
            mineTypeList.add(".tif");
            mineTypeList.add(".thm");

            //-------------document mine type--------------------------

            mineTypeList.add(".doc");
            mineTypeList.add(".xls");
            mineTypeList.add(".pdf");
            mineTypeList.add(".csv");
            mineTypeList.add(".docx");
            mineTypeList.add(".xml");
            mineTypeList.add(".xlsx");
            mineTypeList.add(".txt");
            mineTypeList.add(".ppt");
            mineTypeList.add(".pptx");

            // A path with no dot makes lastIndexOf return -1, so substring throws; the catch below
            // then returns the Uri string instead.
            String ext=str.substring(str.lastIndexOf("."));

            if(mineTypeList.contains(ext)){

                return str;
            }else{
                return null;
            }

        } catch (Exception e) {
            str=uri.toString();
        }
        return str;
    }
}
