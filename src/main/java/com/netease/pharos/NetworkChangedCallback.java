package com.netease.pharos;

/**
 * Handed to the native pharos library (Pharos.setNetWorkChangedCallback), which alone calls it; no Java code does.
 */
public interface NetworkChangedCallback {
}
