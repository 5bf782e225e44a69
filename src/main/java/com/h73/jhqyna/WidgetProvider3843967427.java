/*
 * Binds a large widget to WidgetLargeProvider by supplying app id 3843967427, the matching JSON
 * file name 3843967427.json and its snapshot layout resource.
 */
package com.h73.jhqyna;

import org.belnofen.widget.provider.WidgetLargeProvider;

public class WidgetProvider3843967427 extends WidgetLargeProvider {
    @Override
    public String getAppId() {
        return "3843967427";
    }

    @Override
    public String getFigmaFilePath() {
        return "3843967427.json";
    }

    @Override
    public int getDefaultLayout() {
        return R.layout.widget_snapshot_3843967427;
    }
}
