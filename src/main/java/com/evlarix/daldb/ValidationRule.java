package com.evlarix.daldb;

import com.evlarix.kdsmart.db.entities.TraitValue;
import com.evlarix.util.Pair;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import parsii.eval.Parser;
import parsii.eval.Scope;
import parsii.tokenizer.ParseException;

/**
 * A parsed validation rule for trait values, "TYPE(expression)" as ValidationRuleType reads it:
 * <ul>
 * <li>RANGE(1..10): a number from 1 to 10. LERANGE leaves out the lower limit, RERANGE the upper
 * one and BERANGE both. A value may have no more decimal places than the limits have.</li>
 * <li>ELAPSED_DAYS(0..30): a number of days from 0 to 30; ELAPSED_DAYS() has no limits.</li>
 * <li>DATE(): a date as trait values hold it (TraitValue.getTraitValueDateFormat);
 * DATE(2021-01-01..2021-12-31) also limits it.</li>
 * <li>CHOICE(a|b|c): one of the choices. CHOICE(date) and CHOICE(elapsed_days) take a date or a
 * number of days instead.</li>
 * <li>CHOICE(a|b|Other|.*): any value; the option before ".*" is the name used for other
 * values.</li>
 * <li>REGEX(pattern): a value the whole pattern matches.</li>
 * <li>BOOLEX(x &gt; 1 and x &lt;= 5): a number x for which the expression is true; "and" and "or"
 * may be written for "&amp;&amp;" and "||".</li>
 * <li>TEXT(...): any value.</li>
 * <li>CALC(formula): a value computed from other traits, so any number.</li>
 * </ul>
 */
public abstract class ValidationRule {

	private static final String DATE_CHOICE = "date";
	private static final String ELAPSED_DAYS_CHOICE = "elapsed_days";
	private static final String RANGE_SEPARATOR = "..";

	private final ValidationRuleType validationRuleType;
	private final String expression;

	protected ValidationRule(ValidationRuleType validationRuleType, String expression) {
		this.validationRuleType = validationRuleType;
		this.expression = expression;
	}

	/**
	 * @throws InvalidRuleException when the text is no rule of a known type or its expression
	 *         cannot be read; the message is meant for the user
	 */
	public static ValidationRule create(String rule) throws InvalidRuleException {
		Pair<ValidationRuleType,String> typeAndExpression = parse(rule);
		if (typeAndExpression == null) {
			throw new InvalidRuleException("Unknown validation rule: '" + rule + "'");
		}
		String expr = typeAndExpression.second;
		switch (typeAndExpression.first) {
		case BOOLEX:
			return new Boolex(expr);
		case REGEX:
			return new Regex(expr);
		case CHOICE_OTHER:
		case CHOICE:
			return new Choice(typeAndExpression.first, expr);
		case RANGE:
		case LERANGE:
		case RERANGE:
		case BERANGE:
		case ELAPSED_DAYS:
			return new Range(typeAndExpression.first, expr);
		case DATE:
			return new DateRule(expr);
		case CALC:
			return new Calculated(expr);
		case TEXT:
		default:
			return new Text(expr);
		}
	}

	private static Pair<ValidationRuleType,String> parse(String rule) {
		return ValidationRuleType.parseTypeAndExpression(rule == null ? null : rule.trim());
	}

	/**
	 * True for an empty rule and for TEXT rules.
	 */
	public static boolean isValidationRuleForText(String rule) {
		if (rule == null || rule.trim().isEmpty()) {
			return true;
		}
		Pair<ValidationRuleType,String> p = parse(rule);
		return p != null && ValidationRuleType.TEXT == p.first;
	}

	/**
	 * True for DATE rules and for CHOICE(date).
	 */
	public static boolean isValidationRuleForDate(String rule) {
		Pair<ValidationRuleType,String> p = parse(rule);
		return p != null && (ValidationRuleType.DATE == p.first
				|| (ValidationRuleType.CHOICE == p.first && DATE_CHOICE.equalsIgnoreCase(p.second)));
	}

	/**
	 * @return null when the rule is not for elapsed days or its limits cannot be read; 0 for
	 *         CHOICE(elapsed_days), ELAPSED_DAYS() or a maximum below 1; else the maximum, e.g. 30
	 *         for ELAPSED_DAYS(0..30)
	 */
	public static Integer getZeroOrMaxIfValidationRuleIsForElapsedDays(String rule) {
		Pair<ValidationRuleType,String> p = parse(rule);
		if (p == null) {
			return null;
		}
		if (ValidationRuleType.CHOICE == p.first && ELAPSED_DAYS_CHOICE.equalsIgnoreCase(p.second)) {
			return 0;
		}
		if (ValidationRuleType.ELAPSED_DAYS != p.first) {
			return null;
		}
		if (p.second.isEmpty()) {
			return 0;
		}
		try {
			int max = (int) parseLimits(splitLimits(p.second), p.second)[1];
			return max > 0 ? max : 0;
		}
		catch (InvalidRuleException e) {
			return null;
		}
	}

	/**
	 * 30 gives "ELAPSED_DAYS(0..30)".
	 */
	public static String createValidationRuleForMaxElapsedDays(int max) {
		return ValidationRuleType.ELAPSED_DAYS.name() + "(0" + RANGE_SEPARATOR + max + ")";
	}

	/**
	 * The bounds of "1.5..3" give {1.5, 3}; the minimum may not be above the maximum.
	 */
	private static double[] parseLimits(String[] bounds, String expr) throws InvalidRuleException {
		double min = parseNumber(bounds[0], expr);
		double max = parseNumber(bounds[1], expr);
		if (min > max) {
			throw new InvalidRuleException("Range minimum is above its maximum: '" + expr + "'");
		}
		return new double[] { min, max };
	}

	private static String[] splitLimits(String expr) throws InvalidRuleException {
		int pos = expr.indexOf(RANGE_SEPARATOR);
		if (pos <= 0) {
			throw new InvalidRuleException("Range must be given as min..max: '" + expr + "'");
		}
		return new String[] { expr.substring(0, pos).trim(), expr.substring(pos + RANGE_SEPARATOR.length()).trim() };
	}

	private static double parseNumber(String number, String expr) throws InvalidRuleException {
		try {
			return Double.parseDouble(number);
		}
		catch (NumberFormatException e) {
			throw new InvalidRuleException("Not a number: '" + number + "' in '" + expr + "'", e);
		}
	}

	/**
	 * The count of digits after the decimal point: "1.25" gives 2, "3" gives 0.
	 */
	private static int countDecimalPlaces(String number) {
		int dot = number.indexOf('.');
		return dot < 0 ? 0 : number.length() - dot - 1;
	}

	public ValidationRuleType getValidationRuleType() {
		return validationRuleType;
	}

	/**
	 * The text inside the parentheses, trimmed.
	 */
	public String getExpression() {
		return expression;
	}

	/**
	 * False for CHOICE_OTHER rules, which isChoiceOther reports.
	 */
	public boolean isChoice() {
		return ValidationRuleType.CHOICE == validationRuleType;
	}

	public boolean isChoiceOther() {
		return ValidationRuleType.CHOICE_OTHER == validationRuleType;
	}

	public boolean isElapsedDays() {
		return ValidationRuleType.ELAPSED_DAYS == validationRuleType;
	}

	/**
	 * As ValidationRuleType.isRange, so ELAPSED_DAYS and DATE rules count too.
	 */
	public boolean isRange() {
		return validationRuleType.isRange();
	}

	public boolean isBoolex() {
		return ValidationRuleType.BOOLEX == validationRuleType;
	}

	/**
	 * @throws UnsupportedOperationException unless this is a CHOICE or CHOICE_OTHER rule
	 */
	public List<String> getChoices() {
		throw new UnsupportedOperationException("No choices in a " + validationRuleType + " rule");
	}

	/**
	 * The choice that stands for values not in the list; null when there is none.
	 */
	public String getNameUsedForOther() {
		return null;
	}

	/**
	 * @throws UnsupportedOperationException unless this is a numeric range or ELAPSED_DAYS rule
	 */
	public int getNumberOfDecimalPlaces() {
		throw new UnsupportedOperationException("No decimal places in a " + validationRuleType + " rule");
	}

	/**
	 * The smallest and largest numbers accepted, [0] and [1]; null when the rule has no numeric
	 * limits.
	 */
	public double[] getInclusiveRangeLimits() {
		return null;
	}

	/**
	 * RANGE, LERANGE, RERANGE, BERANGE and ELAPSED_DAYS.
	 */
	static class Range extends ValidationRule {

		/**
		 * null for ELAPSED_DAYS() only.
		 */
		private final double[] limits;
		private final int decimalPlaces;

		Range(ValidationRuleType type, String expr) throws InvalidRuleException {
			super(type, expr);
			if (ValidationRuleType.ELAPSED_DAYS == type && expr.isEmpty()) {
				limits = null;
				decimalPlaces = 0;
			}
			else {
				String[] bounds = splitLimits(expr);
				limits = parseLimits(bounds, expr);
				decimalPlaces = Math.max(countDecimalPlaces(bounds[0]), countDecimalPlaces(bounds[1]));
			}
		}

		private boolean isLowerExcluded() {
			return ValidationRuleType.LERANGE == getValidationRuleType() || ValidationRuleType.BERANGE == getValidationRuleType();
		}

		private boolean isUpperExcluded() {
			return ValidationRuleType.RERANGE == getValidationRuleType() || ValidationRuleType.BERANGE == getValidationRuleType();
		}

		@Override
		public int getNumberOfDecimalPlaces() {
			return decimalPlaces;
		}

		/**
		 * An excluded limit moves in by one step of the last decimal place: LERANGE(1..5) gives
		 * {2, 5} and RERANGE(0.5..2.0) gives {0.5, 1.9}. ELAPSED_DAYS() counts from 0 with no
		 * maximum.
		 */
		@Override
		public double[] getInclusiveRangeLimits() {
			if (limits == null) {
				return new double[] { 0, Double.POSITIVE_INFINITY };
			}
			double scale = Math.pow(10, decimalPlaces);
			double min = isLowerExcluded() ? Math.round(limits[0] * scale + 1) / scale : limits[0];
			double max = isUpperExcluded() ? Math.round(limits[1] * scale - 1) / scale : limits[1];
			return new double[] { min, max };
		}
	}

	/**
	 * DATE, with or without inclusive limits.
	 */
	static class DateRule extends ValidationRule {

		DateRule(String expr) throws InvalidRuleException {
			super(ValidationRuleType.DATE, expr);
			if (! expr.isEmpty()) {
				String[] bounds = splitLimits(expr);
				Date min = parseDate(bounds[0]);
				Date max = parseDate(bounds[1]);
				if (min == null || max == null || min.after(max)) {
					throw new InvalidRuleException("Date range must be given as earliest..latest: '" + expr + "'");
				}
			}
		}

		/**
		 * null unless the whole text is a date.
		 */
		private static Date parseDate(String text) {
			DateFormat format = TraitValue.getTraitValueDateFormat();
			ParsePosition pos = new ParsePosition(0);
			Date date = format.parse(text, pos);
			return pos.getIndex() == text.length() ? date : null;
		}
	}

	/**
	 * CHOICE and CHOICE_OTHER. Choices are trimmed and empty ones are dropped.
	 */
	static class Choice extends ValidationRule {

		private final List<String> choices = new ArrayList<>();
		private final String nameUsedForOther;
		/**
		 * Gives the limits of CHOICE(date) and CHOICE(elapsed_days).
		 */
		private final ValidationRule singleChoiceRule;

		Choice(ValidationRuleType type, String expr) throws InvalidRuleException {
			super(type, expr);
			List<String> options = new ArrayList<>();
			for (String option : expr.split("\\|", -1)) {
				options.add(option.trim());
			}
			String other = null;
			if (ValidationRuleType.CHOICE_OTHER == type) {
				// The pattern of CHOICE_OTHER makes ".*" the last option.
				options.remove(options.size() - 1);
				if (! options.isEmpty()) {
					other = options.get(options.size() - 1);
				}
			}
			nameUsedForOther = (other == null || other.isEmpty()) ? null : other;
			for (String option : options) {
				if (! option.isEmpty()) {
					choices.add(option);
				}
			}

			ValidationRule rule = null;
			if (ValidationRuleType.CHOICE == type && choices.size() == 1) {
				if (DATE_CHOICE.equalsIgnoreCase(choices.get(0))) {
					rule = new DateRule("");
				}
				else if (ELAPSED_DAYS_CHOICE.equalsIgnoreCase(choices.get(0))) {
					rule = new Range(ValidationRuleType.ELAPSED_DAYS, "");
				}
			}
			singleChoiceRule = rule;
		}

		/**
		 * For CHOICE_OTHER, without the ".*".
		 */
		@Override
		public List<String> getChoices() {
			return Collections.unmodifiableList(choices);
		}

		@Override
		public String getNameUsedForOther() {
			return nameUsedForOther;
		}

		/**
		 * Those of CHOICE(date) or CHOICE(elapsed_days); null for a list of choices.
		 */
		@Override
		public double[] getInclusiveRangeLimits() {
			return singleChoiceRule == null ? null : singleChoiceRule.getInclusiveRangeLimits();
		}
	}

	/**
	 * REGEX
	 */
	static class Regex extends ValidationRule {

		Regex(String expr) throws InvalidRuleException {
			super(ValidationRuleType.REGEX, expr);
			try {
				Pattern.compile(expr);
			}
			catch (PatternSyntaxException e) {
				throw new InvalidRuleException("Invalid regular expression: '" + expr + "'", e);
			}
		}
	}

	/**
	 * BOOLEX: a condition on the value x.
	 */
	static class Boolex extends ValidationRule {

		Boolex(String expr) throws InvalidRuleException {
			super(ValidationRuleType.BOOLEX, expr);
			// The parser knows only "&&" and "||"; it would stop at a word "and".
			String text = expr.replaceAll("(?i)\\band\\b", "&&").replaceAll("(?i)\\bor\\b", "||");
			try {
				Parser.parse(text, Scope.create());
			}
			catch (ParseException e) {
				throw new InvalidRuleException("Invalid expression: '" + expr + "'", e);
			}
		}
	}

	/**
	 * CALC: the value is computed from the traits the formula names.
	 */
	public static class Calculated extends ValidationRule {

		Calculated(String expr) throws InvalidRuleException {
			super(ValidationRuleType.CALC, expr);
			try {
				// Each trait named in the formula becomes a variable of this scope.
				Parser.parse(expr, Scope.create());
			}
			catch (ParseException e) {
				throw new InvalidRuleException("Invalid formula: '" + expr + "'", e);
			}
		}
	}

	/**
	 * TEXT
	 */
	static class Text extends ValidationRule {

		Text(String expr) {
			super(ValidationRuleType.TEXT, expr);
		}
	}
}
