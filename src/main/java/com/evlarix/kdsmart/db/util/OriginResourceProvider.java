/*
 * Maps an Origin to a display string, a corner button id and four drawable ids, all of
 * implementer-chosen type T.
 */
package com.evlarix.kdsmart.db.util;

import com.evlarix.util.Origin;

public interface OriginResourceProvider<T> {
	 public String getStringResource(Origin origin);
     public T getCornerButtonid(Origin origin);
     public T getDrawableTwoWayHorResId(Origin origin);
     public T getDrawableTwoWayVerResId(Origin origin);
     public T getDrawableOneWayHorzResId(Origin origin);
     public T getDrawableOneWayVerResId(Origin origin);
}
