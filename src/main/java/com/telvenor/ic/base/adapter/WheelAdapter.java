package com.telvenor.ic.base.adapter;

/**
 * Read-only source of the text shown in a wheel; indexes run from 0 to getItemsCount() - 1.
 */
public interface WheelAdapter {

	public abstract String getItem(int index);

	/**
	 * Gets item count
	 * @return the item count
	 */
	public abstract int getItemsCount();

	/**
	 * Gets current value
	 * @return the current value or negative value if it is not valid
	 */
	public abstract int getCurrentIndex();
}
