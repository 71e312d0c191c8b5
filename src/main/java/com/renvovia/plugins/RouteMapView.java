/*
 * A Cordova plugin that returns the device language, or opens a map for a job by address or by
 * coordinates through an ACTION_VIEW intent.
 */
package com.renvovia.plugins;

import android.content.Intent;
import android.net.Uri;

import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class RouteMapView extends CordovaPlugin {

	public boolean execute(String action, final JSONArray args, CallbackContext callbackContext) throws JSONException {
		// The first argument is read before the action is checked. If it is missing, the error is
		// only printed and jobAddress stays null.
		String jobAddress = null;
		try {
			jobAddress = args.getString(0);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		if (action.equals("Currect_language")){
			Locale locale = Locale.getDefault();
			callbackContext.success(locale.getLanguage());
		}else if (action.equals("MapView"))
		{
			String uri = "http://maps.google.com/maps?q=" +Uri.encode(jobAddress)+ "&zoom=15&views=traffic";
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			cordova.getActivity().startActivity(intent);
			callbackContext.success("Done");
		}else if (action.equals("setMapViewLatLong"))
		{
			// Coordinates are joined as "lat,long"; for example, "51.5" and "-0.12" give
			// q=51.5,-0.12.
			String getJoblatlong = args.getString(0)+","+args.getString(1);
			String uri = "http://maps.google.com/maps?q=" +getJoblatlong+ "&zoom=15&views=traffic";
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			cordova.getActivity().startActivity(intent);
			callbackContext.success("Done");
		}
		else
		{
			callbackContext.error("fail");
		}
		// Every action returns true; unknown ones get the "fail" error instead.
		return true;
	}
}
