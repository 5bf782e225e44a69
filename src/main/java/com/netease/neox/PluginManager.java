/*
 * Keeps one activity's plugins and fans out each lifecycle call to them in the order register
 * added them; getPlugin looks one up by name. The list is a CopyOnWriteArrayList, so each loop
 * walks the snapshot taken when it began. A plugin registered during a dispatch therefore sees
 * only later calls, and lookups never collide with an iteration in progress.
 */
package com.netease.neox;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the plugins of one engine activity and forwards each lifecycle call to every plugin in
 * registration order. Native threads look plugins up while the UI thread iterates, hence the
 * copy-on-write list.
 */
public class PluginManager {
    /**
     * Registration order is dispatch order. Duplicates are not filtered, so a plugin registered
     * twice receives every call twice.
     */
    private final List<IPlugin> m_plugins = new CopyOnWriteArrayList<IPlugin>();

    /**
     * Appends at the end. Nothing removes a plugin, so it stays for the manager's lifetime.
     */
    public void register(IPlugin plugin) {
        m_plugins.add(plugin);
    }

    /**
     * The first plugin whose getName equals name, or null.
     */
    public IPlugin getPlugin(String name) {
        // Linear scan in registration order; when two plugins share a name, the earlier one is
        // returned.
        for (IPlugin plugin : m_plugins) {
            // getName() is the receiver of equals, so a plugin's getName must not return null; a
            // null name argument simply matches nothing and yields null.
            if (plugin.getName().equals(name)) {
                return plugin;
            }
        }
        return null;
    }

    public void onCreate(Activity context, Bundle savedInstanceState) {
        // Each dispatch runs the plugins one after another on the caller's thread. An exception
        // thrown by one plugin ends the loop, so the plugins after it miss that call.
        for (IPlugin plugin : m_plugins) {
            plugin.onCreate(context, savedInstanceState);
        }
    }

    public void onStart(Activity context) {
        for (IPlugin plugin : m_plugins) {
            plugin.onStart(context);
        }
    }

    public void onRestart(Activity context) {
        for (IPlugin plugin : m_plugins) {
            plugin.onRestart(context);
        }
    }

    public void onResume(Activity context) {
        for (IPlugin plugin : m_plugins) {
            plugin.onResume(context);
        }
    }

    public void onPause(Activity context) {
        for (IPlugin plugin : m_plugins) {
            plugin.onPause(context);
        }
    }

    public void onStop(Activity context) {
        for (IPlugin plugin : m_plugins) {
            plugin.onStop(context);
        }
    }

    public void onDestroy(Activity context) {
        for (IPlugin plugin : m_plugins) {
            plugin.onDestroy(context);
        }
    }

    public void onActivityResult(Activity context, int requestCode, int resultCode, Intent data) {
        for (IPlugin plugin : m_plugins) {
            plugin.onActivityResult(context, requestCode, resultCode, data);
        }
    }

    public void onWindowFocusChanged(Activity context, boolean hasFocus) {
        for (IPlugin plugin : m_plugins) {
            plugin.onWindowFocusChanged(context, hasFocus);
        }
    }

    public void onConfigurationChanged(Activity context, Configuration newConfig) {
        for (IPlugin plugin : m_plugins) {
            plugin.onConfigurationChanged(context, newConfig);
        }
    }

    public void onNewIntent(Activity context, Intent intent) {
        for (IPlugin plugin : m_plugins) {
            plugin.onNewIntent(context, intent);
        }
    }

    public void onSaveInstanceState(Activity context, Bundle outState) {
        for (IPlugin plugin : m_plugins) {
            plugin.onSaveInstanceState(context, outState);
        }
    }

    public void onBackPressed(Activity context) {
        for (IPlugin plugin : m_plugins) {
            plugin.onBackPressed(context);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (IPlugin plugin : m_plugins) {
            plugin.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
