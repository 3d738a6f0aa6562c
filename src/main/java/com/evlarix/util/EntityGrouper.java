package com.evlarix.util;

/**
 * Enables entities to be assigned to Groups.  The Groups will
 * then provide structured access to the entities.
 *
 * @param <T> The type of entity to be grouped.
 */
public interface EntityGrouper<T> {

	/**
	 * A name useful for the end-user.
	 */
	String getEntityGrouperName();
	
	/**
	 * Provide a group label to use if the classifier method returns null.
	 * i.e. "unknown" or similar.
	 */
	String getDefaultGroupName();
	
	
	/**
	 * Called to determine label for grouping.
	 * @return String label to be used for grouping (never null). 
	 * For default group use {@link #getDefaultGroupName()}.
	 */
	String getGroupNameFor(T t);
	
}
