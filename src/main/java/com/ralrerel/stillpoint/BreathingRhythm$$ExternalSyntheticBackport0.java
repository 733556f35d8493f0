/*
 * Empty final class with no members and no behaviour.
 */
package com.ralrerel.stillpoint;

public final class BreathingRhythm$$ExternalSyntheticBackport0 {}
