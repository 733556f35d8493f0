/*
 * Runs once the device has finished booting. It re-arms task reminder alarms and reconciles the
 * detox flags and times stored in the "stillpoint_native" preferences, rescheduling alarms where
 * needed. It then sets the launcher's visibility from the resulting state.
 */
package com.ralrerel.stillpoint;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class BootReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    if (intent == null || !Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
    SharedPreferences p = context.getSharedPreferences("stillpoint_native", Context.MODE_PRIVATE);
    for (int i = 0; i < TaskAlarmReceiver.TITLES.length; i++) {
      // A task gets an alarm when its reminder flag is on (default true) and it is not marked done
      // (default false).
      if (p.getBoolean("task_remind_" + i, true) && !p.getBoolean("task_" + i, false)) TaskAlarmReceiver.schedule(context, i, false, 0);
    }

    long now = System.currentTimeMillis();
    long start = p.getLong("detox_start", 0L);
    long end = p.getLong("detox_until", 0L);
    // A running detox only needs its restore alarm. Its start time is not checked here.
    if (p.getBoolean("detox_active", false) && end > now) {
      DetoxLauncher.scheduleRestore(context, end);
    } else if (p.getBoolean("detox_scheduled", false) && start > now && end > start) {
      DetoxLauncher.scheduleStart(context, start);
      DetoxLauncher.scheduleRestore(context, end);
      p.edit().putBoolean("detox_active", false).apply();
    } else if (p.getBoolean("detox_scheduled", false) && start <= now && end > now) {
      p.edit().putBoolean("detox_active", true).apply();
      DetoxLauncher.scheduleRestore(context, end);
    } else {
      // Any other state, including a zero or past end time, clears both flags.
      p.edit().putBoolean("detox_active", false).putBoolean("detox_scheduled", false).apply();
    }
    // After the branches above, the launcher is shown again unless a strong detox is now active.
    DetoxLauncher.setHidden(context, p.getBoolean("detox_active", false) && "strong".equals(p.getString("detox_protection_mode", "focus")));
  }
}
