package com.netease.ntunisdk.piclib.dataholder;

import androidx.lifecycle.MutableLiveData;

import com.netease.ntunisdk.piclib.adapter.SelNumBaseAdapter;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The selection, in the order it was made; observers get the list on each change. Every
 * entity's selectedIndex is its place in the list (from 1), and the adapters that showed a
 * selection redraw the rows whose number changes.
 */
public class SelectedHolder extends MutableLiveData<LinkedList<MediaInfoEntity>> {

    public enum SelectedEntityState {
        /** The entity's row changed in place. */
        UPDATE,
        /** The entity's row was just inserted at that position. */
        ADD
    }

    public LinkedList<MediaInfoEntity> selectedList = new LinkedList<>();
    private final Set<SelNumBaseAdapter<?>> adapters = Collections.newSetFromMap(new WeakHashMap<>());

    public void addEntity(MediaInfoEntity m, SelNumBaseAdapter<?> adapter, int position, Object dataTag, SelectedEntityState state) {
        selectedList.add(m);
        m.selectedIndex = selectedList.size();
        addAdapter(m, adapter, position, dataTag, state, true);
        setValue(selectedList);
    }

    /** Lets the adapter get the later renumbering; notify: tell it now that m's row changed (or was inserted). */
    public void addAdapter(MediaInfoEntity m, SelNumBaseAdapter<?> adapter, int position, Object dataTag, SelectedEntityState state, boolean notify) {
        adapters.add(adapter);
        if (notify) {
            if (state == SelectedEntityState.ADD) {
                adapter.notifyItemInserted(position);
            } else {
                adapter.notifyItemChanged(position);
            }
        }
    }

    public void removeEntity(MediaInfoEntity m) {
        int from = selectedList.indexOf(m);
        if (from < 0) {
            return;
        }
        selectedList.remove(from);
        m.selectedIndex = 0;
        refresh(m);
        for (int i = from; i < selectedList.size(); i++) {
            selectedList.get(i).selectedIndex = i + 1;
            refresh(selectedList.get(i));
        }
        setValue(selectedList);
    }

    private void refresh(MediaInfoEntity m) {
        for (SelNumBaseAdapter<?> adapter : adapters) {
            int position = adapter.getData().indexOf(m);
            if (position >= 0) {
                adapter.notifyItemChanged(position);
            }
        }
    }
}
