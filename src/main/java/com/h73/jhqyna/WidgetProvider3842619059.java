/*
 * Binds a medium widget to WidgetMediumProvider by supplying app id 3842619059, the matching JSON
 * file name 3842619059.json and its snapshot layout resource.
 */
package com.h73.jhqyna;

import org.belnofen.widget.provider.WidgetMediumProvider;

public class WidgetProvider3842619059 extends WidgetMediumProvider {
    @Override
    public String getAppId() {
        return "3842619059";
    }

    @Override
    public String getFigmaFilePath() {
        return "3842619059.json";
    }

    @Override
    public int getDefaultLayout() {
        return R.layout.widget_snapshot_3842619059;
    }
}
