package com.evlarix.kdsmart.db.csvio;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an entity class whose downloaded id (KDSmartDbEntity.getIdDownloaded) may be written as a
 * CSV column with the heading exportAs.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IdDownloadedCsvColumn {
	String exportAs();
}
