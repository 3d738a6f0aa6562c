package com.evlarix.kdsmart.db.csvio;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an entity field that is written as a CSV column. Columns are ordered by order; exportAs
 * is the heading.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CsvColumn {
	int order();
	String exportAs();
}
