package com.netease.pharos;

/**
 * Handed to the native pharos library (Pharos.setHarborCallback), which alone calls it; no Java code does.
 */
public interface HarborCallback {
}
