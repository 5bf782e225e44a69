/*
 * Holds one client index's pending SubStore queue together with id and job sets. The queue gives
 * the highest priority first, and among equal priorities the lowest order.
 */
package com.dev.downloader.model;

import com.dev.downloader.task.GroupTask;

import java.util.Comparator;
import java.util.HashSet;
import java.util.PriorityQueue;

public class DmUnit {
    public int clientIndex;

    public PriorityQueue<SubStore> queue;

    public HashSet<String> idSet;

    public HashSet<GroupTask> ingJob;
    public HashSet<GroupTask> pausedJob;

    /**
     * Example: priorities 5 and 3 give 5 first; two at priority 5 with orders 2 and 7 give order 2
     * first.
     */
    private static final Comparator<SubStore> comparator = new Comparator<SubStore>() {
        @Override
        public int compare(SubStore o1, SubStore o2) {
            int diff = o2.priority - o1.priority;
            if (diff == 0) {
                return o1.order - o2.order;
            }
            return diff;
        }
    };

    public DmUnit(int clientIndex) {
        this.clientIndex = clientIndex;
        queue = new PriorityQueue<SubStore>(5, comparator);

        idSet = new HashSet<String>();

        ingJob = new HashSet<GroupTask>();
        pausedJob = new HashSet<GroupTask>();
    }
}
