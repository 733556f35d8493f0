/*
 * Maps a tick count onto a repeating 12-tick breathing cycle: ticks 0–3 inhale, 4–5 hold, 6–11
 * exhale.
 */
package com.ralrerel.stillpoint;

public final class BreathingRhythm {
  private BreathingRhythm() {}

  public enum Phase { INHALE, HOLD, EXHALE }

  public static Phase phaseAt(int tick) {
    // floorMod keeps negative ticks within 0..11, so -1 maps to 11 (exhale).
    int cycleTick = Math.floorMod(tick, 12);
    if (cycleTick < 4) return Phase.INHALE;
    if (cycleTick < 6) return Phase.HOLD;
    return Phase.EXHALE;
  }

  public static boolean isPhaseStart(int tick) {
    int cycleTick = Math.floorMod(tick, 12);
    return cycleTick == 0 || cycleTick == 4 || cycleTick == 6;
  }
}
