package com.ralrerel.stillpoint;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Calendar;

/**
 * Daily task reminders: one inexact alarm per task at its hour, re-armed for the next day each
 * time it posts.
 */
public class TaskAlarmReceiver extends BroadcastReceiver {
  public static final String[] TITLES = {"Morning walk in daylight", "Drink a glass of water", "Read ten pages of a book", "Call or meet a friend", "Screens away, wind down"};
  static final int[] HOURS = {8, 11, 15, 18, 21};

  /**
   * The first time at hour:minute after `after`; nextDay skips today's even while it is still
   * ahead. For example, 07:00 after 22:00 is tomorrow's.
   */
  static long next(int hour, int minute, boolean nextDay, long after) {
    Calendar c = Calendar.getInstance(); c.setTimeInMillis(after);
    c.set(Calendar.HOUR_OF_DAY, hour); c.set(Calendar.MINUTE, minute); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
    if (nextDay || c.getTimeInMillis() <= after) c.add(Calendar.DATE, 1);
    return c.getTimeInMillis();
  }

  /**
   * Sets task index's next reminder at its hour, not before `after` (0: from now). The request code
   * is the index, so tasks never replace each other's alarms.
   */
  public static void schedule(Context context, int index, boolean nextDay, long after) {
    Intent intent = new Intent(context, TaskAlarmReceiver.class).putExtra("task", index);
    PendingIntent pending = PendingIntent.getBroadcast(context, index, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, next(HOURS[index], 0, nextDay, Math.max(after, System.currentTimeMillis())), pending);
  }

  /**
   * A task that is done or whose reminder is off gets no notification and no next alarm, until
   * MainActivity sets it again.
   */
  @Override public void onReceive(Context context, Intent intent) {
    int i = intent.getIntExtra("task", 0);
    SharedPreferences p = context.getSharedPreferences("stillpoint_native", Context.MODE_PRIVATE);
    if (!p.getBoolean("task_remind_" + i, true) || p.getBoolean("task_" + i, false)) return;
    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) nm.createNotificationChannel(new NotificationChannel("task_reminders", "Task reminders", NotificationManager.IMPORTANCE_DEFAULT));
    PendingIntent open = PendingIntent.getActivity(context, 9300 + i, new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(context, "task_reminders") : new Notification.Builder(context);
    b.setSmallIcon(android.R.drawable.ic_popup_reminder).setContentTitle(TITLES[i]).setContentText("A small step towards a calmer day").setAutoCancel(true).setContentIntent(open);
    nm.notify(9300 + i, b.build());
    schedule(context, i, true, 0);
  }
}
