/*
 * Binds a small widget to WidgetSmallProvider by supplying an empty app id, the JSON file name
 * 3422799236.json and its snapshot layout resource.
 */
package com.h73.jhqyna;

import org.belnofen.widget.provider.WidgetSmallProvider;

public class WidgetProvider3422799236 extends WidgetSmallProvider {
    @Override
    public String getAppId() {
        return "";
    }

    @Override
    public String getFigmaFilePath() {
        return "3422799236.json";
    }

    @Override
    public int getDefaultLayout() {
        return R.layout.widget_snapshot_3422799236;
    }
}
