package com.evlarix.kdsmart.db.ormlite;

import com.evlarix.kdsmart.db.SqliteHelper;
import com.evlarix.kdsmart.db.entities.AbstractBundle;
import com.evlarix.kdsmart.db.entities.AbstractBundleMember;
import com.evlarix.kdsmart.db.entities.MediaFileRecord;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotAttribute;
import com.evlarix.kdsmart.db.entities.PlotAttributeValue;
import com.evlarix.kdsmart.db.entities.SampleImpl;
import com.evlarix.kdsmart.db.entities.Specimen;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.TagBundle;
import com.evlarix.kdsmart.db.entities.TagBundleMember;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitBundle;
import com.evlarix.kdsmart.db.entities.TraitBundleMember;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.entities.TrialAttribute;
import com.evlarix.kdsmart.db.entities.TrialBundle;
import com.evlarix.kdsmart.db.entities.TrialBundleMember;
import com.evlarix.kdsmart.db.ormlite.sqlentities.TagPlotUse;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Brings a database file to the current schema. A new file (SQLite user_version 0) gets every
 * table the entities declare and is stamped with DATABASE_VERSION; a file stamped with any other
 * version is refused, since this schema is the only one known.
 */
public class KDSmartDatabaseUpgrader {

	public static final int DATABASE_VERSION = 36;

	/**
	 * Every stored entity, in the order the tables are created and cleared.
	 */
	static final List<Class<?>> TABLE_CLASSES = Collections.unmodifiableList(Arrays.<Class<?>>asList(
			Trial.class, TrialAttribute.class,
			Trait.class, TraitInstance.class,
			Plot.class, PlotAttribute.class, PlotAttributeValue.class,
			Specimen.class, SampleImpl.class,
			Tag.class, TagPlotUse.class,
			MediaFileRecord.class,
			TrialBundle.class, TrialBundleMember.class,
			TraitBundle.class, TraitBundleMember.class,
			TagBundle.class, TagBundleMember.class));

	/**
	 * Removes stored bundles named like an all-items bundle, which is now built in memory only
	 * (AbstractBundle.ALL_ITEMS_BUNDLE_ID). The name match is trimmed and ignores case, and the
	 * member rows go before the bundle row.
	 */
	public static class AllItemRemoval<B extends AbstractBundle<?>, BM extends AbstractBundleMember> {
		public final String bundleName;
		private final Class<B> bundleClass;
		private final Class<BM> bundleMemberClass;

		AllItemRemoval(Class<B> bundleClass, Class<BM> bundleMemberClass, String bundleName) {
			this.bundleClass = bundleClass;
			this.bundleMemberClass = bundleMemberClass;
			this.bundleName = bundleName;
		}

		public void execute(SqliteHelper sqliteHelper) throws SQLException {
			Dao<B, Integer> bundleDao = sqliteHelper.getDao(bundleClass);
			Dao<BM, Integer> memberDao = sqliteHelper.getDao(bundleMemberClass);
			for (B bundle : bundleDao.queryForAll()) {
				if (bundleName.equalsIgnoreCase(bundle.getBundleName().trim())) {
					DeleteBuilder<BM, Integer> db = memberDao.deleteBuilder();
					db.where().eq(AbstractBundleMember.COLNAME_BUNDLE_ID, bundle.getBundleId());
					db.delete();
					bundleDao.delete(bundle);
				}
			}
		}
	}

	/**
	 * "*" is the all-items bundle name the bundle code gives as its example.
	 */
	private static final String OLD_ALL_ITEMS_BUNDLE_NAME = "*";

	public static final List<AllItemRemoval<?, ?>> ALL_ITEM_REMOVALS = Collections.unmodifiableList(Arrays.<AllItemRemoval<?, ?>>asList(
			new AllItemRemoval<>(TrialBundle.class, TrialBundleMember.class, OLD_ALL_ITEMS_BUNDLE_NAME),
			new AllItemRemoval<>(TraitBundle.class, TraitBundleMember.class, OLD_ALL_ITEMS_BUNDLE_NAME),
			new AllItemRemoval<>(TagBundle.class, TagBundleMember.class, OLD_ALL_ITEMS_BUNDLE_NAME)));

	private KDSmartDatabaseUpgrader() {
	}

	/**
	 * Creates the tables of a new file in one transaction and stamps its version.
	 */
	public static void createOrCheck(SqliteHelper sqliteHelper) throws SQLException {
		final ConnectionSource cs = sqliteHelper.getConnectionSource();
		int version = getVersion(cs);
		if (version == DATABASE_VERSION) {
			return;
		}
		if (version != 0) {
			throw new SQLException("Database version " + version + " is not supported (expected "
					+ DATABASE_VERSION + "): " + sqliteHelper.getDatabaseFile().getPath());
		}
		TransactionManager.callInTransaction(cs, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				for (Class<?> c : TABLE_CLASSES) {
					TableUtils.createTable(cs, c);
				}
				executeStatement(cs, "PRAGMA user_version = " + DATABASE_VERSION);
				return null;
			}
		});
	}

	/**
	 * Empties every table; the tables themselves and the version stay.
	 */
	public static void clearAllTables(SqliteHelper sqliteHelper) throws SQLException {
		final ConnectionSource cs = sqliteHelper.getConnectionSource();
		TransactionManager.callInTransaction(cs, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				for (Class<?> c : TABLE_CLASSES) {
					TableUtils.clearTable(cs, c);
				}
				return null;
			}
		});
	}

	private static int getVersion(ConnectionSource cs) throws SQLException {
		DatabaseConnection conn = cs.getReadOnlyConnection();
		try {
			return (int) conn.queryForLong("PRAGMA user_version");
		} finally {
			cs.releaseConnection(conn);
		}
	}

	private static void executeStatement(ConnectionSource cs, String sql) throws SQLException {
		DatabaseConnection conn = cs.getReadWriteConnection();
		try {
			conn.executeStatement(sql, DatabaseConnection.DEFAULT_RESULT_FLAGS);
		} finally {
			cs.releaseConnection(conn);
		}
	}
}
