/*
 * Opens the device's email app from a Cordova call, addressed to one recipient read from the first
 * argument's toRecipients field, with empty subject, body, CC and BCC.
 */
package com.renvovia.plugins;

import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class EmailComposer extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        String responseResult = null;
        // Any other action skips the intent but still reports success and returns true.
        if ("showEmailComposer".equals(action)) {
            String toRecipients = null;
            // If the first argument isn't an object or lacks toRecipients, the error is printed
            // and the recipient array holds one null.
            try {
                toRecipients = args.getJSONObject(0).getString("toRecipients");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            final Intent emailIntent = new Intent(Intent.ACTION_SEND);
            String[] tos = { toRecipients };
            emailIntent.putExtra(Intent.EXTRA_EMAIL, tos);
            emailIntent.putExtra(Intent.EXTRA_CC, "");
            emailIntent.putExtra(Intent.EXTRA_BCC, "");
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
            emailIntent.setType("plain/text");
            emailIntent.putExtra(Intent.EXTRA_TEXT, "");
            cordova.startActivityForResult(null, emailIntent, 0);
        }
        // responseResult is never assigned, so success carries no message.
        callbackContext.success(responseResult);
        return true;
    }
}
