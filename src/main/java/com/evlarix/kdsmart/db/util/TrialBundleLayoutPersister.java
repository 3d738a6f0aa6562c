package com.evlarix.kdsmart.db.util;

import com.evlarix.kdsmart.db.entities.TrialBundleLayout;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.StringType;

import java.sql.SQLException;

/**
 * Stores a TrialBundleLayout in a string column as TrialBundleLayout.serialise gives it. ORMLite never passes a
 * null to the conversions: a null field is stored as NULL and NULL is read back as null.
 */
public class TrialBundleLayoutPersister extends StringType {

	private static final TrialBundleLayoutPersister SINGLETON = new TrialBundleLayoutPersister();

	private TrialBundleLayoutPersister() {
		super(SqlType.STRING, new Class<?>[] { TrialBundleLayout.class });
	}

	/**
	 * ORMLite looks this up on every persisterClass.
	 */
	public static TrialBundleLayoutPersister getSingleton() {
		return SINGLETON;
	}

	@Override
	public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
		return TrialBundleLayout.serialise((TrialBundleLayout) javaObject);
	}

	/**
	 * Parts that cannot be read keep their defaults.
	 */
	@Override
	public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) {
		return TrialBundleLayout.deserialise((String) sqlArg);
	}
}
