/*
 * Posts an ongoing status-bar notification showing either an active recording, labelled with the
 * connected Bluetooth device, or a plain running state. makeNotification reads the shared static
 * fields: the activity instance, the device, the recording flag and the notification manager.
 * instance must be set before it is called.
 */
package solvotec.ecgemg.monitor;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import com.google.android.gms.maps.GoogleMap;

public class SolvoTec extends FragmentActivity implements SensorEventListener, GoogleMap.OnInfoWindowClickListener {

	public static SolvoTec instance;
	public static BluetoothDevice mDevice = null;
	/**
	 * makeNotification overwrites this while recording with the device label it shows.
	 */
	public static String BT_status_text = "unconnected";
	public static boolean files_are_open = false;  // is recording
	/**
	 * While null, makeNotification still builds a notification but never posts it.
	 */
	private static NotificationManager notificationManager = null;



	/**
	 * Below Jelly Bean neither branch builds a notification, so nothing is posted.
	 */
	@SuppressWarnings("deprecation")
	private static void makeNotification() {

		Intent notificationIntent = new Intent(instance, SolvoTec.class);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Tapping the notification relaunches this activity as a launcher entry.
		PendingIntent contentIntent = PendingIntent.getActivity(instance, 0, notificationIntent, 0);
		Notification notification = null;
		// Recording needs a non-null mDevice because its address is read. Example: for
		// 00:11:22:33:44:55, lastIndexOf is 14, so substring(11) is :44:55 and the label becomes
		// the device name plus 4455.
		if(files_are_open) {  // is recording
			// device name followed by the tail of its address, colons removed
			if(mDevice.getAddress().lastIndexOf(":") > 3)
				BT_status_text = mDevice.getName() + " " + mDevice.getAddress().substring(mDevice.getAddress().lastIndexOf(":")-3).replaceAll(":", "");
			else
				BT_status_text = mDevice.getName();
			// API 16 to 20 use the compat builder with a red-background icon and an action that
			// opens the same intent. API 21 and later use the platform builder with a silhouette
			// icon and a red tint.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				notification = new NotificationCompat.Builder(instance)
		        .setTicker(instance.getResources().getString(R.string.recording))
		        .setSmallIcon(R.drawable.b2p_pieni_kierretty_punainentaustavari)
		        .setContentTitle("solvotec")
		        .setContentText(instance.getResources().getString(R.string.recording) + ": " + BT_status_text )
		        .addAction(R.drawable.b2p_pieni_kierretty_punainentaustavari, "b2p", contentIntent)
		        .setContentIntent(contentIntent)
		        .setOngoing(true)
		        .build();
			} else if (Build.VERSION.SDK_INT >= 21) {
				notification = new Notification.Builder(instance)
			    .setTicker(instance.getResources().getString(R.string.recording))
				.setSmallIcon(R.drawable.b2p_pieni_kierretty_silhouette)
				.setContentTitle("solvotec")
				.setContentText(instance.getResources().getString(R.string.recording) + ": " + BT_status_text )
				.setColor(Color.RED)
				.setContentIntent(contentIntent)
				.setOngoing(true)
				.build();
			}
			// Posting under id 1 replaces whatever notification this method posted before.
			if (notificationManager != null && notification != null) notificationManager.notify( 1, notification );
		} else {
			// The idle state uses the same version split, with a light icon and a blue tint on API
			// 21 and later.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				notification = new NotificationCompat.Builder(instance)
				.setTicker("solvotec " + instance.getResources().getString(R.string.resumes))
				.setContentTitle("solvotec")
				.setContentText(instance.getResources().getString(R.string.running) + ".." )
				.setSmallIcon(R.drawable.b2p_pieni_kierretty_vaaleataustavari)
				.setContentIntent(contentIntent)
				.addAction(R.drawable.b2p_pieni_kierretty_vaaleataustavari, "b2p", contentIntent)
				.setOngoing(true)
				.build();
			} else if (Build.VERSION.SDK_INT >= 21) {
				notification = new Notification.Builder(instance)
				.setTicker("solvotec " + instance.getResources().getString(R.string.resumes))
				.setContentTitle("solvotec")
				.setContentText(instance.getResources().getString(R.string.running) + ".." )
				.setSmallIcon(R.drawable.b2p_pieni_kierretty_silhouette)
				.setColor(Color.rgb(70,170,255))
				.setContentIntent(contentIntent)
				.setOngoing(true)
				.build();
			}
			if (notificationManager != null && notification != null) notificationManager.notify( 1, notification );
		}
	}



}
