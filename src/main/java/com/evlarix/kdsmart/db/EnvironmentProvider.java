/*
 * Abstracts external storage queries: the mount state, the storage root and a public directory
 * looked up by type.
 */
package com.evlarix.kdsmart.db;

import java.io.File;

public interface EnvironmentProvider {
    String DIRECTORY_DOWNLOADS = "Download";

    boolean isExternalStorageMounted(boolean writable);
    File getExternalStorageDirectory();
    File getExternalStoragePublicDirectory(String type);
}
