package com.ralrerel.stillpoint;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The emergency unlock: RFC 6238 TOTP (HMAC-SHA1, 30-second steps, 6 digits), the default of
 * authenticator apps, over a secret that the trusted person adds to theirs.
 */
public final class DetoxTotp {
  private DetoxTotp() {}

  static SharedPreferences prefs(Context context) { return context.getSharedPreferences("stillpoint_native", Context.MODE_PRIVATE); }

  /**
   * The app's 20-byte secret, made once and kept, as Base32 text (the form authenticator apps
   * take): 160 bits make 32 characters with no padding.
   */
  public static String secret(Context context) {
    SharedPreferences p = prefs(context);
    if (!p.contains("detox_totp_secret")) {
      byte[] key = new byte[20]; new SecureRandom().nextBytes(key);
      p.edit().putString("detox_totp_secret", Base64.encodeToString(key, Base64.NO_WRAP)).apply();
    }
    byte[] key = Base64.decode(p.getString("detox_totp_secret", ""), Base64.NO_WRAP);
    StringBuilder text = new StringBuilder();
    for (int bit = 0; bit < 160; bit += 5) {
      int pair = (key[bit / 8] & 0xff) << 8 | (bit / 8 + 1 < 20 ? key[bit / 8 + 1] & 0xff : 0);
      text.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".charAt(pair >> (11 - bit % 8) & 31));
    }
    return text.toString();
  }

  /** The 6-digit code of a key for a 30-second step. */
  static int code(byte[] key, long step) throws GeneralSecurityException {
    Mac mac = Mac.getInstance("HmacSHA1");
    mac.init(new SecretKeySpec(key, "HmacSHA1"));
    byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
    return (ByteBuffer.wrap(hash, hash[19] & 15, 4).getInt() & 0x7fffffff) % 1000000;
  }

  /** True for the code of the current step or one step either side, so clock drift is forgiven. */
  public static boolean verify(Context context, String code) {
    String stored = prefs(context).getString("detox_totp_secret", null);
    if (stored == null || !code.matches("\\d{6}")) return false;
    try {
      byte[] key = Base64.decode(stored, Base64.NO_WRAP);
      long step = System.currentTimeMillis() / 30000;
      for (long s = step - 1; s <= step + 1; s++) if (code(key, s) == Integer.parseInt(code)) return true;
    } catch (GeneralSecurityException ignored) {}
    return false;
  }
}
