/*
 * Holds an integer-keyed map of XYPos sets and an IntRange as public, mutable state, with no logic
 * of its own.
 */
package com.evlarix.kdsmart.db.csvio;

import com.evlarix.kdsmart.scoring.IntRange;
import com.evlarix.util.XYPos;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class BlockUniquenessChecker {
	public final Map<Integer,Set<XYPos>> blockUniqueXYPos = new HashMap<Integer,Set<XYPos>>();
	public final IntRange blockRange = new IntRange();
}
