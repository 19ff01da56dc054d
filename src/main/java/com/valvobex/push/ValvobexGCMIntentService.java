/*
 * Turns incoming push messages into a status-bar notification and forwards a new registration
 * token to the server. For message types "1" and "2" it first starts an agent, asks whether the
 * user is already chatting with the sender, triggers an update and stops the agent again. If that
 * chat is open, no notification is shown. Every other message goes straight to notification
 * building, which picks an app-specific icon with a fallback and opens the app's launch activity
 * when tapped.
 */
package com.valvobex.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.gcm.GCMBaseIntentService;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.general.ValvobexResources;
import com.valvobex.service.ValvobexAgent;
import com.valvobex.utils.ValvobexLogger;

public class ValvobexGCMIntentService extends GCMBaseIntentService {

	public ValvobexGCMIntentService() {
		super("valvobex");
	}

	@Override
	protected void onError(Context ctx, String error) {
		ValvobexLogger.d("GCM Error: " + error);
	}

	@Override
	protected void onMessage(Context ctx, Intent intent) {
		ValvobexLogger.d("GCM Message: " + intent.getExtras());
		String type = intent.getStringExtra("messageType");
		String fromAppId = intent.getStringExtra("fromAppId");
		String fromUserId = intent.getStringExtra("fromUserId");
		// Only types "1" and "2" go through the in-chat check; any other or missing type always
		// ends in a notification.
		if (type != null
				&& (type.equals("1") || type
						.equals("2"))) {
			ValvobexAgent agent = new ValvobexAgent();
			agent.start(this);
			try {
				// The agent is queried 100 ms after start; an interrupt only prints the stack
				// trace and the query still runs.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Before returning, the agent is updated and stopped whatever the query gave, so it
			// never outlives this message.
			boolean notify = !agent.queryIsInChatWithUser(fromAppId, fromUserId);
			agent.updateNow();
			agent.stop();
			ValvobexLogger.d("Message from: " + fromAppId + ", " + fromUserId
					+ ", " + type);
			if (!notify) {
				return;
			}
		}
		Context c = getApplicationContext();
		String packageName = getPackageName();
		int iconId = getResources().getIdentifier("drawable/valvobex_push_notification_icon", null, packageName);
		// getIdentifier returns 0 when the app defines no such drawable, so the resource ids are
		// loaded and the default icon is used instead.
		if (iconId == 0) {
			ValvobexResources.instance.initResourceIds(c);
			iconId = ValvobexResources.getResourceId("drawable/valvobex_default_push_notification_icon");
		}
		String title = intent.getStringExtra("appName");
		String text = intent.getStringExtra("message");
		CharSequence tickerText = "New message from " + title;
		long when = System.currentTimeMillis();

		Intent notificationIntent = getPackageManager()
				.getLaunchIntentForPackage(packageName);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);
		Notification notification = new Notification(iconId, tickerText, when);
		notification.defaults |= Notification.DEFAULT_LIGHTS
				| Notification.DEFAULT_SOUND;
		// Vibration is added only when the permission is granted; lights and sound are always on.
		if (checkCallingOrSelfPermission("android.permission.VIBRATE") == PackageManager.PERMISSION_GRANTED) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.setLatestEventInfo(c, title, text,
				contentIntent);
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// The fixed id makes each new notification replace the one before it.
		nm.notify(2141414, notification);
	}

	@Override
	protected void onRegistered(Context c, String token) {
		ValvobexLogger.d("GCM Registered: " + token);
		// The token is sent as soon as it arrives; unregistering only logs it.
		new ValvobexProtocolWrapper(null).setDeviceToken(token);
	}

	@Override
	protected void onUnregistered(Context c, String token) {
		ValvobexLogger.d("GCM Unregistered: " + token);
	}

}
