package com.dorsavia.android.driver.helper;

import java.util.ArrayList;

/**
 * Sliding history buffer with results of sending data to the server.
 *
 */
public class SendResultLog {
    // items encapsulate result of the request
    private ArrayList items;
    // max number of items to keep in the log
    private int capacity;
    // total number of items added so far
    private Long totalCount;

    final LocationTrackingFusedHelper helper;

    public SendResultLog(LocationTrackingFusedHelper helper, int capacity) {
        this.helper = helper;
        this.totalCount = 0L;
        this.capacity = capacity;
        this.items = new ArrayList(capacity);
    }

    /**
     * Newest first. When full, the oldest entry (the last index) is dropped before the insert.
     */
    public void add(SendResult item) {
        if (this.items.size() == capacity) {
            // remove the last item if the list is full:
            this.items.remove(this.capacity-1);
        }
        // add the new item on the beginning of the array:
        this.items.add(0, item);
        // increase the item numbering:
        this.totalCount++;
    }

    public ArrayList getItems() {
        return this.items;
    }

    /**
     * Total number of results ever added, which can exceed the current size of items.
     */
    public Long getCount() {
        return this.totalCount;
    }

}
