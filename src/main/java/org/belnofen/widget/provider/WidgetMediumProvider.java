package org.belnofen.widget.provider;

import org.belnofen.widget.R;

/** A medium widget: its design is drawn into widget_medium_layout. */
public abstract class WidgetMediumProvider extends BaseProvider {
    @Override
    public String getSize() {
        return "medium";
    }

    @Override
    protected int getSizeLayout() {
        return R.layout.widget_medium_layout;
    }

    @Override
    protected int getRootId() {
        return R.id.widget_medium_root;
    }
}
