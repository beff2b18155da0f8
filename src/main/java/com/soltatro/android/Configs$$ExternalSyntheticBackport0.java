/*
 * Declares an empty public final class with no fields or methods.
 */
package com.soltatro.android;

public final class Configs$$ExternalSyntheticBackport0 {
}
