/*
 * Posts an ongoing notification that opens MainActivity and schedules a broadcast back to this
 * same receiver, but only when the int stored under NASTR_BOX_PANEL in the widget_pref preferences
 * is 0. Each receive reads the preference, then calls senNotif before setAlarm. The alarm fires
 * about a minute later and repeats the check, so the notification keeps being re-posted while the
 * value stays 0.
 */
package com.selbedor.voicestart_free;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class MyBroadReceiv extends BroadcastReceiver {
    public static final String WIDGET_PREF = "widget_pref";
    public static final String NASTR_BOX_PANEL = "nastr_box_panel";
    SharedPreferences sp;
    /**
     * Defaults to 1, so a missing preference key leaves the receiver doing nothing.
     */
    int isPanel = 1;
    private static final String TAG = "myLogs";

    @Override
    public void onReceive(Context context, Intent intent) {
        sp = context.getSharedPreferences(
                WIDGET_PREF, Context.MODE_PRIVATE);
        if (sp.contains(NASTR_BOX_PANEL)) {
            isPanel = sp.getInt(NASTR_BOX_PANEL, 1);
        }
        // Only 0 starts the cycle; the first broadcast after the value changes stops re-arming the
        // alarm.
        if (isPanel == 0) {
            senNotif(context);
            setAlarm(context);
        }
    }

    public void senNotif(Context con) {
        final NotificationManager mNotificationManager = (NotificationManager) con
                .getSystemService(con.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(con, MainActivity.class);
        notificationIntent
                .setAction("com.selbedor.voicestart_free.action.NOTIF_START_ACTIVITY");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent;
        // FLAG_IMMUTABLE is required on Android 12 and above.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.S) {
            contentIntent = PendingIntent.getActivity(con, 0,
                            notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }else{
            contentIntent = PendingIntent.getActivity(con, 0,
                            notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        }
        // The channel id and the notify id are both 1502, so each call replaces the existing
        // notification instead of adding another.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(con, "1502");
        builder.setContentIntent(contentIntent)
                .setOngoing(true)
                .setAutoCancel(false)
                .setColor(con.getResources()
                        .getColor(R.color.secondaryDarkColor))
                .setSmallIcon(R.mipmap.ic_stat_)
                .setContentTitle(con.getString(R.string.app_name))
                .setContentText(con.getString(R.string.najmi));
        mNotificationManager.notify(1502, Build.VERSION.SDK_INT < Build.VERSION_CODES.O ?
                builder.getNotification() : builder.build());
    }
    
    public void setAlarm(Context con) {
        Intent notificationIntent = new Intent(con, MyBroadReceiv.class);
        notificationIntent
                .setAction("com.selbedor.voicestart_free.action.PROVERKA_RECEIVER");
        PendingIntent contentIntent;
        // FLAG_IMMUTABLE is required on Android 12 and above.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.S) {
            // Request code 0 with the same action and component yields an equal PendingIntent each
            // time, so the new alarm replaces any still-pending one instead of stacking.
            contentIntent = PendingIntent.getBroadcast(con, 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }else{
            contentIntent = PendingIntent.getBroadcast(con, 0,
                    notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        }
        AlarmManager am = (AlarmManager) con
                .getSystemService(con.ALARM_SERVICE);
        // 60000 ms is one minute from now; RTC_WAKEUP wakes the device, and set is inexact on
        // newer Android, so delivery may come later.
        long whenPost = System.currentTimeMillis() + 60000;
        am.set(AlarmManager.RTC_WAKEUP, whenPost, contentIntent);
    }

}
