/*
 * Handles incoming Firebase data messages. Each one that carries a "message" value is broadcast to
 * the app's UI through CommonUtilities.displayMessage and then shown as a high-priority system
 * notification that opens C2F_AppActivity. generateNotification is static and needs only a
 * Context. On Android O and later it creates a notification channel first; below that it uses the
 * channel-less builder.
 */
package c2f.pkg.c2f_fw;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyAndroidFirebaseMsgService extends FirebaseMessagingService {


    /**
     * Holds the "message" value of the most recent data message; each received message overwrites
     * it.
     */
    String notificationMessage;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // A data map without a "message" key gives null here, and the null check below then skips
        // both the broadcast and the notification.
        notificationMessage = remoteMessage.getData().get("message");

        //Calling method to generate notification
        if (remoteMessage.getData().size() > 0) {
            // The broadcast goes first so a registered UI receiver sees the text; the notification
            // is posted whether or not anything received the broadcast.
            if (notificationMessage != null) {
                CommonUtilities.displayMessage(this,notificationMessage);
                generateNotification(this,notificationMessage);

            }
        }
    }

    public static void generateNotification(Context context, String message) {

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        CharSequence title = context.getString(R.string.app_name);

        // ACTION_MAIN with CATEGORY_LAUNCHER matches how the launcher starts the app, so tapping
        // the notification opens C2F_AppActivity like a launcher tap.
        Intent notificationIntent = new Intent(context, C2F_AppActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification
        // and updates it in place instead of creating a new one each time.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0 , notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Uri soundURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Notification.Builder mBuilder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "FM Channel";
            // The user-visible name of the channel.
            CharSequence name = context.getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // IMPORTANCE_HIGH lets the notification appear as a heads-up alert. The vibration
            // pattern alternates wait and vibrate times in milliseconds: wait 100, vibrate 200,
            // wait 300, and so on.
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400,
                    500, 400, 300, 200, 400});
            mNotificationManager.createNotificationChannel(mChannel);

            // On O and later the builder must name the channel created above, or the notification
            // is not shown.
            mBuilder = new Notification.Builder(
                    context, CHANNEL_ID)
                    .setContentTitle(title)
                    .setSmallIcon(R.drawable.ic_noti_icon)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))

                    .setContentText(message).setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true).setContentIntent(resultPendingIntent)
                    .setSound(soundURI)
                    .setBadgeIconType(Notification.BADGE_ICON_SMALL)
                    .setVibrate(new long[]{100, 200, 300, 400,
                            500, 400, 300, 200, 400});
        }else{
            try {

                mBuilder = new Notification.Builder(context)
                        .setSound(soundURI)
                        .setSmallIcon(R.drawable.ic_noti_icon)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setContentIntent(resultPendingIntent)
                        .setVibrate(new long[]{100, 200, 300, 400,
                                500, 400, 300, 200, 400});
            }catch (Exception e){
            }
        }

        // The priority only matters below Android O; from O on, the channel importance decides how
        // the notification is shown.
        mBuilder.setPriority(Notification.PRIORITY_HIGH);
        Notification notification = mBuilder.build();

        // Every notification uses id 0, so a new message replaces the one already shown instead of
        // stacking.
        mNotificationManager.notify(0,notification);

    }
}
