package com.ralrerel.stillpoint;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends StillpointTest {
  final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

  String clock(long inMillis) { return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(now + inMillis)); }
  void startDetox(String start, String end, boolean strong) {
    a.startTime.setText(start); a.endTime.setText(end); a.strong.setChecked(strong);
    find(a.root, "START DETOX").performClick();
  }

  @Test public void opensWithEveryPartAndSetsDueReminders() {
    for (String part : new String[] {"Detox", "Trusted person", "Today's tasks", "Breathing", DetoxTotp.secret(app)}) assertNotNull(find(a.root, part));
    assertEquals(TaskAlarmReceiver.TITLES.length, alarms.getScheduledAlarms().size());
  }

  @Test public void strongDetoxNowHidesEntryAndOpensAccessibilitySettings() {
    startDetox("", clock(7_200_000), true);
    assertTrue(p.getBoolean("detox_active", false) && alarmAt(p.getLong("detox_until", 0)));
    assertEquals("strong", p.getString("detox_protection_mode", null));
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, entry());
    assertTrue(p.getLong("detox_strong_setup_until", 0) > now);
    assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
  }

  @Test public void laterStartSchedulesStartAndRestore() {
    startDetox(clock(3_600_000), clock(10_800_000), false);
    assertTrue(p.getBoolean("detox_scheduled", false) && !p.getBoolean("detox_active", true));
    assertTrue(alarmAt(p.getLong("detox_start", 0)) && alarmAt(p.getLong("detox_until", 0)));
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, entry());
  }

  @Test public void emptyOrNotAfterStartIsRefused() {
    startDetox("", "", true);
    assertNotNull(ShadowToast.getLatestToast());
    startDetox(clock(3_600_000), clock(3_600_000), true);
    assertEquals("The end must come after the start", ShadowToast.getTextOfLatestToast());
    assertFalse(p.contains("detox_until") || p.contains("detox_active") || p.contains("detox_strong_setup_until"));
  }

  @Test public void doneTaskIsKeptAndUntickingRemindsAgain() {
    View done = find(a.root, TaskAlarmReceiver.TITLES[0]);
    done.performClick();
    assertTrue(p.getBoolean("task_0", false));
    alarms.fireAlarm(alarms.getScheduledAlarms().stream().filter(alarm -> shadowOf(alarm.operation).getRequestCode() == 0).findFirst().get());
    idle();
    int left = alarms.getScheduledAlarms().size();
    done.performClick();
    assertEquals(left + 1, alarms.getScheduledAlarms().size());
  }

  @Test public void breathingLabelFollowsTheRhythm() {
    a.breathButton.performClick();
    idle();
    assertEquals("Inhale", a.breathLabel.getText().toString());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    assertEquals("Hold", a.breathLabel.getText().toString());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals("Exhale", a.breathLabel.getText().toString());
  }
}
