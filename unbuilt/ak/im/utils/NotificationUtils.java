/*
 * Builds and posts a high-priority call notification that opens MainActivity with the caller
 * details, on Android 8.0 and later only. sendNotificationFullScreen first makes sure channel_1
 * exists, then builds the notification on that same channel id and posts it with id 1. Each new
 * call therefore replaces the previous notification instead of stacking. The NotificationManager
 * is looked up once and cached, while clearAllNotifiication fetches it afresh and cancels every
 * notification the app has posted.
 */
package ak.im.utils;

import ak.im.AppDrawables;
import ak.im.AkeyChatService;
import ak.im.R;
import ak.im.sdk.manager.NotificationChannelFactory;
import ak.im.sdk.manager.NotificationChannelSetup;
import ak.im.ui.activity.MainActivity;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

public class NotificationUtils extends ContextWrapper {
    private NotificationManager notificationManager;
    private Context context;
    public NotificationUtils(Context context) {
        super(context);
        this.context = context;
    }

    private NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) this
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    //清除所有通知栏上的消息
    public void clearAllNotifiication(){
        NotificationManager nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public void createNotificationChannel() {
        String channelId = "channel_1";
        String channelName = ResourceUtils.getString(AkeyChatService.getResource(),
                R.string.sip_channel_name);
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannelSetup.setUp();
        // Creating a channel whose id already exists leaves its importance as first set, so
        // changing HIGH here does not affect installs that already have the channel.
        NotificationChannel channel = NotificationChannelFactory.create(channelId,channelName,importance);
        getNotificationManager().createNotificationChannel(channel);
    }

    public Notification getChannelNotificationQ(String title,String body,String caller,String callStr,String callPurpose,int type, boolean isVoipGroup){
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The purpose extra is set only for group VoIP calls; for other calls the intent has no
        // purpose extra.
        if(isVoipGroup){
            intent.putExtra("purpose","voip_group");
        }
        intent.putExtra("caller",caller);
        intent.putExtra("callStr",callStr);
        intent.putExtra("callPurpose",callPurpose);
        intent.putExtra("type",type);
        PendingIntent pendingIntent ;
        // From API 23 the PendingIntent is marked immutable. Request code 0 with
        // FLAG_UPDATE_CURRENT reuses one PendingIntent, so each call overwrites the extras of the
        // previous one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }else{
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // The full-screen intent, maximum priority and call category let the system show
        // MainActivity as a full-screen call screen when the device allows it. The same intent
        // opens it on tap, and auto-cancel then removes the notification.
        return new NotificationCompat.Builder(this, "channel_1")
                .setSmallIcon(AppDrawables.app_logo)
                .setContentTitle(title)
                .setTicker(body)
                .setContentText(body)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setContentIntent(pendingIntent)
                .setFullScreenIntent(pendingIntent, true)
                .build();
    }

    public void sendNotificationFullScreen(String title,String body,String caller,String callStr,String callPurpose,int type,boolean isVoipGroup) {
        // Below API 26 nothing is posted at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
            Notification notification = getChannelNotificationQ(title,body,caller,callStr,callPurpose,type,isVoipGroup);
            NotificationManager manager = getNotificationManager();
            manager.notify(1, notification);
        }
    }
}
