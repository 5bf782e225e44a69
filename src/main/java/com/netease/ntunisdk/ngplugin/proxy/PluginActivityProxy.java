/*
 * A FragmentActivity base class that sends resources, theme, layout inflater and view lookups
 * through a PluginManagerProxy tied to a plugin key, whenever that key can be resolved. The key
 * comes from the subclass's PluginHandler, and refreshPluginManager creates or re-initialises the
 * manager before getResources, getTheme, findViewById and getSkinInflater use it. Each override
 * falls back to the plain superclass result when the key is empty, the manager returns null, or an
 * exception is thrown. The getOrigin methods give unskinned access to the same objects.
 */
package com.netease.ntunisdk.ngplugin.proxy;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.netease.ntunisdk.ngplugin.common.PluginHandler;
import com.netease.ntunisdk.ngplugin.common.PluginLogger;
import com.netease.ntunisdk.ngplugin.dynamic.TextCache;
import com.netease.ntunisdk.ngplugin.skin.AntiProxyActivity;
import com.netease.ntunisdk.ngplugin.skin.SkinFactory2;
import com.netease.ntunisdk.ngplugin.skin.SkinLayoutInflater;
import com.netease.ntunisdk.ngplugin.utils.SkinUtils;

public abstract class PluginActivityProxy extends FragmentActivity {

    /**
     * Defaults to true; once it is false, resolvePluginKey clears pluginKey, so every override
     * returns the superclass result.
     */
    private boolean applySkin = true;
    /**
     * Cached plugin key; it is fetched from the handler only while empty, and is then reused.
     */
    private String pluginKey = null;
    /**
     * Null until refreshPluginManager sees a non-empty key; after onDestroy clears it, the next
     * refresh builds it again through getInstance.
     */
    private PluginManagerProxy pluginManagerProxy;
    private SkinLayoutInflater skinLayoutInflater;
    /**
     * Locale tag recorded at the last init, compared in refreshPluginManager to detect a language
     * change.
     */
    private String languageTag = null;

    /**
     * 内部方法
     * @return 是否使用动态文本资源机制
     *
     * 所有的判断都合并进来
     */
    private boolean shouldUseDynamicText(){
        // Stays false unless the global switch, the handler's dynamic registration, the TextCache
        // entry for its url key and isDynamicTextEnable all agree; any exception also yields
        // false.
        boolean result = false;
        try {
            if (PluginSwitch.getInstance().isEnabled()) {
                PluginHandler pluginHandler = getPluginHandler();
                if (pluginHandler != null && pluginHandler.isDynamicRegister()) {
                    boolean isEnable = TextCache.getInstance().isEnable(pluginHandler.getUrlKey());
                    if (isDynamicTextEnable() && isEnable) {
                        result = true;
                    }
                }
            }
        }catch (Exception ignored){

        }
        return result;
    }

    private String getLocaleTag(){
        // Reads super.getResources so the overridden getResources is not re-entered; API 21+ gives
        // tags like "en-US", older versions give "en_US".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            return super.getResources().getConfiguration().locale.toLanguageTag();
        }
        else {
            return super.getResources().getConfiguration().locale.toString();
        }
    }

    /**
     * 外部调用方法
     * 返回与 PluginActivityProxy 关联的 PluginHandler
     *
     * @return PluginHandler
     */
    public abstract PluginHandler getPluginHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The assignment caches the key; an empty key leaves the activity with default
            // resources and no inflater hook.
            if (TextUtils.isEmpty(pluginKey = resolvePluginKey())) {
                return;
            }
            // Builds the manager and records the current locale tag before the layout inflater is
            // hooked.
            refreshPluginManager();

            if (shouldUseDynamicText()) {
                SkinUtils.hookLayoutInflater(this, pluginKey);
            }
        }
        catch (Exception e){
            PluginLogger.detail("PluginActivityProxy: onCreate Failed");
            PluginLogger.logStackTrace(e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pluginManagerProxy != null) {
            pluginManagerProxy = null;
        }
    }

    /**
     * Synchronized because several overrides call it; it returns null while skinning is off, and
     * it leaves the key null if the handler is null.
     */
    private synchronized String resolvePluginKey() {
        if (!isApplySkin()) {
            pluginKey = null;
        } else if (TextUtils.isEmpty(pluginKey)) {
            if (getPluginHandler() != null) {
                pluginKey = getPluginHandler().getPluginKey();
            }
        }
        return pluginKey;
    }

    /**
     * Takes effect at the next resolvePluginKey call: off clears the cached key, and on fetches it
     * again from the handler.
     */
    public void setApplySkin(boolean applySkin) {
        this.applySkin = applySkin;
    }

    public boolean isApplySkin() {
        return applySkin;
    }

    /**
     * Subclasses return false here to turn dynamic text off for this activity;
     * shouldUseDynamicText checks it last.
     */
    public boolean isDynamicTextEnable() {
        return true;
    }

    public boolean forceReset() {
        return true;
    }

    @Override
    public void setContentView(int layoutResID) {
        try {
            super.setContentView(layoutResID);
        }
        catch (InflateException inflateException) {
            // A layout that fails to inflate shuts down skinning for this activity and is then
            // inflated again without skin.
            if(pluginManagerProxy != null) {
                pluginManagerProxy.setForceShutdownSkin(true, this);
            }
            super.setContentView(layoutResID);
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        try {
            // Re-inits the manager if the locale changed, then pushes the new configuration and
            // metrics in every case, so orientation or density changes also reach the skin
            // resources.
            refreshPluginManager();
            if (pluginManagerProxy != null) {
                pluginManagerProxy.updateResourcesConfig(super.getResources().getConfiguration(), super.getResources().getDisplayMetrics());
            }
        } catch (Exception e){
            PluginLogger.detail("PluginActivityProxy: onConfigurationChanged Failed");
            PluginLogger.logStackTrace(e);
        }
    }

    /**
     * The first call creates and initialises the manager; later calls re-init only when the locale
     * tag changed, so a call without a language change costs nothing. It reads
     * super.getResources to avoid recursing into the overridden getResources.
     */
    private void refreshPluginManager(){
        if (pluginManagerProxy == null){
            pluginKey = resolvePluginKey();
            languageTag = getLocaleTag();
            if (TextUtils.isEmpty(pluginKey)) return;
            pluginManagerProxy = PluginManagerProxy.getInstance(pluginKey);
            pluginManagerProxy.init(this, super.getResources());
            pluginManagerProxy.updateResourcesConfig(super.getResources().getConfiguration(), super.getResources().getDisplayMetrics());
        }
        else {
            String tmpLanguageTag = getLocaleTag();
            // E.g. "en-US" then "zh-CN" triggers a re-init, while "en-us" vs "en-US" does not,
            // because the comparison ignores case.
            if (languageTag == null || !languageTag.equalsIgnoreCase(tmpLanguageTag)) {
                pluginManagerProxy.init(this, super.getResources());
                pluginManagerProxy.updateResourcesConfig(super.getResources().getConfiguration(), super.getResources().getDisplayMetrics());
                // Updated only after init succeeds, so if init throws, the old tag stays and the
                // next call retries.
                languageTag = tmpLanguageTag;
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T findViewById(int id) {
        try {
            refreshPluginManager();

            // Plain lookup when there is no key, skinning is off, or the id's top byte is below
            // 0x7e; e.g. 0x7f0a0001 >> 24 is 0x7f and takes the skin path, while a negative id
            // shifts to a negative value and does not.
            if (TextUtils.isEmpty(pluginKey = resolvePluginKey()) || id >> 24 < 0x7e || !pluginManagerProxy.getApplySkin()) {
                return super.findViewById(id);
            }

            // The id is tried as given first; the manager's mapped id is used only when that finds
            // nothing.
            T t = super.findViewById(id);

            if (t != null) {
                return t;
            }
            else {
                View view = super.findViewById(pluginManagerProxy.getId(id));
                if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                    SkinUtils.updateRelativeLayoutLayoutParams(view, pluginKey);
                }
                return (T) view;
            }
        }
        catch (Exception e){
            PluginLogger.detail("SkinActivity findViewById failed");
            PluginLogger.logStackTrace(e);
            // Any failure on the skin path, including in the mapped lookup, ends in the plain
            // lookup.
            return super.findViewById(id);
        }
    }

    @Override
    public Resources getResources(){
        try {
            if (!TextUtils.isEmpty(pluginKey = resolvePluginKey())) {
                refreshPluginManager();
                //新 dynamicResource 机制
                if (shouldUseDynamicText() || pluginManagerProxy.getApplySkin()) {
                    Resources resources = pluginManagerProxy.getResources();
                    if (resources != null) return resources;
                }
            }
        }
        catch (Exception e) {
            PluginLogger.detail("PluginActivityProxy: getResources Failed");
            PluginLogger.logStackTrace(e);
        }
        return super.getResources();
    }

    @Override
    public Object getSystemService(String name) {
        Object systemService = super.getSystemService(name);
        // Every LayoutInflater service request gets the skin inflater, and any exception returns
        // the plain service instead.
        if (systemService instanceof LayoutInflater) {
            try {
                return getSkinInflater();
            } catch (Exception e) {
                //skip
            }
        }
        return systemService;
    }

    @Override
    public Resources.Theme getTheme() {
        try {
            if (!TextUtils.isEmpty(pluginKey = resolvePluginKey())) {
                refreshPluginManager();
                // The manager derives its theme from the superclass theme; null means the base
                // theme is used.
                Resources.Theme theme = pluginManagerProxy.getTheme(super.getTheme());
                if (theme != null) {
                    return theme;
                }
            }
        }
        catch (Exception e) {
            PluginLogger.detail("PluginActivityProxy: getTheme Failed");
            PluginLogger.logStackTrace(e);
        }
        return super.getTheme();
    }

    @Override
    public LayoutInflater getLayoutInflater() {
        try {
            // Only when the global plugin switch is on; otherwise, or after an error, the plain
            // inflater is returned.
            if (PluginSwitch.getInstance().isEnabled()) {
                return getSkinInflater();
            }
        } catch (ClassNotFoundException e) {
            PluginLogger.detail("PluginActivityProxy: getLayoutInflater ClassNotFoundException");
            PluginLogger.logStackTrace(e);
        }
        catch (Exception e) {
            PluginLogger.detail("PluginActivityProxy: getLayoutInflater Exception: " + e);
            PluginLogger.logStackTrace(e);
        }
        return super.getLayoutInflater();
    }

    private LayoutInflater getSkinInflater() {
        // Checks the cached key without resolving it, so a call before any resolving method
        // returns the plain inflater.
        if (TextUtils.isEmpty(pluginKey)) {
            return super.getLayoutInflater();
        }
        refreshPluginManager();

        final LayoutInflater layoutInflater = super.getLayoutInflater();
        // Built once from the first base inflater and key, and not rebuilt if the key later
        // changes.
        if (skinLayoutInflater == null) {
            skinLayoutInflater = new SkinLayoutInflater(layoutInflater, this, pluginKey);
            skinLayoutInflater.setFactory2(new SkinFactory2(pluginKey));
        }
        return skinLayoutInflater.getSelf();
    }

    public Activity getOriginActivity() {
        // Wraps the superclass theme, resources and inflater, so callers can get unskinned values
        // through an Activity.
        return new AntiProxyActivity(super.getTheme(), super.getResources(), super.getLayoutInflater(), this);
    }

    public Resources getOriginResources() {
        return super.getResources();
    }

    public Resources.Theme getOriginTheme() {
        return super.getTheme();
    }

    public LayoutInflater getOriginLayoutInflater() {
        return super.getLayoutInflater();
    }
}
