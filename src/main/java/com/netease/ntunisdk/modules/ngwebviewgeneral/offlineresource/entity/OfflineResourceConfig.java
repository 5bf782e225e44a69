/*
 * Wraps the offline resource section with defaults: off when enable is missing, and the folder
 * ngwebview_offline when dir is missing. A null section acts as an empty one.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.entity;

import org.json.JSONObject;

/** The "offlineResource" section: {"enable":bool, "dir":"<folder under the app's files>"}. */
public class OfflineResourceConfig {
    private final JSONObject json;

    public OfflineResourceConfig(JSONObject section) {
        json = section == null ? new JSONObject() : section;
    }

    public boolean isEnable() {
        return json.optBoolean("enable", false);
    }

    public String getDir() {
        return json.optString("dir", "ngwebview_offline");
    }
}
