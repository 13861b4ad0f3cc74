/*
 * Holds the data handed to the constructor: a start and end time, a speed, a count, item and tag
 * lists, a header and a config. pendingItems is copied into a new list, while items and tags keep
 * the caller's references. receivedItems starts empty and only grows through addReceived. Each
 * getter returns the internal list itself, so a caller changing it changes this object.
 */
package app.model;

import detour.Detour;
import app.gps.ErrorCode;

import java.util.LinkedList;
import java.util.List;

public class AppData {

	private Detour header;

	private List items;

	private LinkedList pendingItems;

	/**
	 * Starts empty and is never replaced, so getReceivedItems always returns the same list that
	 * addReceived fills.
	 */
	private LinkedList receivedItems = new LinkedList();

	private int count;

	private List tags;

	private long startTime = 0;

	private long endTime = 0;

	private ErrorCode config;

	private float speed = -1;

	public AppData(long startTime, long endTime, float speed,
			List pendingItems,
			List items, int count,
			List tags,
			Detour header,
			ErrorCode config) {
		this.startTime = startTime;
		this.endTime = endTime;
		this.speed = speed;
		// The copy means later changes to the caller's list do not show up here; a null argument
		// makes addAll throw NullPointerException.
		this.pendingItems = new LinkedList();
		this.pendingItems.addAll(pendingItems);
		this.items = items;
		this.count = count;
		this.tags = tags;
		this.header = header;
		this.config = config;
	}

	public Detour getHeader() {
		return header;
	}

	public List getItems() {
		return items;
	}

	/**
	 * @return the pendingItems
	 */
	public LinkedList getPendingItems() {
		return pendingItems;
	}

	/**
	 * @return the receivedItems
	 */
	public LinkedList getReceivedItems() {
		return receivedItems;
	}

	/**
	 * @return the startTime
	 */
	public long getStartTime() {
		return startTime;
	}

	/**
	 * @return the endTime
	 */
	public long getEndTime() {
		return endTime;
	}

	/**
	 * @return the speed
	 */
	public float getSpeed() {
		return speed;
	}

	/**
	 * @return the count
	 */
	public int getCount() {
		return count;
	}

	/**
	 * @return the tags
	 */
	public List getTags() {
		return tags;
	}

	/**
	 * Appends in the given order and keeps duplicates; passing null throws NullPointerException.
	 */
	public void addReceived(LinkedList receivedItems) {
		this.receivedItems.addAll(receivedItems);
	}
}
