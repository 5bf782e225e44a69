/*
 * Empty final class with no members and no behavior.
 */
package com.netease.ntunisdk.switchlaunchicon;

public final class EmptyHolder {
}
