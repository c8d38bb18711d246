package valrilio.horizons.gcm;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import valrilio.horizons.LoginActivity;
import valrilio.horizons.R;

/**
 * IntentService handles one intent at a time on a worker thread and stops itself when its queue is
 * empty.
 */
public class gcm_intent_service extends IntentService {

	@SuppressWarnings("unused")
	public static final String TAG = "GCMIntent";

	/**
	 * A fixed id means each new notification replaces the one before instead of stacking.
	 */
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;

	public gcm_intent_service() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);
		
		// Message types not listed below are ignored, but the wake lock is still released after
		// this block.
		if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
		    /**
		     * Filter messages based on message type. Since it is likely that GCM
		     * will be extended in the future with new message types, just ignore
		     * any message types you're not interested in, or that you don't
		     * recognize.
		     * */
		    if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
		        sendNotification("Send error: " + extras.toString());
		        
		    } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
		        sendNotification("Deleted messages on server: " + extras.toString());
		        
		    } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
		        // If the "msg" extra is absent, the notification text is null.
		        sendNotification( extras.getString("msg") );		        
		    }
		}
		
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		gcm_broadcast_receiver.completeWakefulIntent(intent);
	}
	
	// Put the message into a notification and post it.
	@SuppressLint("NewApi")
	private void sendNotification(String msg) {
		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent intent = new Intent();
		// The target is named by a package string, which must match the app's package name.
		intent.setClassName("valrilio.horizons", LoginActivity.class.getName() );
		intent.putExtra("FromGCM", msg );
		PendingIntent contentIntent = PendingIntent.getActivity( this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// The LED blinks white, 500 ms on and 500 ms off.
		Notification notification = new Notification.Builder(this)
			.setContentTitle(getResources().getString(R.string.notification_title))
		    .setContentText(msg)
		    .setSmallIcon(getNotificationIcon())
		    .setContentIntent(contentIntent)
		    .setSound(alarmSound)
		    
		    .setLights(Color.WHITE, 500, 500)
		    
		    .build();
		
		// Tapping the notification dismisses it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		mNotificationManager.notify(NOTIFICATION_ID, notification);
	}
	
	private int getNotificationIcon() {
	    // From Lollipop the system draws small icons as white silhouettes, so a silhouette
	    // drawable is used there.
	    boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
	    return useWhiteIcon ? R.drawable.ic_notification_silhouette : R.drawable.ic_notification;
	}
	
}
