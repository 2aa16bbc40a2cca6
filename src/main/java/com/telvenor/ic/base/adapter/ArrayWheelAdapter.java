/*
 * Presents an array to a wheel view as strings through WheelAdapter. Each element is shown through
 * its toString, and an index outside the array gives null. The current index stays -1, the
 * interface's "not valid" value.
 */
package com.telvenor.ic.base.adapter;

/**
 * The simple Array wheel adapter
 * @param <T> the element type
 */
public final class ArrayWheelAdapter<T> implements WheelAdapter {

	// items
    private T[] items;

    // current value 
    private int currentIndex;

    private ArrayWheelAdapter(T[] items) {
        this.items = items;
        currentIndex = -1;
    }

    /**
     * The flag argument is not used.
     */
    public ArrayWheelAdapter(T[] items, byte flag) {
        this(items);
    }

	@Override
	public final String getItem(int index) {
		if (index >= 0 && index < items.length) {
    		return items[index].toString();
        }
        return null;
	}

	@Override
	public final int getItemsCount() {
		return items.length;
	}

	@Override
	public final int getCurrentIndex() {
		return currentIndex;
	}
}
