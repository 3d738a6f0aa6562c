package com.evlarix.kdsmart.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.support.ConnectionSource;

import java.io.File;
import java.sql.SQLException;

/**
 * Holds the one ORMLite connection source of an SQLite database file (jdbc:sqlite:&lt;file&gt;)
 * and hands out the DAOs over it. A missing file is created by the driver on first use.
 */
public class SqliteHelper {

	private final File databaseFile;
	private final JdbcConnectionSource connectionSource;

	public SqliteHelper(File databaseFile) throws SQLException {
		this.databaseFile = databaseFile;
		this.connectionSource = new JdbcConnectionSource("jdbc:sqlite:" + databaseFile.getPath());
	}

	public File getDatabaseFile() {
		return databaseFile;
	}

	public ConnectionSource getConnectionSource() {
		return connectionSource;
	}

	/**
	 * DaoManager caches the DAO per connection source and class, so repeated calls are cheap.
	 */
	public <D extends Dao<T, ?>, T> D getDao(Class<T> clazz) throws SQLException {
		return DaoManager.createDao(connectionSource, clazz);
	}

	/**
	 * Deletes the row with the id of obj.
	 */
	public <T> void deleteObject(Class<T> clazz, T obj) throws SQLException {
		Dao<T, ?> dao = getDao(clazz);
		dao.delete(obj);
	}

	/**
	 * Inserts obj; a generated id is written back into it.
	 */
	public <T> void createDataEntry(T obj, Class<T> clazz) throws SQLException {
		Dao<T, ?> dao = getDao(clazz);
		dao.create(obj);
	}

	public void close() throws SQLException {
		connectionSource.close();
	}
}
