package com.ralrerel.stillpoint;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowAlarmManager;

/** What the tests share: the app under Robolectric, its preferences, its alarms and its launcher entry. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StillpointTest.SystemSide.class)
public abstract class StillpointTest {
  /** Plays the system's side of the accessibility connection, which Robolectric does not hold. */
  @Implements(AccessibilityService.class)
  public static class SystemSide extends ShadowAccessibilityService {
    AccessibilityServiceInfo info = new AccessibilityServiceInfo();
    boolean disabled;
    @Implementation protected AccessibilityServiceInfo getServiceInfo() { return info; }
    @Implementation protected void setServiceInfo(AccessibilityServiceInfo value) { info = value; }
    @Implementation protected void disableSelf() { disabled = true; }
  }

  final Application app = RuntimeEnvironment.getApplication();
  final SharedPreferences p = app.getSharedPreferences("stillpoint_native", Context.MODE_PRIVATE);
  final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
  final long now = System.currentTimeMillis();

  static View find(View root, String text) {
    ArrayList<View> out = new ArrayList<>(); root.findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT); return out.get(0);
  }
  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
  boolean alarmAt(long at) { return alarms.getScheduledAlarms().stream().anyMatch(alarm -> alarm.getTriggerAtMs() == at); }
  int entry() { return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, "com.ralrerel.stillpoint.Launcher")); }
}
