/*
 * Holds integer notification ids, each taken by pre-incrementing a shared counter in declaration
 * order, so the six constants get the values 1 to 6.
 */
package com.evlarix.android;

public class UtilStatics {
    protected static int notificationCount = 0;
    public static final Integer NOTIFICATION_VALUE_OUT_OF_RANGE = ++notificationCount;
    public static final Integer NOTIFICATION_DIRECTION_CHANGE = ++notificationCount;
    public static final Integer NOTIFICATION_EXPORT_COMPLETED = ++notificationCount;
    public static final Integer NOTIFICATION_SNAPSHOT_TAKEN = ++notificationCount;
    public static final Integer NOTIFICATION_KDXCHANGE = ++notificationCount;
    public static final Integer NOTIFICATION_GROUP_SKIPPED = ++notificationCount;
    
}
