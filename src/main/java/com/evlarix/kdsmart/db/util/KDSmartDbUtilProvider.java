/*
 * Looks up a single string or a string array for a given KDSmartDbUtilEnum key.
 */
package com.evlarix.kdsmart.db.util;

import com.evlarix.kdsmart.db.KDSmartDbUtil;

public interface KDSmartDbUtilProvider {
	
	public String[] getResourceStringArray(KDSmartDbUtil.KDSmartDbUtilEnum dbUtilEnum);

	public String getResourceString(KDSmartDbUtil.KDSmartDbUtilEnum dbUtilEnum);

}
