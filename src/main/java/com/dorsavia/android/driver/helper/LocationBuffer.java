package com.dorsavia.android.driver.helper;

import com.dorsavia.android.driver.model.LocationTrackingData;

import java.util.ArrayList;

/**
 * A buffer for storing history of recorded locations.
 *
 */
class LocationBuffer {
	
	/**
	 * Sorted by getTime() ascending: index 0 is the oldest and the last index is the newest.
	 */
	private ArrayList data;
	private final int capacity;
	/**
	 * Kept equal to data.size() by every mutator.
	 */
	private int count;
	
	final LocationTrackingFusedHelper helper;

	public LocationBuffer(LocationTrackingFusedHelper helper, int capacity) {
		this.helper = helper;
		this.count = 0;
		this.capacity = capacity;
		// The capacity argument only sizes the list initially. The limit itself is enforced in
		// add().
		data = new ArrayList(capacity);
	}
	
	public int getCount() {
		return count;
	}
	
	/**
	 * Add a new location to the buffer being kept in correct order.
	 * 
	 * Locations that are added to the buffer are ordered by time of
	 * measurement. When the buffer is full, the oldest item is dropped.
	 * 
	 * Out of order items that are submitted later will be accepted and put
	 * in correct position in the list.
	 * 
	 * @param loc location to add, ignored when null
	 */
	public void add(LocationTrackingData loc) {
		if (loc != null) {
			synchronized (this) {
				// The oldest item is dropped before the new one is placed. A late item older than
				// everything left is still stored, at index 0.
				if (count == capacity) {
					// remove the oldest data:
					data.remove(0);
					count--;
				}
				if (count == 0) {
					// just add the first item:
					data.add(loc);
					count++;
				} else {
					int lastIndex = data.size()-1;
					// find the item with larger time - in which we need to insert this one:
					int j = lastIndex;
					// Scans back from the newest item and stops at the first one not newer than
					// loc. Equal times stop the scan, so ties go after existing items. With times
					// [10,20,30], loc 25 stops at j=1 and is inserted at index 2.
					while (((LocationTrackingData)data.get(j)).getTime() > loc.getTime() && j > 0) {
						j--;
					}
					// all buffered items are newer, so this one goes first:
					if (((LocationTrackingData)data.get(j)).getTime() > loc.getTime()) {
						// The scan stopped at index 0 while that item is still newer, so the
						// insert goes at index 0.
						j = -1;
					}
					// if this one is the newest, just add it at the end:
					if (j == lastIndex) {
						data.add(loc);
					} else {
						// otherwise insert it in correct position:
						data.add(j+1, loc);
					}
					count++;
				}
			} 
		}
	}
	
	/**
	 * Clear the contents of this buffer.
	 */
	public void clear() {
		synchronized (this) {
			data.clear();
			count = 0;
		}
	}
	
	/**
	 * Removes all items that are older (by their timestamp) than the value provided.
	 * @param olderThan - milliseconds given by System.currentTimeMillis()
	 */
	public void removeOlderThan(long olderThan) {
		synchronized (this) {
			int i;
			for (i=0; i < data.size(); i++) {
				// The bound is inclusive: an item whose time equals olderThan is removed too.
				if (((LocationTrackingData)data.get(i)).getTime() <= olderThan) {
					data.remove(i);
					count--;
					// the next item has moved into this index:
					i--;
				}
			}
		}
	}
	
	/**
	 * Returns the booking pk (the point's second provider field) of the first item actually in the buffer.
	 * 
	 * @return the booking pk, or null if the buffer is empty
	 */
	public String getFirstBookingPk() {
		String bookingPk = null;
		synchronized (this) {
			if (data.size() != 0) {
				// This is the oldest item, because of the time ordering.
				bookingPk = ((LocationTrackingData)data.get(0)).getBookingPk();
			}
		}
		return bookingPk;
	}
	
	/**
	 * Returns copies of up to howMany recorded locations that have the specified booking pk.
	 * 
	 * This method returns copies of the items stored in the buffer, therefore further
	 * execution of the buffer methods will have no effect on the returned arraylist.
	 * 
	 * @param bookingPk booking pk to match
	 * @param howMany maximum number of items to return
	 * 
	 * @return list of copied locations
	 */
	public ArrayList getRecentByBookingPk(String bookingPk, int howMany) {
		ArrayList result = new ArrayList();
		String itemBookingPk;
		synchronized(this) {
			// An empty buffer or howMany <= 0 yields an empty list, never null.
			if (data.size() != 0 && howMany > 0) {
				LocationTrackingData item;
				int i;
				for (i=0; i < data.size(); i++) {
					item = (LocationTrackingData)data.get(i);
					itemBookingPk = item.getBookingPk();
					// Scans from the oldest item. The result holds the oldest howMany matches, in
					// time order. A null bookingPk argument never matches.
					if (itemBookingPk != null && itemBookingPk.equals(bookingPk)) {
						// add a copy of the item into the history
						result.add(new LocationTrackingData(item));
					}
					if (result.size() >= howMany) {
						break;
					}
				}
			}
		}
		return result;
	}
	
}
