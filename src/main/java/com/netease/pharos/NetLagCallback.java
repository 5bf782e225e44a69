package com.netease.pharos;

/**
 * Handed to the native pharos library (Pharos.setNetlagCallback), which alone calls it; no Java code does.
 */
public interface NetLagCallback {
}
