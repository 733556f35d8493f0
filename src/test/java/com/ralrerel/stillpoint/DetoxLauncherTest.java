package com.ralrerel.stillpoint;

import static org.junit.Assert.*;

import android.content.pm.PackageManager;

import org.junit.Test;

public class DetoxLauncherTest extends StillpointTest {
  void fireFirst() { alarms.fireAlarm(alarms.getScheduledAlarms().get(0)); idle(); }

  @Test public void scheduledStrongDetoxStartsAtItsAlarmAndHidesTheEntry() {
    p.edit().putBoolean("detox_scheduled", true).putString("detox_protection_mode", "strong").commit();
    DetoxLauncher.scheduleStart(app, now + 60_000);
    fireFirst();
    assertTrue(p.getBoolean("detox_active", false) && !p.getBoolean("detox_scheduled", true));
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, entry());
  }

  @Test public void startAlarmAfterAnUnlockStartsNothing() {
    p.edit().putBoolean("detox_scheduled", false).putString("detox_protection_mode", "strong").commit();
    DetoxLauncher.scheduleStart(app, now + 60_000);
    fireFirst();
    assertFalse(p.getBoolean("detox_active", false));
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, entry());
  }

  @Test public void restoreEndsTheDetoxAndShowsTheEntry() {
    p.edit().putBoolean("detox_active", true).putBoolean("detox_essential_session", true).commit();
    DetoxLauncher.setHidden(app, true);
    DetoxLauncher.scheduleRestore(app, now + 120_000);
    DetoxLauncher.scheduleStart(app, now + 60_000);
    assertEquals(2, alarms.getScheduledAlarms().size());
    alarms.fireAlarm(alarms.getScheduledAlarms().get(1));
    idle();
    assertFalse(p.getBoolean("detox_active", true) || p.getBoolean("detox_essential_session", true));
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, entry());
  }
}
