/*
 * Started with the action com.elnodex.dvbtoip.FOREGROUND when the player starts, and stopped by
 * the channel lists' onStart: while it runs, it keeps the app in the foreground, so the RTP stream
 * keeps flowing into the pipe file while the player is in front.
 */
package com.elnodex.dvbtoip;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.mivero.stbmobiletool.R;

public class ForegroundService extends Service {
	private static final int NOTIFICATION_ID = 1;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@SuppressWarnings("deprecation")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getString(R.string.streaming))
				.build();
		startForeground(NOTIFICATION_ID, notification);
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}
}
