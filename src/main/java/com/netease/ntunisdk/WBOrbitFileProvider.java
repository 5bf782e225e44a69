/*
 * Gives installApk a distinct FileProvider subclass for content URIs to downloaded APKs.
 */
package com.netease.ntunisdk;

import androidx.core.content.FileProvider;

public class WBOrbitFileProvider extends FileProvider {
}
