package com.renvovia.plugins;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import c2f.pkg.c2f_fw.C2F_AppActivity;
import c2f.pkg.c2f_fw.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class NetworkIdentify extends CordovaPlugin {

	/**
	 * Set by showNotificationMessage and read later on the UI thread by setStatus to choose the
	 * banner style.
	 */
	String statusValue ="";
	StatusBar bar;
	/**
	 * Screen size in pixels, refreshed on every execute call; nothing in this class reads them.
	 */
	int width;
	int height;

	@Override
	public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws  JSONException {
		DisplayMetrics displayMetrics = cordova.getActivity().getResources().getDisplayMetrics();
		width = displayMetrics.widthPixels;
		height = displayMetrics.heightPixels;
		if (action.equals("showNotificationMessage")) {
			this.statusValue = args.getString(0);
			setStatus();
		}
		else if(action.equals("showNotificationMessageRemoveView"))
		{
			// After the view is detached, hidden and set to null, the next setStatus builds a new
			// TextView.
			cordova.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					if(C2F_AppActivity.textv != null) {
						((ViewGroup) C2F_AppActivity.getSetAddView().getView().getParent()).removeView(C2F_AppActivity.textv);
						C2F_AppActivity.textv.setVisibility(View.GONE);
						C2F_AppActivity.textv = null;
					}
				}
			});
		}
		else
		{
			if(action.equals("imageCopyInFolder"))
			{
				File destinationUrl;
				File sourceUrl;
				String getSoureceurl;
				String getdestinationUrl = args.getString(2);
				if(args.getString(0).contains("file://"))
				{
					getSoureceurl = args.getString(0).split("://")[1];
					sourceUrl = new File(getSoureceurl);
				}
				else if(args.getString(0).contains("file:"))
				{
					getSoureceurl = args.getString(0).split(":")[1];
					sourceUrl = new File(getSoureceurl);
				}
				else
				{
					sourceUrl = new File(args.getString(0));
				}

				// A content: source replaces the File built above with the path looked up in the
				// media store. The destination set here is always overwritten just below.
				if(args.getString(0).indexOf("content:") == -1)
				{ 
					destinationUrl = new File(args.getString(1)); 
				}else
				{ 
					String url = getRealPathFromUri(cordova.getActivity().getBaseContext(),args.getString(0));
					sourceUrl = new File(url);
					destinationUrl= new File(args.getString(1)); 
				}

				// The final destination always comes from args[2]. For example,
				// "OfflineImages/x.jpg" is placed under external storage, and any other value is
				// used exactly as given.
				if(getdestinationUrl.startsWith("OfflineImages")){
					destinationUrl = new File(Environment.getExternalStorageDirectory()+ "/" + getdestinationUrl);
				}else {
					destinationUrl = new File(args.getString(2));
				}
				// An empty image name makes copyFileImage treat the destination as the full target
				// file path, not as a folder.
				if (copyFileImage(sourceUrl,destinationUrl,"") != null) {
					callbackContext.success();
				} else {
					callbackContext.error("Copy file failed");
				}
				return true;
			}
			// Unknown actions return false, so Cordova reports that the action was not found.
			return false;
		}
		return true;

	}


	/**
	 * Returns the target File on success, or null when the source is missing or anything throws.
	 * actionChoice is fixed at 2, so only the streaming copy runs. Each loop pass writes only the
	 * len bytes just read, so a 2500-byte file is written as 1024, 1024 and 452 bytes.
	 */
	public static File copyFileImage(File current_location, File destination_location, String imageName)
	{
		File Copy_sourceLocation = new File(current_location+"");
		File Paste_Target_Location;
		// Checking for name to file and assigning it to existing folder.
		if(imageName.equals(""))
		{   // No name to file is specified.
			Paste_Target_Location = new File(destination_location + "");
		}
		else
		{   // Name to file is specified.
			Paste_Target_Location = new File(destination_location+"/"+imageName);
		}
		Log.v("Purchase-File", "sourceLocation: " + Copy_sourceLocation);
		Log.v("Purchase-File", "targetLocation: " + Paste_Target_Location);
		int actionChoice =2;
		try
		{
			if (actionChoice==1)
			{// Moving the file from given location to another location.
				if (Copy_sourceLocation.renameTo(Paste_Target_Location))
				{
					Log.i("Purchase-File", "Move file successful.");
					return Paste_Target_Location;
				}
				else
				{
					Log.i("Purchase-File", "Move file failed.");
				}
			}
			else
			{
				if(Copy_sourceLocation.exists())
				{   // Checking whether if file exists in the given location.
					try (InputStream in = new FileInputStream(	Copy_sourceLocation	);
						OutputStream out = new FileOutputStream(	Paste_Target_Location	))
					{
						// Copy the bits from instream to outstream
						byte[] buf = new byte[1024];
						int len;
						while ((len = in.read(buf)) > 0)
						{
							out.write(buf,	0,	len	);
						}
					}
					Log.i("copyFile",	"Copy file successful."	);
					return Paste_Target_Location;
				}
				else
				{
					Log.i("copyFile",	"Copy file failed. Source file missing."	);
				}
			}
		}
		catch  (NullPointerException e)
		{
			Log.i("copyFile", "" +e);
		}
		catch	(Exception	e)
		{
			Log.i("copyFile",	""+e	);
		}
		return null;
	}
	/**
	 * Queries only the MediaStore DATA column for the URI and reads it from the first row. The
	 * finally block closes the cursor whether the read succeeds or throws.
	 */
	public static String getRealPathFromUri( Context context, String contentUri )
	{
		Cursor cursor = null;
		try
		{
			String[] projection = {MediaStore.Images.Media.DATA};
			cursor = context.getContentResolver().query(Uri.parse(contentUri), projection, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		}finally {
			if ( cursor != null ){
				cursor.close();
			}
		}
	}
	/**
	 * Must run on the UI thread because it builds and attaches views. The banner is styled once,
	 * when it is created. An existing banner is first removed from the web view's parent, because
	 * addView at the end throws if the view already has a parent.
	 */
	public void setStatus()
	{
		cordova.getActivity().runOnUiThread(new Runnable(){
			public void run() {
				try {
					if(bar==null){
						bar =new StatusBar();
					}
					RelativeLayout rLayout = new RelativeLayout(cordova.getActivity());
					int getdp= (int) cordova.getActivity().getResources().getDimension(R.dimen.status_Notificationview_hide);
					RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getdp);
					// Margins are in raw pixels, so this top offset of 20 is not scaled for screen
					// density.
					param.setMargins(0, 20, 0 ,0);
					param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					rLayout.setLayoutParams(param);
					if(C2F_AppActivity.textv==null){
						C2F_AppActivity.textv = new TextView(cordova.getActivity());
						C2F_AppActivity.textv.setLayoutParams(param);
						C2F_AppActivity.textv.setPadding(0,2,0,5);
						C2F_AppActivity.textv.setGravity(Gravity.CENTER);
						C2F_AppActivity.textv.setTextSize(13.0F);
						C2F_AppActivity.textv.setTypeface(Typeface.SERIF);
					}else {
						((ViewGroup) C2F_AppActivity.getSetAddView().getView().getParent()).removeView(C2F_AppActivity.textv);
					}
					// "Online" hides the banner and restores the colour last set through the
					// StatusBar plugin. "Sync" shows a dark-blue message. Any other value shows
					// the red offline message.
					if(statusValue.equals("Online"))
					{
						bar.SetStatusbar(cordova.getActivity(), StatusBar.color, "lightBlue");
						C2F_AppActivity.textv.setVisibility(View.GONE);
					}else if(statusValue.equals("Sync"))
					{
						bar.SetStatusbar(cordova.getActivity(), "01466e", "blue");
						C2F_AppActivity.textv.setVisibility(View.VISIBLE);
						C2F_AppActivity.textv.setBackgroundColor(Color.parseColor("#01466e"));
						C2F_AppActivity.textv.setText("Back online synchronizing jobs");
					}else
					{
						bar.SetStatusbar(cordova.getActivity(), "FF0003", "red");
						C2F_AppActivity.textv.setVisibility(View.VISIBLE);
						C2F_AppActivity.textv.setBackgroundColor(Color.parseColor("#FF0003"));
						C2F_AppActivity.textv.setText("Currently in Offline mode");
					}
					((ViewGroup) C2F_AppActivity.getSetAddView().getView().getParent()).addView(C2F_AppActivity.textv);
				}catch (Exception e)
				{
					// Any failure here, such as a missing parent view, is only logged.
					Log.i("setStatus", "" + e);
				}
			}});
	}



}
