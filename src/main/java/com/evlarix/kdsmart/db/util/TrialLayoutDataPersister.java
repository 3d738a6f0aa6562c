package com.evlarix.kdsmart.db.util;

import com.evlarix.kdsmart.db.entities.TrialLayout;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.StringType;

import java.sql.SQLException;

/**
 * Stores a TrialLayout in a string column as TrialLayout.serialise gives it. ORMLite never passes a
 * null to the conversions: a null field is stored as NULL and NULL is read back as null.
 */
public class TrialLayoutDataPersister extends StringType {

	private static final TrialLayoutDataPersister SINGLETON = new TrialLayoutDataPersister();

	private TrialLayoutDataPersister() {
		super(SqlType.STRING, new Class<?>[] { TrialLayout.class });
	}

	/**
	 * ORMLite looks this up on every persisterClass.
	 */
	public static TrialLayoutDataPersister getSingleton() {
		return SINGLETON;
	}

	@Override
	public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
		return TrialLayout.serialise((TrialLayout) javaObject);
	}

	/**
	 * Text that cannot be read fails the load with an SQLException naming the column.
	 */
	@Override
	public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
		try {
			return TrialLayout.deserialise((String) sqlArg);
		}
		catch (IllegalArgumentException e) {
			throw new SQLException("Column " + fieldType.getColumnName() + ": " + e.getMessage(), e);
		}
	}
}
