/*
 * Two values, Ready and NotReady, carrying no other data.
 */
package com.dev.downloader.constant;

public enum PluginState {
    Ready,
    NotReady,
}
