package org.belnofen.widget.provider;

import org.belnofen.widget.R;

/** A large widget: its design is drawn into widget_large_layout. */
public abstract class WidgetLargeProvider extends BaseProvider {
    @Override
    public String getSize() {
        return "large";
    }

    @Override
    protected int getSizeLayout() {
        return R.layout.widget_large_layout;
    }

    @Override
    protected int getRootId() {
        return R.id.widget_large_root;
    }
}
