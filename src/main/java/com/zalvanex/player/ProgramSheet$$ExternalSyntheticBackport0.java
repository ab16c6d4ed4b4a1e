/*
 * Declares an empty public class with no fields or methods.
 */
package com.zalvanex.player;

public final class ProgramSheet$$ExternalSyntheticBackport0 {}
