package com.evlarix.kdsmart.db.util;

import com.evlarix.kdsmart.db.entities.PlotIdentSummary;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.StringType;

import java.sql.SQLException;

/**
 * Stores a PlotIdentSummary in a string column as PlotIdentSummary.serialise gives it. ORMLite never passes a
 * null to the conversions: a null field is stored as NULL and NULL is read back as null.
 */
public class PlotIdentSummaryDataPersister extends StringType {

	private static final PlotIdentSummaryDataPersister SINGLETON = new PlotIdentSummaryDataPersister();

	private PlotIdentSummaryDataPersister() {
		super(SqlType.STRING, new Class<?>[] { PlotIdentSummary.class });
	}

	/**
	 * ORMLite looks this up on every persisterClass.
	 */
	public static PlotIdentSummaryDataPersister getSingleton() {
		return SINGLETON;
	}

	@Override
	public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
		return PlotIdentSummary.serialise((PlotIdentSummary) javaObject);
	}

	/**
	 * The column default "" gives an empty summary.
	 */
	@Override
	public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) {
		return PlotIdentSummary.deserialise((String) sqlArg);
	}
}
