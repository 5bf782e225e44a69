package com.netease.ntunisdk.piclib.fragment;

import androidx.fragment.app.Fragment;

import com.netease.ntunisdk.piclib.observer.AdapterRefreshObserver;

import java.util.ArrayList;
import java.util.List;

/** A picker screen: it tells its observers when it is hidden or shown again (FragmentControl switches screens so). */
public class HiddenStateChangedFragment extends Fragment {
    private final List<AdapterRefreshObserver> observers = new ArrayList<>();

    public void addObserver(AdapterRefreshObserver observer) {
        observers.add(observer);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        for (AdapterRefreshObserver observer : observers) {
            observer.onHiddenChanged(hidden);
        }
    }

    /** The observers belong to the view's adapters, which go with it. */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        observers.clear();
    }
}
