package com.evlarix.kdsmart.db.csvio;

import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitValue;
import com.evlarix.util.LogProvider;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The CSV columns of an entity class: its fields marked with CsvColumn, including inherited ones,
 * in order of CsvColumn.order(). Columns with the same order keep their declaration order,
 * subclass fields first.
 */
public class CsvHeadings<T> implements Iterable<CsvColumn> {

	private static final String TAG = CsvHeadings.class.getSimpleName();

	/**
	 * The name of the field holding a trait id, written as the trait name when a trait map is
	 * given.
	 */
	private static final String TRAIT_ID_FIELD_NAME = "traitId";

	/**
	 * The class's IdDownloadedCsvColumn, or null when it has none.
	 */
	public final IdDownloadedCsvColumn idDownloadedCsvColumn;

	private final List<CsvColumn> columns = new ArrayList<CsvColumn>();
	private final Map<CsvColumn, Field> fieldByColumn = new IdentityHashMap<CsvColumn, Field>();
	private final Integer traitIdColumnIndex;

	private final Map<Integer, Trait> traitById;
	private final LogProvider logProvider;

	private DateFormat measureDateTimeFormat = TraitValue.getSampleMeasureDateTimeFormat();

	/**
	 * @param traitById null, or the traits by id, so that a trait id column holds the trait name
	 */
	public CsvHeadings(Class<T> entityClass, Map<Integer, Trait> traitById, LogProvider logProvider) {
		this.traitById = traitById;
		this.logProvider = logProvider;

		idDownloadedCsvColumn = entityClass.getAnnotation(IdDownloadedCsvColumn.class);

		for (Class<?> c = entityClass; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				CsvColumn column = field.getAnnotation(CsvColumn.class);
				if (column != null) {
					field.setAccessible(true);
					columns.add(column);
					fieldByColumn.put(column, field);
				}
			}
		}
		// A stable sort, so equal orders keep the order found.
		Collections.sort(columns, new Comparator<CsvColumn>() {
			@Override
			public int compare(CsvColumn lhs, CsvColumn rhs) {
				return Integer.compare(lhs.order(), rhs.order());
			}
		});

		Integer index = null;
		for (int i = 0; i < columns.size(); ++i) {
			if (TRAIT_ID_FIELD_NAME.equals(fieldByColumn.get(columns.get(i)).getName())) {
				index = i;
				break;
			}
		}
		traitIdColumnIndex = index;
	}

	@Override
	public Iterator<CsvColumn> iterator() {
		return Collections.unmodifiableList(columns).iterator();
	}

	/**
	 * The position of the trait id column among the columns, or null when there is none.
	 */
	public Integer getTraitIdColumnIndex() {
		return traitIdColumnIndex;
	}

	/**
	 * The format for Date fields; by default TraitValue's sample measure format.
	 */
	public void setMeasureDateTimeFormat(DateFormat df) {
		this.measureDateTimeFormat = df;
	}

	/**
	 * The cell for the column: "" for null, formatted dates, enum names, and the trait name for a
	 * trait id when a trait map was given and has the trait.
	 */
	public String getValueFromItem(CsvColumn column, T item) {
		Field field = fieldByColumn.get(column);
		Object value;
		try {
			value = field.get(item);
		} catch (IllegalAccessException e) {
			logProvider.e(TAG, "Unable to read " + field.getName(), e);
			return "";
		}

		if (value == null) {
			return "";
		}
		if (traitById != null && TRAIT_ID_FIELD_NAME.equals(field.getName())) {
			Trait trait = traitById.get(value);
			if (trait != null) {
				return trait.getTraitName();
			}
		}
		if (value instanceof Date) {
			return measureDateTimeFormat.format((Date) value);
		}
		if (value instanceof Enum) {
			return ((Enum<?>) value).name();
		}
		return value.toString();
	}
}
