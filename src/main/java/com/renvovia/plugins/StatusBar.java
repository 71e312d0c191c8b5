/*
 * A Cordova plugin and helper that tints the system status bar. The colour is kept without '#' in
 * the static field color, which NetworkIdentify reads to restore the normal colour. On KitKat and
 * newer, SetStatusbar also makes the bar translucent and moves the web view's parent down by the
 * status_Top_Margin dimension.
 */
package com.renvovia.plugins;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import c2f.pkg.c2f_fw.C2F_AppActivity;
import c2f.pkg.c2f_fw.R;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class StatusBar extends CordovaPlugin {
	Context context;
	StatusBar statusBar;
	/**
	 * Defaults to black. Every setStatusBarColor call overwrites it, even when the third argument
	 * stops the colour being applied.
	 */
	public static String color ="000000";
	public StatusBar(){
	}

	@Override
	public boolean execute(String action, final JSONArray args, CallbackContext callbackContext) throws JSONException {
		if(action.equals("setStatusBarColor")){
			color = args.getString(0);
			final String setStausBarStyle = args.getString(1);
			// The colour is applied only when the third argument is exactly "True".
			if(args.getString(2).equals("True"))
			{
				cordova.getActivity().runOnUiThread(new Runnable(){
					public void run() {
						statusBar = new StatusBar();
						statusBar.SetStatusbar(cordova.getActivity(), color, setStausBarStyle);
					}});}
			}
		// Returns true for every action, including unknown ones, and never calls the callback.
		return true;

	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setTranslucentStatus(boolean on,Context context) {
		Window win = ((Activity) context).getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		if (on) {
			winParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		} else {
			// Clears only the translucent-status bit and leaves the other window flags unchanged.
			winParams.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		}
		win.setAttributes(winParams);
	}

	public void SetStatusbar(Context context,String color, String setStausBarStyle){

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			setTranslucentStatus(true,context);
			// get current layout params for the content view 
			LinearLayout.LayoutParams  lLinearLayout = (LinearLayout.LayoutParams) ((ViewGroup) C2F_AppActivity.getSetAddView().getView().getParent()).getLayoutParams();
			// get the top margin that leaves room for the status bar
			int getdp= (int) context.getResources().getDimension(R.dimen.status_Top_Margin);
			// apply new configuration
			lLinearLayout.topMargin = getdp;
		}
		// For example, "01466e" becomes "#01466e" before Color.parseColor reads it.
		String colorEvent ="#"+color;
		// create our manager instance after the content VIew has been set
		SystemBarTintManager tintManager = new SystemBarTintManager((Activity) context);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintColor(Color.parseColor(colorEvent));

	}
}
