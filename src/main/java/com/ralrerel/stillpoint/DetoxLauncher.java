package com.ralrerel.stillpoint;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/**
 * Starts a scheduled detox and ends a detox on time through two alarms, and hides the launcher
 * entry (the Launcher alias of MainActivity) while a strong detox runs.
 */
public class DetoxLauncher extends BroadcastReceiver {
  static final String START = "com.ralrerel.stillpoint.DETOX_START", RESTORE = "com.ralrerel.stillpoint.DETOX_RESTORE";

  public static void scheduleStart(Context context, long at) { schedule(context, START, 9201, at); }
  public static void scheduleRestore(Context context, long at) { schedule(context, RESTORE, 9202, at); }

  /**
   * Inexact, since the app asks no exact-alarm permission. Each action has its own request code,
   * so the restore alarm never replaces the start alarm.
   */
  static void schedule(Context context, String action, int requestCode, long at) {
    PendingIntent pending = PendingIntent.getBroadcast(context, requestCode, new Intent(action).setClass(context, DetoxLauncher.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, at, pending);
  }

  public static void setHidden(Context context, boolean hidden) {
    context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, "com.ralrerel.stillpoint.Launcher"),
        hidden ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
  }

  @Override public void onReceive(Context context, Intent intent) {
    SharedPreferences p = context.getSharedPreferences("stillpoint_native", Context.MODE_PRIVATE);
    if (START.equals(intent.getAction())) {
      // An emergency unlock clears detox_scheduled, so a start alarm after it starts nothing.
      if (!p.getBoolean("detox_scheduled", false)) return;
      p.edit().putBoolean("detox_active", true).putBoolean("detox_scheduled", false).apply();
      if ("strong".equals(p.getString("detox_protection_mode", "focus"))) setHidden(context, true);
    } else if (RESTORE.equals(intent.getAction())) {
      p.edit().putBoolean("detox_active", false).putBoolean("detox_scheduled", false).putBoolean("detox_essential_session", false).apply();
      setHidden(context, false);
    }
  }
}
