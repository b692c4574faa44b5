package com.dordavo.note;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Bitmap history
 *
 */
public class BitmapHistory {

	/**
	 * Listener for history changes.
	 */
	public interface HistoryListener {
		
		/**
		 * callback method when history changed.
		 * 
		 * @param history
		 */
		public void onHistoryChanged(BitmapHistory history);
	}
	
	// history capacity
	private final int capacity;
	
	// List of history bitmaps.
	private LinkedList<Bitmap> bitmaps = new LinkedList<Bitmap>();
	
	// current history position
	private int currentIndex = -1;
	
	private List<HistoryListener> listeners = new ArrayList<BitmapHistory.HistoryListener>(2);

	public BitmapHistory() {
		this(5);
	}

	/**
	 * A non-positive capacity becomes 5.
	 */
	public BitmapHistory(int capacity) {
		if (capacity <= 0) {
			capacity = 5;
		}
		this.capacity = capacity;
	}

	/**
	 * add listener for history changes.
	 */
	public synchronized void addHistoryListener(HistoryListener listener) {
		listeners.add(listener);
	}

	/**
	 * get size of history
	 */
	public synchronized int size() {
		return bitmaps.size();
	}

	/**
	 * current history index of list
	 */
	public int getCurrentIndex() {
		return this.currentIndex;
	}
	
	/**
	 * add bitmap to history capacity.
	 */
	public synchronized boolean add(Bitmap bitmap) {
		// Null or recycled input returns false and changes nothing. The history recycles every
		// bitmap it drops.
		if (bitmap == null || bitmap.isRecycled()) {
			return false;
		}
		// Entries after the current one are recycled first, so a new entry ends any redo path.
		while (!isCurrentLast()) {
			Bitmap b = bitmaps.pollLast();
			recycleBitmap(b);
		}
		Bitmap history = null;
		for (Bitmap b : bitmaps) {
			if (bitmap == b && !bitmap.isRecycled()) {
				history = bitmap;
				break;
			}
		}
		// A bitmap already held is moved to the end, not added twice.
		if (history != null) {
			bitmaps.remove(history);
			bitmaps.addLast(history);
			trimToCapacity();
		} else {
			bitmaps.addLast(bitmap);
			trimToCapacity();
		}
		currentIndex = bitmaps.size() - 1;
		notifyListeners();
		return true;
	}
	
	/**
	 * Move current index back by one and get current bitmap.
	 */
	public synchronized Bitmap undo() {
		// The index goes no lower than -1, where null is returned, so callers check it first.
		if (currentIndex >= 0) {
			currentIndex--;
		}
		Bitmap current = getCurrentBitmap();
		notifyListeners();
		return current;
	}
	
	/**
	 * Move current index forward by one and get current bitmap.
	 */
	public synchronized Bitmap redo() {
		// At the newest entry the index stays, so add never looks past the end.
		if (currentIndex < bitmaps.size() - 1) {
			currentIndex++;
		}
		Bitmap current = getCurrentBitmap();
		notifyListeners();
		return current;
	}
	
	/**
	 * clear history
	 */
	public synchronized void clear() {
		for (Bitmap b : bitmaps) {
			recycleBitmap(b);
		}
		bitmaps.clear();
		currentIndex = -1;
		notifyListeners();
	}
	
	/**
	 * Recycle bitmap if bitmap is alive.
	 */
	public static void recycleBitmap(Bitmap b) {
		if (b != null && !b.isRecycled()) {
			b.recycle();
		}
	}
	
	/**
	 * current is last bitmap.
	 */
	public synchronized boolean isCurrentLast() {
		return currentIndex == (bitmaps.size() - 1);
	}
	
	/**
	 * notify history listners.
	 */
	protected void notifyListeners() {
		for (HistoryListener listener : listeners) {
			listener.onHistoryChanged(this);
		}
	}
	
	/**
	 * get current not recycled bitmap. 
	 */
	public Bitmap getCurrentBitmap() {
		Bitmap current = null;
		if (currentIndex >= 0 && currentIndex < bitmaps.size()) {
			current = bitmaps.get(currentIndex);
		}
		if (current == null || current.isRecycled()) {
			current = null;
		}
		return current;
	}
	
	/**
	 * trim over capacity which first element.
	 */
	private synchronized void trimToCapacity() {
		// Drops the oldest first. With capacity 11, the 12th add recycles the earliest entry.
		while (bitmaps.size() > capacity) {
			Bitmap b = bitmaps.pollFirst();
			recycleBitmap(b);
		}
	}
}
