/*
 * Declares an empty final class with no members or behavior.
 */
package com.netease.ntunisdk.switchlaunchicon;

public final class SwitchLaunchIconStub {
}
