package com.evlarix.kdsmart.db.util;

import com.evlarix.util.Traversal;

/**
 * Maps a Traversal (ONE_WAY, TWO_WAY) to its display string.
 */
public interface TraversalResourceProvider {

	public String getStringForResource(Traversal traversal);

}
