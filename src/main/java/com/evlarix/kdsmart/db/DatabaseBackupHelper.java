/*
 * Copies the live database file, and its rollback journal when one exists, into a chosen directory
 * under names built from a suffix. Any I/O failure is wrapped in DatabaseBackupException.
 */
package com.evlarix.kdsmart.db;

import com.evlarix.util.LogProvider;

import java.io.File;
import java.io.IOException;

public class DatabaseBackupHelper {
    private static final String TAG = "DatabaseBackupHelper";

    private final KDSmartDatabase database;

    public DatabaseBackupHelper(KDSmartDatabase db) {
        this.database = db;
    }

    /**
     * Returns outputDir itself, not the copy. E.g. the suffix "_v3" writes KDSmart_DB_v3.sqlite
     * and, if a journal is present, KDSmart_DB_v3.sqlite-journal.
     */
    public File backupToDirectory(File outputDir, String versionSuffix, LogProvider logHelper)
    throws DatabaseBackupException {

        // A path that exists but is not a directory fails at once; a missing path is created
        // together with its parents.
        if (!outputDir.isDirectory()) {
            if (outputDir.exists()) {
                throw new DatabaseBackupException("Not a directory: " + outputDir.getPath());
            }
            if (!outputDir.mkdirs()) {
                throw new DatabaseBackupException("Unable to create " + outputDir.getPath());
            }
        }

        File oldDatabaseFile = new File(outputDir, "KDSmart_DB" + versionSuffix + ".sqlite");
        File oldDatabaseJournalFile = new File(outputDir,
                "KDSmart_DB" + versionSuffix + ".sqlite-journal");

        try {
            File databaseFile = database.getDatabaseFile();
            logHelper.i(TAG, "Backing up " + databaseFile.getPath()
                    + "\n\tto " + oldDatabaseFile.getPath());
            FileUtility.copyFile(databaseFile, oldDatabaseFile);

            // The journal is looked for beside the database as <name>-journal and is copied only
            // when present.
            File journalFile = new File(databaseFile.getParent(), databaseFile.getName() + "-journal");
            if (journalFile.exists()) {
                logHelper.i(TAG, "Backing up " + journalFile.getPath()
                        + "\n\tto " + oldDatabaseJournalFile.getPath());
                FileUtility.copyFile(journalFile, oldDatabaseJournalFile);
            }

        } catch (IOException e) {
            // Failures of either copy become one DatabaseBackupException, with the IOException
            // kept as its cause.
            throw new DatabaseBackupException("Unable to backup database", e);
        }

        return outputDir;
    }
}
