/*
 * Binds a medium widget to WidgetMediumProvider by supplying an empty app id, the JSON file name
 * 3422799241.json and its snapshot layout resource.
 */
package com.h73.jhqyna;

import org.belnofen.widget.provider.WidgetMediumProvider;

public class WidgetProvider3422799241 extends WidgetMediumProvider {
    @Override
    public String getAppId() {
        return "";
    }

    @Override
    public String getFigmaFilePath() {
        return "3422799241.json";
    }

    @Override
    public int getDefaultLayout() {
        return R.layout.widget_snapshot_3422799241;
    }
}
