package com.ralrerel.stillpoint;

import static org.junit.Assert.*;

import android.util.Base64;

import org.junit.Test;

public class DetoxTotpTest extends StillpointTest {
  /** RFC 6238's SHA-1 vector, and the RFC 4648 Base32 of its secret as authenticator apps take it. */
  @Test public void rfcSecretShowsAsBase32AndGivesTheRfcCode() throws Exception {
    byte[] rfc = "12345678901234567890".getBytes("US-ASCII");
    assertEquals(287082, DetoxTotp.code(rfc, 59 / 30));
    p.edit().putString("detox_totp_secret", Base64.encodeToString(rfc, Base64.NO_WRAP)).commit();
    assertEquals("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ", DetoxTotp.secret(app));
  }

  @Test public void verifyTakesOnlyTheCurrentCodeOfTheAppsSecret() throws Exception {
    assertFalse(DetoxTotp.verify(app, "123456"));
    DetoxTotp.secret(app);
    byte[] key = Base64.decode(p.getString("detox_totp_secret", ""), Base64.NO_WRAP);
    assertTrue(DetoxTotp.verify(app, String.format("%06d", DetoxTotp.code(key, now / 30000))));
    assertFalse(DetoxTotp.verify(app, String.format("%06d", DetoxTotp.code(key, now / 30000 - 5))));
    assertFalse(DetoxTotp.verify(app, ""));
  }
}
