package org.belnofen.widget.provider;

import org.belnofen.widget.R;

/** A small widget: its design is drawn into widget_small_layout. */
public abstract class WidgetSmallProvider extends BaseProvider {
    @Override
    public String getSize() {
        return "small";
    }

    @Override
    protected int getSizeLayout() {
        return R.layout.widget_small_layout;
    }

    @Override
    protected int getRootId() {
        return R.id.widget_small_root;
    }
}
