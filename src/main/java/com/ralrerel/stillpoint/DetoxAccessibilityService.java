/*
 * Enforces a strong-mode detox from an accessibility service. While a detox is active, it keeps a
 * full-screen overlay over whatever app is in front, offering only dialing, messaging, an
 * emergency dial, calm sound playback and an authenticator-code unlock. A guard runnable re-reads
 * the preferences every 500 ms. It starts a foreground notification, shows or hides the overlay,
 * and shuts the service down once strong mode, an active or scheduled detox and the setup window
 * have all lapsed. Overlay buttons start a timed essential session and remove the overlay.
 * Window-change events then let permitted packages through until the session expires or another
 * package comes forward, which brings the overlay back.
 */
package com.ralrerel.stillpoint;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.provider.Telephony;
import android.telecom.TelecomManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DetoxAccessibilityService extends AccessibilityService {
  /**
   * Main-looper handler that drives the guard loop, so overlay and player work run on the UI
   * thread.
   */
  final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Set in onServiceConnected. While it is null, showOverlay and hideOverlay do nothing.
   */
  WindowManager wm;
  /**
   * Root of the attached overlay window, or null when no overlay is shown.
   */
  View overlay;
  /**
   * Created lazily on first play. stopNightSound releases it and sets it back to null.
   */
  MediaPlayer nightPlayer;
  Button musicButton;
  TextView clock;
  /**
   * Records whether startForeground has been called, so the notification is started once per
   * active period and stopped only if it was started.
   */
  boolean foreground = false;

  /**
   * Re-evaluates detox state on every run and reposts itself after 500 ms, until it chooses the
   * teardown path.
   */
  final Runnable guard = new Runnable() {
    @Override public void run() {
      SharedPreferences p = getSharedPreferences("stillpoint_native", Context.MODE_PRIVATE);
      long now = System.currentTimeMillis();
      // A detox counts as active only while its flag is set and its end is still ahead. It counts
      // as scheduled only while its start is still ahead.
      boolean active = p.getBoolean("detox_active", false) && p.getLong("detox_until", 0L) > now;
      boolean scheduled = p.getBoolean("detox_scheduled", false) && p.getLong("detox_start", 0L) > now;
      boolean strongMode = "strong".equals(p.getString("detox_protection_mode", "focus"));
      boolean strongSetupActive = now < p.getLong("detox_strong_setup_until", 0L);
      // Outside strong mode, or with nothing active, pending or inside the setup window, the
      // service removes the overlay, sound and notification, shows the launcher and stops looping.
      if (!strongMode || (!active && !scheduled && !strongSetupActive)) {
        hideOverlay();
        stopNightSound();
        if (foreground) {
          stopForeground(true);
          foreground = false;
        }
        DetoxLauncher.setHidden(DetoxAccessibilityService.this, false);
        handler.removeCallbacks(this);
        // disableSelf exists only from API 24. On older versions the service stays enabled but
        // idle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) disableSelf();
        return;
      }
      boolean essentialSession = p.getBoolean("detox_essential_session", false);
      // An essential session whose permitted time has run out is also ended here. This brings the
      // overlay back on this tick even if no window event arrives.
      if (essentialSession && now > p.getLong("detox_share_until", 0L)) {
        p.edit().putBoolean("detox_essential_session", false).remove("detox_essential_mode").apply();
        essentialSession = false;
      }
      // Foreground starts on the first tick that sees an active detox and is not restarted while
      // the field stays true.
      if (active && !foreground) beginForeground(p.getLong("detox_until", 0L));
      if (active && !essentialSession) showOverlay(); else hideOverlay();
      // While the detox is only scheduled or in setup, the service keeps looping but drops the
      // sound and notification. It shows the launcher again only if it had been in the foreground.
      if (!active) {
        stopNightSound();
        if (foreground) { stopForeground(true); foreground = false; DetoxLauncher.setHidden(DetoxAccessibilityService.this, false); }
      }
      handler.postDelayed(this, 500);
    }
  };

  /**
   * Converts dp to pixels with rounding. For example, 24 dp at density 2.75 gives 66 + 0.5, which
   * truncates to 66.
   */
  int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + .5f); }
  TextView text(String value, int sp, int color) {
    TextView t = new TextView(this); t.setText(value); t.setTextSize(sp); t.setTextColor(color); return t;
  }

  /**
   * First scans AccessibilityManager's enabled services for this package and class name. If
   * nothing matches or the scan throws, it falls back to a case-insensitive substring search of
   * the secure settings string.
   */
  public static boolean isEnabled(Context context) {
    try {
      AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
      for (AccessibilityServiceInfo service : manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)) {
        ResolveInfo resolve = service.getResolveInfo();
        if (resolve != null && resolve.serviceInfo != null && context.getPackageName().equals(resolve.serviceInfo.packageName)
            && DetoxAccessibilityService.class.getName().equals(resolve.serviceInfo.name)) return true;
      }
    } catch (Exception ignored) {}
    String enabled = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
    // The fallback matches only on the lowercase simple class name, so any enabled entry
    // containing it counts.
    return enabled != null && enabled.toLowerCase(Locale.US).contains("detoxaccessibilityservice");
  }

  @Override protected void onServiceConnected() {
    super.onServiceConnected();
    AccessibilityServiceInfo info = getServiceInfo();
    // onAccessibilityEvent reacts to these two event types. The 50 ms timeout batches rapid events
    // of the same type.
    info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED | AccessibilityEvent.TYPE_WINDOWS_CHANGED;
    info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
    info.notificationTimeout = 50;
    setServiceInfo(info);
    // wm must be set before the guard first runs, because showOverlay returns early while it is
    // null.
    wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    // Start protection immediately if a detox is already active when the user enables the service.
    handler.removeCallbacks(guard);
    // Removing the callback first means a reconnect never leaves two guard loops posted.
    handler.post(guard);
  }

  void beginForeground(long until) {
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Notification channels are required from API 26. Calling this on each start just re-registers
    // the same channel id.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) nm.createNotificationChannel(new NotificationChannel("detox_guard", "Mobile Detox protection", NotificationManager.IMPORTANCE_LOW));
    // Tapping the notification opens MainActivity. Request code 9100 is the same number as the
    // foreground notification id.
    PendingIntent pending = PendingIntent.getActivity(this, 9100, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    // The end time uses a 12-hour pattern in the device locale, so an until value at half past six
    // in the morning renders as 6:30 AM.
    String time = new SimpleDateFormat("h:mm a", Locale.getDefault()).format(new Date(until));
    Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, "detox_guard") : new Notification.Builder(this);
    b.setSmallIcon(android.R.drawable.ic_lock_idle_lock)
      .setContentTitle("Stillpoint Detox is protecting your night")
      .setContentText("Calls and messages only until " + time)
      .setOngoing(true)
      .setCategory(Notification.CATEGORY_SERVICE)
      .setContentIntent(pending);
    startForeground(9100, b.build());
    foreground = true;
  }

  /**
   * If an overlay is already shown, only its clock is brought up to date, so repeated guard ticks
   * never stack windows.
   */
  void showOverlay() {
    if (overlay != null) clock.setText(new SimpleDateFormat("h:mm a", Locale.getDefault()).format(new Date()));
    // Without a WindowManager no window can be added, so building the views is skipped until
    // onServiceConnected has run.
    if (overlay != null || wm == null) return;
    SharedPreferences p = getSharedPreferences("stillpoint_native", Context.MODE_PRIVATE);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL); root.setGravity(Gravity.CENTER); root.setPadding(dp(24), dp(36), dp(24), dp(22));
    root.setBackgroundColor(Color.rgb(11, 35, 30));
    TextView icon = text("\u263e", 46, Color.rgb(151, 207, 187)); icon.setGravity(Gravity.CENTER); root.addView(icon);
    clock = text(new SimpleDateFormat("h:mm a", Locale.getDefault()).format(new Date()), 42, Color.WHITE); clock.setGravity(Gravity.CENTER); clock.setTypeface(Typeface.DEFAULT, Typeface.BOLD); root.addView(clock);
    TextView title = text(p.getString("detox_mode", "Night detox") + " is active", 24, Color.WHITE); title.setGravity(Gravity.CENTER); title.setTypeface(Typeface.DEFAULT, Typeface.BOLD); root.addView(title);
    // The end time is read only when the overlay is built. A later change to detox_until shows
    // only after the overlay is removed and rebuilt.
    TextView body = text("Essential communication only until " + new SimpleDateFormat("h:mm a", Locale.getDefault()).format(new Date(p.getLong("detox_until", 0L))) + ".", 14, Color.rgb(198,219,211)); body.setGravity(Gravity.CENTER); body.setPadding(0,0,0,dp(14)); root.addView(body);

    musicButton = new Button(this);
    updateMusicButton();
    musicButton.setOnClickListener(v -> toggleNightSound());
    root.addView(musicButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(54)));

    LinearLayout row = new LinearLayout(this);
    // CALL and MESSAGES grant a 180-second essential session. The emergency dial gets 300 seconds
    // and the settings long-press gets 120.
    Button phone = new Button(this); phone.setText("CALL"); phone.setOnClickListener(v -> openEssential(new Intent(Intent.ACTION_DIAL), 180));
    Button sms = new Button(this); sms.setText("MESSAGES"); sms.setOnClickListener(v -> openEssential(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")), 180));
    row.addView(phone,new LinearLayout.LayoutParams(0,dp(54),1)); row.addView(sms,new LinearLayout.LayoutParams(0,dp(54),1)); root.addView(row,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));

    Button emergency = new Button(this); emergency.setText("EMERGENCY 112"); emergency.setTextColor(Color.rgb(140,35,35));
    emergency.setOnClickListener(v -> openEssential(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:112")), 300));
    root.addView(emergency,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(54)));

    TextView codeHint = text("Ask your trusted person for the current Google Authenticator code only in a genuine emergency.",12,Color.rgb(198,219,211));codeHint.setGravity(Gravity.CENTER);root.addView(codeHint);
    EditText unlockCode = new EditText(this);
    unlockCode.setHint("6-digit Authenticator code");
    unlockCode.setTextColor(Color.WHITE);
    unlockCode.setHintTextColor(Color.rgb(155, 181, 171));
    unlockCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    root.addView(unlockCode, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(54)));
    Button emergencyUnlock = new Button(this); emergencyUnlock.setText("EMERGENCY UNLOCK");
    emergencyUnlock.setOnClickListener(v -> {
      // A correct code ends the detox outright. All detox flags are cleared and protection mode
      // falls back to focus, so a guard run that follows takes the teardown path.
      if (DetoxTotp.verify(this, unlockCode.getText().toString())) {
        p.edit()
          .putBoolean("detox_active", false)
          .putBoolean("detox_scheduled", false)
          .putBoolean("detox_essential_session", false)
          .putString("detox_protection_mode", "focus")
          .remove("detox_strong_setup_until")
          .apply();
        stopNightSound();
        DetoxLauncher.setHidden(this, false);
        hideOverlay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) disableSelf();
      } else Toast.makeText(this, "Authenticator code is incorrect or expired", Toast.LENGTH_LONG).show();
    });
    root.addView(emergencyUnlock, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(54)));
    TextView hidden = text("For safety recovery, long-press here to open Android Settings.", 11, Color.rgb(143,170,160));hidden.setGravity(Gravity.CENTER);hidden.setPadding(0,dp(8),0,0);hidden.setOnLongClickListener(v -> { openEssential(new Intent(Settings.ACTION_SETTINGS), 120); return true; });root.addView(hidden);

    // TYPE_ACCESSIBILITY_OVERLAY lets an accessibility service draw above other apps. The window
    // is opaque and may extend past the screen bounds.
    WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
        PixelFormat.OPAQUE);
    lp.gravity = Gravity.TOP | Gravity.START;
    // overlay is assigned before addView and reset to null if adding fails, so the next guard tick
    // or window event tries again.
    overlay = root;
    try { wm.addView(root, lp); } catch (Exception exception) { overlay = null; }
  }

  void updateMusicButton() {
    if (musicButton == null) return;
    // The label reflects the real player state, so it stays correct after a pause, a stop or a
    // failed start.
    boolean playing = nightPlayer != null && nightPlayer.isPlaying();
    musicButton.setText(playing ? "\u275a\u275a  PAUSE CALM NIGHT SOUND" : "\u25b6  PLAY CALM NIGHT SOUND");
  }

  void toggleNightSound() {
    try {
      if (nightPlayer == null) {
        nightPlayer = MediaPlayer.create(this, R.raw.night_calm);
        // create returns null when the raw resource cannot be prepared. The throw sends that case
        // to the toast below.
        if (nightPlayer == null) throw new IllegalStateException();
        nightPlayer.setLooping(true);
        nightPlayer.setVolume(.7f, .7f);
      }
      if (nightPlayer.isPlaying()) nightPlayer.pause();
      else nightPlayer.start();
      updateMusicButton();
    } catch (Exception exception) {
      Toast.makeText(this, "Sound could not start", Toast.LENGTH_LONG).show();
    }
  }

  void pauseNightSound() {
    try { if (nightPlayer != null && nightPlayer.isPlaying()) nightPlayer.pause(); } catch (Exception ignored) {}
    updateMusicButton();
  }

  void stopNightSound() {
    // Setting nightPlayer to null even when stop or release throws means the next play always
    // builds a fresh player.
    try { if (nightPlayer != null) { nightPlayer.stop(); nightPlayer.release(); } } catch (Exception ignored) {}
    nightPlayer = null;
    updateMusicButton();
  }

  void hideOverlay() {
    // Once overlay is null, repeated calls do nothing. A failed removal is ignored and the field
    // is still cleared.
    if (overlay == null || wm == null) return;
    try { wm.removeView(overlay); } catch (Exception ignored) {}
    overlay = null;
  }

  void openEssential(Intent intent, int seconds) {
    openTemporary(intent, seconds, "essential");
  }

  /**
   * Order matters here. The session flag, mode and expiry are written before the overlay is
   * removed and the activity is launched, so events from the opened app already see a permitted
   * session. For example, 180 seconds at time T stores T + 180000 ms.
   */
  void openTemporary(Intent intent, int seconds, String mode) {
    pauseNightSound();
    SharedPreferences p = getSharedPreferences("stillpoint_native", Context.MODE_PRIVATE);
    p.edit()
      .putBoolean("detox_essential_session", true)
      .putString("detox_essential_mode", mode)
      .putLong("detox_share_until", System.currentTimeMillis() + seconds * 1000L).apply();
    hideOverlay();
    // NEW_TASK is required because a service has no activity task to launch into.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
    // If the launch throws, the session is rolled back and the overlay is restored immediately.
    try { startActivity(intent); } catch (Exception e) {
      p.edit().putBoolean("detox_essential_session", false).remove("detox_essential_mode").apply();
      showOverlay();
    }
  }

  @Override public void onAccessibilityEvent(AccessibilityEvent event) {
    // Events without a package name give nothing to match against, so they are dropped.
    if (event.getPackageName() == null) return;
    SharedPreferences p = getSharedPreferences("stillpoint_native", Context.MODE_PRIVATE);
    // Only the foreground package name is used, to let essential or temporarily
    // permitted apps through and bring the overlay back for everything else.
    if (!p.getBoolean("detox_active", false)) return;
    // Past the end time, the first event ends the detox. It clears the active and session flags
    // and detox_code, removes the overlay and restores the launcher.
    if (p.getLong("detox_until",0)<=System.currentTimeMillis()) { p.edit().putBoolean("detox_active", false).putBoolean("detox_essential_session", false).remove("detox_code").apply(); hideOverlay(); DetoxLauncher.setHidden(this, false); return; }
    // With no essential session, every window change re-shows the overlay.
    if (!p.getBoolean("detox_essential_session", false)) { showOverlay(); return; }

    String pkg = event.getPackageName().toString();
    // Any package that is neither essential nor temporarily allowed ends the session, and the
    // overlay returns.
    if (isEssential(pkg) || isTemporaryAllowed(pkg, p)) return;
    p.edit().putBoolean("detox_essential_session", false).apply();
    showOverlay();
  }

  boolean isEssential(String pkg) {
    // Each default-app lookup is wrapped separately, so one failure does not skip the other. A
    // null default simply fails the equals check.
    try { if (pkg.equals(((TelecomManager)getSystemService(TELECOM_SERVICE)).getDefaultDialerPackage())) return true; } catch (Exception ignored) {}
    try { if (pkg.equals(Telephony.Sms.getDefaultSmsPackage(this))) return true; } catch (Exception ignored) {}
    // These substring matches let call screens through when their package is not the default
    // dialer.
    return pkg.contains("telecom") || pkg.contains("incallui");
  }

  boolean isTemporaryAllowed(String pkg, SharedPreferences p) {
    // An expired window clears the session and returns false, which makes onAccessibilityEvent
    // re-show the overlay.
    if (System.currentTimeMillis() > p.getLong("detox_share_until", 0L)) {
      p.edit().putBoolean("detox_essential_session", false).remove("detox_essential_mode").apply();
      return false;
    }
    // System UI, settings, pickers, permission screens, keyboards and this app are allowed in
    // every mode. Dialogs and input opened from a permitted app therefore do not bring the overlay
    // back.
    if (pkg.equals(getPackageName()) || pkg.equals("android") || pkg.equals("com.android.systemui")
        || pkg.equals("com.android.settings") || pkg.contains("intentresolver") || pkg.contains("resolver")
        || pkg.contains("permissioncontroller") || pkg.contains("documentsui") || pkg.contains("inputmethod")) return true;
    String mode = p.getString("detox_essential_mode", "essential");
    // openEssential always writes essential, so the messaging-app check is reached only when
    // openTemporary is called with share.
    if (!"share".equals(mode)) return false;
    return pkg.contains("whatsapp") || pkg.contains("telegram") || pkg.contains("messaging") || pkg.contains("mms");
  }

  @Override public void onInterrupt() {}
  /**
   * Removing the guard callbacks before cleanup stops a pending tick from re-adding the overlay
   * after the service is destroyed.
   */
  @Override public void onDestroy() { handler.removeCallbacks(guard); stopNightSound(); hideOverlay(); super.onDestroy(); }
}
