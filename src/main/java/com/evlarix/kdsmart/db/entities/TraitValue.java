package com.evlarix.kdsmart.db.entities;

import com.evlarix.kdsmart.db.util.ElapsedDaysException;
import com.evlarix.util.LogProvider;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.collections15.Closure;

/**
 * How sample values and their times are written and read.
 * <p>
 * DATE trait values are stored as text in the trait value date format (yyyy-MM-dd). ELAPSED_DAYS
 * values are stored as the number of days from the trial's planting date; a value that arrives as
 * a date is converted to that number on import, and the export shows the date again.
 * <p>
 * SimpleDateFormat is not thread-safe, so every format getter returns a new instance.
 */
public class TraitValue {

	private static final String TAG = TraitValue.class.getSimpleName();

	public static final String SAMPLE_MEASURE_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public static final String TRAIT_VALUE_DATE_FORMAT = "yyyy-MM-dd";

	/**
	 * The measure time given to imported samples that came without one. It is only ever compared
	 * with equals, and exports write "0000-00-00 00:00:00" for it.
	 */
	public static final Date MEASURED_DATE_TIME_FROM_IMPORT = new Date(0L);

	private TraitValue() {
	}

	/**
	 * For the measure time of samples, e.g. "2021-03-04 13:05:00".
	 */
	public static DateFormat getSampleMeasureDateTimeFormat() {
		return new SimpleDateFormat(SAMPLE_MEASURE_DATE_TIME_FORMAT);
	}

	/**
	 * For planting dates, in Trial.PLANTING_DATE_FORMAT, e.g. "2021-03-04".
	 */
	public static DateFormat getPlantingDateFormat() {
		return new SimpleDateFormat(Trial.PLANTING_DATE_FORMAT);
	}

	/**
	 * For dates held as trait values, e.g. "2021-03-04". Not lenient, so "2021-02-30" is not a
	 * date.
	 */
	public static DateFormat getTraitValueDateFormat() {
		SimpleDateFormat result = new SimpleDateFormat(TRAIT_VALUE_DATE_FORMAT);
		result.setLenient(false);
		return result;
	}

	/**
	 * The value of a scored sample as an export shows it. An ELAPSED_DAYS value is shown as the
	 * date it stands for (planting date plus that many days, in plantingDateFormat) unless
	 * elapsedDaysAsNumber is set or there is no planting date; a value that is not a whole number of
	 * days is logged and shown as stored. Every other value is shown as stored. The
	 * resource provider is not consulted for stored values.
	 * 
	 * @return the display value; null for a sample with no value
	 */
	public static String transformSampleToExportDisplayValue(
			LogProvider logProvider,
			boolean elapsedDaysAsNumber,
			Trait trait,
			Sample sample,
			Date plantingDate,
			DateFormat plantingDateFormat,
			TraitValueTypeResourceProvider traitValueTypeResourceProvider)
	{
		String value = sample.getTraitValue();
		if (value == null) {
			return null;
		}

		if (TraitDataType.ELAPSED_DAYS == trait.getTraitDataType() && ! elapsedDaysAsNumber && plantingDate != null) {
			Integer days = parseWholeDays(value);
			if (days == null) {
				logProvider.w(TAG, "Trait '" + trait.getTraitName() + "': elapsed days value '" + value
						+ "' is not a whole number of days, exported as it is");
			}
			else {
				Calendar cal = Calendar.getInstance();
				cal.setTime(plantingDate);
				cal.add(Calendar.DAY_OF_MONTH, days.intValue());
				return plantingDateFormat.format(cal.getTime());
			}
		}
		return value;
	}

	/**
	 * Readies the value of a scored ELAPSED_DAYS sample for storing. A value that starts with a
	 * date (in traitValueDateFormat) is replaced by the number of days from the trial planting
	 * date to that date, e.g. "2021-03-14" with planting date 2021-03-04 becomes "10". Any other
	 * value must already be a number of days, a whole number when elapsedDaysShouldBeInteger; if it
	 * is not, the value is passed to invalidValueSink and left as it is. A sample with no value is
	 * left alone.
	 * 
	 * @throws ElapsedDaysException when a date has to be converted but the trial has no planting
	 *         date
	 */
	public static void ensureTraitValueOkForElapsedDays(
			boolean elapsedDaysShouldBeInteger,
			DateFormat traitValueDateFormat,
			Date trialPlantingDate,
			Sample sample,
			Closure<String> invalidValueSink)
	throws ElapsedDaysException
	{
		String value = sample.getTraitValue();
		if (value == null) {
			return;
		}
		String trimmed = value.trim();

		Date date = traitValueDateFormat.parse(trimmed, new ParsePosition(0));
		if (date != null) {
			if (trialPlantingDate == null) {
				throw new ElapsedDaysException("No Planting Date: unable to convert '" + value + "' to elapsed days");
			}
			long days = ChronoUnit.DAYS.between(toLocalDate(trialPlantingDate), toLocalDate(date));
			sample.setTraitValue(Long.toString(days));
			return;
		}

		try {
			if (elapsedDaysShouldBeInteger) {
				Integer.parseInt(trimmed);
			}
			else {
				new BigDecimal(trimmed);
			}
		}
		catch (NumberFormatException e) {
			invalidValueSink.execute(value);
		}
	}

	/**
	 * The whole number of days in the value ("12" or "12.0"), or null if it is not one.
	 */
	private static Integer parseWholeDays(String value) {
		try {
			double d = Double.parseDouble(value.trim());
			if (d == Math.rint(d) && Math.abs(d) <= Integer.MAX_VALUE) {
				return Integer.valueOf((int) d);
			}
		}
		catch (NumberFormatException ignore) {
		}
		return null;
	}

	/**
	 * The calendar day of the date in the default time zone, which is the zone the date formats
	 * use.
	 */
	private static LocalDate toLocalDate(Date date) {
		return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
	}
}
