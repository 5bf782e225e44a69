/*
 * Builds the library version string and a user-agent from it plus the device's Android release.
 */
package com.dev.downloader.constant;

import android.os.Build;

public class Version {
    public static final String value = "3.12.6";
    public static final String UA = "Orbit/"+value+" (android "+ Build.VERSION.RELEASE+")";
}
