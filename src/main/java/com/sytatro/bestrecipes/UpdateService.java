/*
 * An Android service that runs an update and mirrors its progress in the status bar. Each start
 * registers a receiver for the "updateprogress" broadcast that UpdateActivity also uses, then
 * calls updater.startUpdate. While broadcasts report progress, the notification keeps the service
 * in the foreground. The first broadcast that reports the end posts a final, dismissable
 * notification and stops the service. Tapping the notification opens UpdateActivity.
 */
package com.sytatro.bestrecipes;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

public class UpdateService extends Service {

	protected Updater updater = null;
	/**
	 * Holds the id of the latest start, so stopSelf(startId) stops the service only if no newer
	 * start arrived.
	 */
	protected int startId = 0;	
	protected NotificationManager mNotificatonManager;
	protected PendingIntent contentIntent;
	protected Notification notification;
	
	protected UpdateProgressBroadcastReceiver updateProgressReceiver;
	
	protected final static int UPDATENOTIFICATION_ID = 2322;

	@Override
	public void onCreate() {
		    
		updater = Application.getInstance().getUpdater();

	    mNotificatonManager =
	        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	    
	    Intent notificationIntent = new Intent(this, UpdateActivity.class);
	    // CLEAR_TOP brings an existing UpdateActivity forward instead of stacking a new one.
	    // FLAG_CANCEL_CURRENT replaces any earlier pending intent.
	    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    contentIntent = PendingIntent.getActivity(this,
	        0, notificationIntent,
	        PendingIntent.FLAG_CANCEL_CURRENT);

	    // В этом сообщении icon - это идентификатор ресурса
	    // для иконки статус бара, tickerText - это то
	    // что будет отображено в строке статус бара,
	    // а when - системное время, когда будет отображено
	    // всплывающее сообщение
	    notification = new Notification(R.drawable.ic_launcher, Application.getInstance().getResources().getString(R.string.app_name),
	        System.currentTimeMillis());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		this.startId = startId;
		
		// The receiver is registered before the update starts, so its first progress broadcast
		// reaches the notification.
		registerUpdateProgressReciver();
		updater.startUpdate();
		
		// With START_STICKY the system may re-create the service after killing it, and
		// onStartCommand then starts the update again.
		return Service.START_STICKY;
	}

	protected void stop() {
		stopSelf(startId);
	}	
	
	@Override
	public void onDestroy() {		
		unRegisterUpdateProgressReciver();
		super.onDestroy();
	}

	protected void showNotification(String message, boolean inProgress) {

		notification.setLatestEventInfo(this, Application.getInstance()
				.getResources().getString(R.string.notificationTitle), message,
				contentIntent);
		
		if(inProgress){			
		    // While running, the notification cannot be cleared, alerts only once and keeps the
		    // service in the foreground.
		    notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONLY_ALERT_ONCE;
		    startForeground(UPDATENOTIFICATION_ID, notification); 
		}
		else{			
			stopForeground(true);			
			// The AND keeps FLAG_AUTO_CANCEL only if it was already set and drops every other
			// flag, including FLAG_NO_CLEAR.
			notification.flags = notification.flags & Notification.FLAG_AUTO_CANCEL; // разрешаем отключать
		    mNotificatonManager.notify(UPDATENOTIFICATION_ID, notification);
		}
		
	    
	}
	
	protected void cancelNotification() {
		mNotificatonManager.cancel(UPDATENOTIFICATION_ID);
	}
	
	protected void registerUpdateProgressReciver() {		
		IntentFilter intentFilter = new IntentFilter("com.sytatro.bestrecipes.updateprogress");
		updateProgressReceiver = new UpdateProgressBroadcastReceiver(); 
        registerReceiver(updateProgressReceiver, intentFilter);
	}
	
	protected void unRegisterUpdateProgressReciver() {
		unregisterReceiver(updateProgressReceiver);
	}
	
	public class UpdateProgressBroadcastReceiver extends BroadcastReceiver {
		
		@Override
	    public void onReceive(Context context, Intent intent) { 
			
			// A missing "inProgress" extra reads as false, which ends the service.
			Boolean inProgress = intent.getBooleanExtra("inProgress", false);
			String message = intent.getStringExtra("message");
					
			showNotification(message, inProgress);
			
			if(!inProgress)
				stop();
	    }
	}
}
