/*
 * Posts a notification for an incoming chat that opens its dialog screen when tapped, and clears
 * it on request. Every call uses the same id, so a newer message replaces the shown one rather
 * than stacking.
 */
package com.minonix.iportal.service.xmpp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Message;
import com.minonix.iportal.msg.DialogNewActivity;

import cn.edu.cumt.iportal.R;

/** The notification of messages received while their conversation is not open. */
public class MNotification {

	private static final String CHANNEL = "messages";
	private static final int ID = 1;

	public static void notify(Context context, Chat chat) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// From API 26 a notification needs a channel; creating one again with an existing id does
		// not duplicate it.
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(
					new NotificationChannel(CHANNEL, "消息", NotificationManager.IMPORTANCE_DEFAULT));
		}
		// NEW_TASK is needed because the context passed in need not be an activity.
		Intent open = new Intent(context, DialogNewActivity.class).putExtra("targetId", chat.getChatterId())
				.putExtra("targetName", chat.getChatterName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(context, CHANNEL)
				: new Notification.Builder(context);
		manager.notify(ID, builder.setSmallIcon(R.drawable.head_system_msg).setContentTitle(chat.getChatterName())
				.setContentText(new Message.Body(chat.getContent()).getText()).setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, 0, open,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
				.build());
	}

	public static void clearNotification(Context context) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(ID);
	}
}
