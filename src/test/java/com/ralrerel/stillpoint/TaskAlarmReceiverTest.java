package com.ralrerel.stillpoint;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

public class TaskAlarmReceiverTest extends StillpointTest {
  final ShadowNotificationManager notices = shadowOf(app.getSystemService(NotificationManager.class));

  void fire(int task) {
    TaskAlarmReceiver.schedule(app, task, false, 0);
    alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
    idle();
  }

  @Test public void dueTaskPostsAndSetsTheNextDaysReminder() {
    fire(2);
    assertEquals(TaskAlarmReceiver.TITLES[2], notices.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    Calendar next = Calendar.getInstance(), today = Calendar.getInstance();
    next.setTimeInMillis(alarms.getScheduledAlarms().get(0).getTriggerAtMs());
    assertEquals(TaskAlarmReceiver.HOURS[2], next.get(Calendar.HOUR_OF_DAY));
    assertTrue(next.after(today) && next.get(Calendar.DAY_OF_YEAR) != today.get(Calendar.DAY_OF_YEAR));
  }

  @Test public void doneOrSwitchedOffTaskPostsNothing() {
    p.edit().putBoolean("task_0", true).putBoolean("task_remind_1", false).commit();
    fire(0);
    fire(1);
    assertEquals(0, notices.size());
    assertTrue(alarms.getScheduledAlarms().isEmpty());
  }
}
