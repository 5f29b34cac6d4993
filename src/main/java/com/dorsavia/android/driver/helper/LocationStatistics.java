/*
 * Keeps a bounded, newest-first history of provider samples, plus running per-provider counters
 * over every sample ever added. The counters never drop when old samples leave the history, so
 * they can exceed capacity.
 */
package com.dorsavia.android.driver.helper;

import java.util.ArrayList;

public class LocationStatistics {
	
	private ArrayList history;
	private int capacity;
	// numbers of occurrences for the different providers
	private Long total, gpsCount, networkCount, fusedCount, nullProviderCount;
	
	final LocationTrackingFusedHelper helper;
	
	public LocationStatistics(LocationTrackingFusedHelper helper, int capacity) {
		this.helper = helper;
		this.total = (long) 0;
		this.gpsCount = (long) 0;
		this.networkCount = (long) 0;
		this.fusedCount = (long) 0;
		this.nullProviderCount = (long) 0;
		this.capacity = capacity;
		this.history = new ArrayList(capacity);
	}
	
	public void add(ProviderSample sample) {
		// When the history is full, the oldest entry at the end is removed before the new one goes
		// in at index 0. For example, capacity 3 with [C,B,A] becomes [D,C,B].
		if (this.history.size() == capacity) {
			// remove the last item if the list is full:
			history.remove(capacity-1);
		}
		// add the new item on the beginning of the array:
		history.add(0, sample);
		
		// Providers other than gps, network or fused raise only total.
		if (sample.getProvider() == null) {
			this.nullProviderCount++;
		} else {
			if ("gps".equals(sample.getProvider())) {
				this.gpsCount++;
			} else 	if ("network".equals(sample.getProvider())) {
				this.networkCount++;
			} else 	if ("fused".equals(sample.getProvider())) {
				this.fusedCount++;
			}
		}
		this.total++;
	}
	
	public Long getTotal() {
		return this.total;
	}
	
	public Long getGpsCount() {
		return this.gpsCount;
	}
	
	public Long getNetworkCount() {
		return this.networkCount;
	}
	
	public Long getFusedCount() {
		return this.fusedCount;
	}
	
	/**
	 * Returns the internal list itself, so callers see later additions and removals.
	 */
	public ArrayList getHistory() {
		return this.history;
	}
	
}
