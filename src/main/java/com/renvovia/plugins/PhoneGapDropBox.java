/*
 * A Cordova plugin that links the app to a Dropbox account and then opens a file browser. The
 * token and user id are kept in a private SharedPreferences file. The link action either starts
 * OAuth or reuses the stored token; showListView is the later call that saves what OAuth returned.
 * Both paths end in initAndLoadData, and any failure there clears the stored details and calls
 * dropboxExceptionFail() in the page.
 */
package com.renvovia.plugins;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import c2f.pkg.c2f_fw.C2F_AppActivity;

import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.users.FullAccount;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class PhoneGapDropBox extends CordovaPlugin {

	private static final String	APP_KEY = "YOUR_DROPBOX_APP_KEY";
	static	final	String	DROPBOX_AUTH_PREFERENCES =	"FMWorkDropboxPrefrence";
	boolean checkAppExist = false;
	
	public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws  JSONException {
		// Every execute call resets the static flag; only link sets it to 1, and only when it
		// starts OAuth.
		C2F_AppActivity.dropboxApp = 0;
		checkAppExist = false;
		if(action.equals("checkDropboxApp"))
		{
			cordova.getActivity().runOnUiThread(new Runnable(){
				@Override
				public void run() {
					// Scans the installed packages for the Dropbox app. If it is not installed,
					// the stored token details are cleared before the error is reported.
					List<ApplicationInfo> packages = cordova.getActivity().getPackageManager().getInstalledApplications(0);
					for (ApplicationInfo packageInfo : packages) {
						if(packageInfo.packageName.equals("com.dropbox.android")){
							checkAppExist = true;
						}
					}
					if(checkAppExist)
					{
						callbackContext.success();
					}
					else {
						clearTokenDetails(cordova.getActivity());
						callbackContext.error("");
					}
				}
			});
		}else if(action.equals("link"))
		{
			cordova.getActivity().runOnUiThread(new Runnable(){
				@Override
				public void run() {
					SharedPreferences prefs = cordova.getActivity().getSharedPreferences(DROPBOX_AUTH_PREFERENCES, Context.MODE_PRIVATE);
					String accessToken = prefs.getString("access-token", null);
					if(accessToken == null)
					{
						C2F_AppActivity.dropboxApp = 1;
						Auth.startOAuth2Authentication(cordova.getActivity(), APP_KEY);		
					}
					else {
						C2F_AppActivity.dropboxApp = 0;
						handleAuthTokenID();
					}
				}
			});
			// Success is sent at once, before the queued runnable has run, so it only confirms the
			// request was accepted.
			callbackContext.success();
		}else if(action.equals("showListView"))
		{
			cordova.getActivity().runOnUiThread(new Runnable(){
				@Override
				public void run() {
					C2F_AppActivity.dropboxApp = 0;
					SaveAuthTokenID();
				}
			});
			callbackContext.success();
		}else{
			callbackContext.error("");
			return false;
		}
		return true;
	}
	private void SaveAuthTokenID() {
		SharedPreferences prefs = cordova.getActivity().getSharedPreferences(DROPBOX_AUTH_PREFERENCES, Context.MODE_PRIVATE);
		String accessToken = Auth.getOAuth2Token();
		String uid = Auth.getUid();
		prefs.edit().putString("user-id", uid).apply();
		prefs.edit().putString("access-token", accessToken).apply();
		initAndLoadData(accessToken);
	}
	
	/**
	 * Reconciles the stored token with the SDK's. With no stored token, the SDK token is saved and
	 * used; if the SDK has none either, nothing loads. When the two differ, a non-null SDK token
	 * replaces the stored one. The user id is rewritten only when the SDK reports a different,
	 * non-null value.
	 */
	private void handleAuthTokenID() {
		SharedPreferences prefs = cordova.getActivity().getSharedPreferences(DROPBOX_AUTH_PREFERENCES, Context.MODE_PRIVATE);
		String accessToken = prefs.getString("access-token", null);
		if (accessToken == null) {
			accessToken = Auth.getOAuth2Token();
			if (accessToken != null) {
				prefs.edit().putString("access-token", accessToken).apply();
				initAndLoadData(accessToken);
			}
		}else if(!accessToken.equals(Auth.getOAuth2Token()))
		{
			if (Auth.getOAuth2Token() != null) {
				accessToken = Auth.getOAuth2Token();
				prefs.edit().putString("access-token", accessToken).apply();	
			}
			initAndLoadData(accessToken);
		}
		else {
			initAndLoadData(accessToken);
		}
		String uid = Auth.getUid();
		String storedUid = prefs.getString("user-id", null);
		if (uid != null && !uid.equals(storedUid)) {
			prefs.edit().putString("user-id", uid).apply();
		}

	}

	/**
	 * DropboxClientFactory must be initialised first, because PicassoClient and
	 * GetCurrentAccountTask both read getClient(). Thrown errors, including class initialisation
	 * errors, and a failed account lookup all go to exceptionCallBack.
	 */
	private void initAndLoadData(String accessToken)
	{
		try
		{	
			DropboxClientFactory.init(accessToken);
			PicassoClient.init(cordova.getActivity().getApplicationContext(), DropboxClientFactory.getClient());
			new GetCurrentAccountTask(DropboxClientFactory.getClient(), new GetCurrentAccountTask.Callback() {
				@Override															  
				public void onComplete(FullAccount result) {
						cordova.getActivity().startActivity(FilesActivity.getIntent(cordova.getActivity(), ""));
				}
				@Override	
				public void onError(Exception e) {
					exceptionCallBack();
					Log.e(getClass().getName(), "Failed to get account details.", e);
				}
			}).execute();
		} catch(Exception |ExceptionInInitializerError e)
		{
			exceptionCallBack();
		}
	}
	
	public void clearTokenDetails(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(DROPBOX_AUTH_PREFERENCES, Context.MODE_PRIVATE);
		// Writing null makes later getString(..., null) calls return null, so the next link starts
		// a fresh OAuth flow.
		prefs.edit().putString("access-token", null).apply();
		prefs.edit().putString("user-id",null).apply();
	}
	
	public void	exceptionCallBack()
	{
		C2F_AppActivity.dropboxApp = 0;
		clearTokenDetails(cordova.getActivity());
		C2F_AppActivity.getSetAddView().loadUrl("javascript:dropboxExceptionFail()");
	}
}
