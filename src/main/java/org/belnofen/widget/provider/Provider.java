package org.belnofen.widget.provider;

/** A home-screen widget of one size. */
public interface Provider {
    /** "small", "medium" or "large": the size word in the widget's resource names. */
    String getSize();
}
