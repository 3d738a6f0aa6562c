/*
 * Maps an Orientation value to its display string.
 */
package com.evlarix.kdsmart.db.util;

import com.evlarix.util.Orientation;

public interface OrientationResourceProvider {
	
	public String getStringResource(Orientation orientation);


}
