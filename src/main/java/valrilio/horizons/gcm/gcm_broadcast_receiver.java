package valrilio.horizons.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * This {@code WakefulBroadcastReceiver} takes care of creating and managing a 
 * partial wake lock for your app. It passes off the work of processing the GCM
 * message to an {@code IntentService}, while ensuring that the device does not
 * go back to sleep in the transition. The {@code IntentService} calls
 * {@code gcm_broadcast_receiver.completeWakefulIntent()} when it is ready to
 * release the wake lock.
 */
public class gcm_broadcast_receiver extends WakefulBroadcastReceiver {

   /**
    * Receives the message from GCM and invokes {@link gcm_intent_service}, while 
    * managing the transition in a wakeful manner.
    */
	@Override
	public void onReceive(Context context, Intent intent) {


		// setComponent changes the received intent itself, so the service gets the same extras.
		// The wake lock is released only when that same intent reaches completeWakefulIntent.
		System.out.println("GCM : Message received.");

		// Explicitly specify that IntentService will handle the intent.
		ComponentName comp = new ComponentName(context.getPackageName(),
		      gcm_intent_service.class.getName());

	    // Start the service, keeping the device awake while it is launching.
	    startWakefulService(context, intent.setComponent(comp));
	    // Reports RESULT_OK for the ordered broadcast once the service has been started.
	    setResultCode(Activity.RESULT_OK);
	}
}
