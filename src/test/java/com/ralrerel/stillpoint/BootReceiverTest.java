package com.ralrerel.stillpoint;

import static org.junit.Assert.*;

import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;

public class BootReceiverTest extends StillpointTest {
  @Test public void bootSetsScheduledDetoxAlarmsAndDueRemindersAndShowsTheEntry() {
    p.edit().putBoolean("detox_scheduled", true).putLong("detox_start", now + 3_600_000).putLong("detox_until", now + 7_200_000)
      .putBoolean("task_0", true).putBoolean("task_remind_1", false).commit();
    new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
    assertEquals(TaskAlarmReceiver.TITLES.length - 2 + 2, alarms.getScheduledAlarms().size());
    assertTrue(alarmAt(now + 3_600_000) && alarmAt(now + 7_200_000) && !p.getBoolean("detox_active", true));
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, entry());
    p.edit().putString("detox_protection_mode", "strong").putLong("detox_start", now - 1).commit();
    new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
    assertTrue(p.getBoolean("detox_active", false));
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, entry());
  }

  @Test public void staleStateIsClearedAndOtherIntentsDoNothing() {
    p.edit().putBoolean("detox_active", true).putBoolean("detox_scheduled", true).putLong("detox_until", now - 1).commit();
    new BootReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
    assertTrue(p.getBoolean("detox_active", false) && alarms.getScheduledAlarms().isEmpty());
    new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
    assertFalse(p.getBoolean("detox_active", true) || p.getBoolean("detox_scheduled", true));
  }
}
