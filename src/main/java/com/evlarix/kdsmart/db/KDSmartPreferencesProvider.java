package com.evlarix.kdsmart.db;

/**
 * The host application's preferences, handed by the database to the CSV item consumers and by the
 * exchange server to the work package import. No preference is read yet.
 */
public interface KDSmartPreferencesProvider {
}
