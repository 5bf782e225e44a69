/*
 * Describes one launcher alias (manifest name, icon name, enabled flag, switch way) and converts
 * it to JSON.
 */
package com.netease.ntunisdk.switchlaunchicon;

import org.json.JSONException;
import org.json.JSONObject;

public class IconAliasInfo {
    /**
     * 切换图标方式
     */
    public Integer switchWay;

    /**
     * 是否启用
     */
    public boolean enabled;

    /**
     * manifest上的alias name
     */
    public String name;

    /**
     * 图标名称
     */
    public String iconName;

    /**
     * putOpt skips null values, so a null name, iconName or switchWay leaves that key out. The
     * enabled flag is written under isEnabled.
     */
    public static JSONObject toJson(IconAliasInfo info) throws JSONException {
        JSONObject result = new JSONObject();
        result.putOpt("name", info.name);
        result.putOpt("iconName", info.iconName);
        result.putOpt("isEnabled", info.enabled);
        result.putOpt("switchWay", info.switchWay);
        return result;
    }
}
