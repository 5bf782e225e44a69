/*
 * Declares an empty final class with no fields or methods.
 */
package com.netease.ntunisdk.switchlaunchicon;

public final class PlaceholderM {
}
