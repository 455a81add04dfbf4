/*
 * Posts Android notifications for the game in progress. Starting the service with a table number
 * and a player flag makes it a foreground service, and its notification says whether the user is
 * playing or watching that table. While the service runs, the static runningService lets
 * setNotificationText update that notification. When no instance exists, setNotificationText posts
 * an ordinary notification instead, with sound and auto-cancel.
 */
package com.syvavex.base.game.model;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.TabBarActivity;

public class NotificationService extends Service {

   private String tableNum;
   private boolean isPlayer;

   public static final String INTENT_EXTRA_TABLE_NUM = "table_num";
   public static final String INTENT_EXTRA_IS_PLAYER = "is_player";
   private static int NOTIFICATION_TOKEN_FOREGROUND = 10;
   private static int NOTIFICATION_TOKEN_NORMAL = 11;

   @Override
   public IBinder onBind(Intent intent) {
      // Returning null means the service can only be started, not bound.
      return null;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Stored in a static so setNotificationText can reach the live instance; onDestroy clears
      // it.
      runningService = this;
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      runningService = null;
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {

      if (intent != null) {
         this.tableNum = intent.getStringExtra(INTENT_EXTRA_TABLE_NUM);
         // A missing flag counts as a player.
         this.isPlayer = intent.getBooleanExtra(INTENT_EXTRA_IS_PLAYER, true);
         showForegroundNotification(this, getString(R.string.game_started), getString(R.string.you_are_currently)
                  + (isPlayer ? getString(R.string._playing_on_table_) : getString(R.string._watching_table_))
                  + tableNum);
      }
      // The system will not recreate the service after killing it unless new start intents are
      // pending.
      return START_NOT_STICKY;
   }

   private static NotificationService runningService;

   public static void setNotificationText(String caption, String statusLine) {
      if (runningService != null) {
         runningService.showForegroundNotification(runningService, caption, statusLine);
      } else {
         showNormalNotification(BaseApplication.getInstance(), caption, statusLine);
      }
   }

   private static void showNormalNotification(Context context, String caption, String statusLine) {
      NotificationManager mgr = (NotificationManager)BaseApplication.getInstance().getSystemService(NOTIFICATION_SERVICE);
      // Cancelling first means a new ordinary notification replaces the previous one.
      mgr.cancel(NOTIFICATION_TOKEN_NORMAL);
      Intent norificationIntent = new Intent(context, TabBarActivity.class);
      PendingIntent contentIntent = PendingIntent.getActivity(context, 0, norificationIntent,
               PendingIntent.FLAG_UPDATE_CURRENT);

      NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
      Notification notification = new Notification(R.drawable.ic_launcher, caption, System.currentTimeMillis());
      notification.setLatestEventInfo(context, caption, statusLine, contentIntent);

      notification.defaults |= Notification.DEFAULT_SOUND;
      notification.flags |= Notification.FLAG_AUTO_CANCEL;
      mNotificationManager.notify(NOTIFICATION_TOKEN_NORMAL, notification);

   }

   private void showForegroundNotification(Context context, String caption, String statusLine) {

      NotificationManager mgr = (NotificationManager)BaseApplication.getInstance().getSystemService(NOTIFICATION_SERVICE);
      // Removes any ordinary notification so it is not shown beside the foreground one.
      mgr.cancel(NOTIFICATION_TOKEN_NORMAL);

      Notification notification = new Notification(R.drawable.ic_launcher, caption, System.currentTimeMillis());
      Intent norificationIntent = new Intent(context, TabBarActivity.class);
      PendingIntent contentIntent = PendingIntent.getActivity(this, 0, norificationIntent, 0);
      // The title is the app name; caption appears only as the ticker text.
      notification.setLatestEventInfo(this, getString(R.string.app_name), statusLine, contentIntent);
      // Repeated calls reuse id 10, so the foreground notification is updated rather than
      // duplicated.
      startForeground(NOTIFICATION_TOKEN_FOREGROUND, notification);
   }

}
