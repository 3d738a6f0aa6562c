package com.evlarix.kdsmart.db;

import java.io.IOException;

/**
 * Receives the items of a trial one at a time. setExpectedItemCount is called first with the
 * number of items the visit will offer; consumeItem is then called once per item, and returning
 * false stops the visit.
 *
 * @param <T> the item type
 */
public interface TrialItemVisitor<T> {

	void setExpectedItemCount(int count);

	/**
	 * @return false to stop the visit
	 * @throws IOException ends the visit and reaches its caller
	 */
	boolean consumeItem(T item) throws IOException;
}
