package com.netease.ntunisdk.piclib.utils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.netease.ntunisdk.base.UniSdkUtils;

/** Switches the picker's screens: the one named is shown, the others are hidden (not destroyed). */
public class FragmentControl {
    private static final String TAG = "FragmentControl";

    /** False when no fragment class of that name is built. */
    public boolean show(FragmentManager fm, int containerId, String className) {
        Class<? extends Fragment> cls;
        try {
            cls = Class.forName(className).asSubclass(Fragment.class);
        } catch (ClassNotFoundException | ClassCastException e) {
            UniSdkUtils.e(TAG, "no fragment " + className);
            return false;
        }
        FragmentTransaction ft = fm.beginTransaction();
        for (Fragment f : fm.getFragments()) {
            if (!className.equals(f.getTag()) && !f.isHidden()) {
                ft.hide(f);
            }
        }
        Fragment shown = fm.findFragmentByTag(className);
        if (shown == null) {
            ft.add(containerId, fm.getFragmentFactory().instantiate(cls.getClassLoader(), className), className);
        } else {
            ft.show(shown);
        }
        ft.commit();
        return true;
    }
}
