package c2f.pkg.c2f_fw;

import android.content.Context;
import android.content.Intent;

public final class	 CommonUtilities
{

	// server registration url
	static final String SERVER_URL = "";

    // Google project id
    static final String SENDER_ID = "YOUR_SENDER_ID"; 
	
	
    /**
     * Tag used on log messages.
     */
    static final String TAG = "Fleetmatics";
     
    /**
     * Receivers match on this exact action string; displayMessage sends it, with the text under
     * EXTRA_MESSAGE.
     */
    static final String DISPLAY_MESSAGE_ACTION =
            "com.connect2field.DISPLAY_MESSAGE";
    
    static final String EXTRA_MESSAGE = "message";
    
    /**
     * Notifies UI to display a message.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
    static void displayMessage(Context context, String message)
    {
        // Sent as a broadcast, so every receiver registered for DISPLAY_MESSAGE_ACTION gets the
        // same text.
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }
}
