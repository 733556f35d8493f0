package com.ralrerel.stillpoint;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.util.Base64;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class DetoxAccessibilityServiceTest extends StillpointTest {
  DetoxAccessibilityService service;

  /** A strong detox, active for an hour, with the service connected as Android connects it. */
  void strongDetox() {
    p.edit().putString("detox_protection_mode", "strong").putBoolean("detox_active", true).putLong("detox_until", now + 3_600_000).commit();
    service = Robolectric.setupService(DetoxAccessibilityService.class);
    service.onServiceConnected();
    idle();
  }
  void windowOf(String pkg) {
    AccessibilityEvent event = new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED); event.setPackageName(pkg);
    service.onAccessibilityEvent(event);
  }
  boolean disabled() { return ((SystemSide) Shadow.extract(service)).disabled; }

  @Test public void guardShowsOverlayAndNoticeWhileStrongThenTearsDown() {
    strongDetox();
    assertTrue(service.overlay.isAttachedToWindow());
    app.getSystemService(AlarmManager.class).setTimeZone("Asia/Kolkata");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertEquals(new SimpleDateFormat("h:mm a", Locale.getDefault()).format(new Date()), ((TextView) ((LinearLayout) service.overlay).getChildAt(1)).getText().toString());
    assertEquals(MainActivity.class.getName(), shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent().getComponent().getClassName());
    p.edit().putString("detox_protection_mode", "focus").commit();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertTrue(service.overlay == null && shadowOf(service).isForegroundStopped() && disabled());
  }

  @Test public void essentialWindowLetsTheDialerThroughAndOtherAppsBringTheOverlayBack() {
    strongDetox();
    find(service.overlay, "CALL").performClick();
    assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivity().getAction());
    assertNull(service.overlay);
    shadowOf(app.getSystemService(TelecomManager.class)).setDefaultDialerPackage("com.example.dialer");
    windowOf("com.example.dialer");
    assertNull(service.overlay);
    windowOf("com.example.game");
    assertNotNull(service.overlay);
  }

  @Test public void nightSoundLoopsAndPausesWithItsLabel() {
    strongDetox();
    service.musicButton.performClick();
    assertEquals("Sound could not start", ShadowToast.getTextOfLatestToast());
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
    service.musicButton.performClick();
    assertTrue(service.nightPlayer.isPlaying() && service.nightPlayer.isLooping() && service.musicButton.getText().toString().contains("PAUSE"));
    service.musicButton.performClick();
    assertTrue(!service.nightPlayer.isPlaying() && service.musicButton.getText().toString().contains("PLAY"));
  }

  @Test public void unlockTakesOnlyTheCurrentAuthenticatorCode() throws Exception {
    strongDetox();
    DetoxTotp.secret(app);
    byte[] key = Base64.decode(p.getString("detox_totp_secret", ""), Base64.NO_WRAP);
    View unlock = find(service.overlay, "EMERGENCY UNLOCK");
    LinearLayout root = (LinearLayout) service.overlay;
    unlock.performClick();
    assertEquals("Authenticator code is incorrect or expired", ShadowToast.getTextOfLatestToast());
    assertNotNull(service.overlay);
    ((EditText) root.getChildAt(root.indexOfChild(unlock) - 1)).setText(String.format("%06d", DetoxTotp.code(key, now / 30000)));
    unlock.performClick();
    assertTrue(!p.getBoolean("detox_active", true) && service.overlay == null && disabled());
  }

  @Test public void windowEventAfterTheEndFinishesTheDetox() {
    strongDetox();
    DetoxLauncher.setHidden(app, true);
    p.edit().putLong("detox_until", now - 1).commit();
    windowOf("com.example.game");
    assertTrue(!p.getBoolean("detox_active", true) && service.overlay == null);
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, entry());
  }
}
