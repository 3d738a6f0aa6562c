package com.evlarix.kdsmart.db.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an entity field whose value is copied from an imported entity onto the one already in the
 * database. The value is the label used in warnings about the field.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CopyOnImport {
	String value();
}
