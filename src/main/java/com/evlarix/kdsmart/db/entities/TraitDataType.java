/*
 * Classifies trait values into data types and derives a type from a validation rule string.
 * computeTraitDataTypeFromValidationRule handles text, date and elapsed-days rules directly. Other
 * rules are parsed by ValidationRule and mapped through checkForInvalidRule, with a retry under a
 * CHOICE or RANGE wrapper when the text has no rule prefix. Boolean range expressions are
 * rewritten into range rules with the Op helpers. Results are an Either: the left side holds error
 * text from the shared static MessageProvider, and the right side pairs the type with a corrected
 * rule.
 */
package com.evlarix.kdsmart.db.entities;

import com.evlarix.daldb.InvalidRuleException;
import com.evlarix.daldb.ValidationRule;
import com.evlarix.daldb.ValidationRuleType;
import com.evlarix.util.Either;
import com.evlarix.util.Pair;

import java.util.ArrayList;
import java.util.List;

import parsii.eval.Expression;
import parsii.eval.Parser;
import parsii.eval.VariableReference;
import parsii.tokenizer.ParseException;

public enum TraitDataType {
	CATEGORICAL("CAT"), DATE("DATE"), ELAPSED_DAYS("EDAYS"), INTEGER("INT"), DECIMAL("DEC"), TEXT("TEXT"), CALC("CALC");

	/**
	 * Short code for each type, e.g. "EDAYS" for ELAPSED_DAYS; lookup matches the constant names,
	 * not these codes.
	 */
	public final String shortName;

	TraitDataType(String shortName) {
		this.shortName = shortName;
	}

	/**
	 * True for CALC, DECIMAL, ELAPSED_DAYS and INTEGER; CATEGORICAL, DATE and TEXT fall to the
	 * default branch and give false.
	 */
	public boolean isNumeric() {
		boolean result = false;
		switch (this) {
		case CALC:
		case DECIMAL:
		case ELAPSED_DAYS:
		case INTEGER:
			result = true;
			break;
		default:
			break;
		}
		return result;
	}

	// //////////////////////////////////////////////////////////////////
	// ERROR MESSAGES...
	//
	// These are provided by a MessageProvider.

	public enum MsgId {
		ERRMSG_CHOICE_WITH_NO_CHOICES, 
		ERRMSG_MUST_HAVE_AT_LEAST_2, 
		ERRMSG_UNSUPPORTED_VALRULE_TYPE, 
		ERRMSG_UNSUPPORTED_VALRULE,
		ERRMSG_CHOICE_OTHER_WITH_NO_OTHER_NAME
	};

	public static interface MessageProvider {
		public String getMessage(MsgId mid);
	}

	/**
	 * Returns the bare constant name, e.g. "ERRMSG_MUST_HAVE_AT_LEAST_2", until setMessageProvider
	 * installs another; the field is static, so one provider serves every caller.
	 */
	private static MessageProvider messageProvider = new MessageProvider() {

		@Override
		public String getMessage(MsgId mid) {
			return mid.name();
		}};

	/**
	 * Replaces the provider for every message built afterwards by checkForInvalidRule; messages
	 * already returned keep their text.
	 */
	public static void setMessageProvider(MessageProvider mp) {
		messageProvider = mp;
	}
	
	// //////////////////////////////////////////////////////////////////
	
	private static TraitDataType[] VALUES_WITHOUT_CALC = null;

	/**
	 * Built lazily on first call by copying values() minus CALC in declaration order; every later
	 * call returns the same cached array, so a caller that writes into it changes what others see.
	 */
	public static TraitDataType[] valuesWithoutCalc() {
		if (VALUES_WITHOUT_CALC == null) {
			List<TraitDataType> list = new ArrayList<TraitDataType>(values().length);
			for (TraitDataType tdt : values()) {
				if (CALC != tdt) {
					list.add(tdt);
				}
			}
			VALUES_WITHOUT_CALC = list.toArray(new TraitDataType[list.size()]);
		}
		return VALUES_WITHOUT_CALC;
	}

	public static TraitDataType lookup(String value) {
		TraitDataType result;
		try {
			// Matches the upper-cased constant name, e.g. "decimal" gives DECIMAL but the short
			// code "DEC" does not; a null value throws inside toUpperCase and maps to TEXT below.
			result = TraitDataType.valueOf(value.toUpperCase());
		}
		catch (NullPointerException ignore) {
			result = TraitDataType.TEXT;
		}
		return result;
	}

	/**
	 * Only DECIMAL, ELAPSED_DAYS and INTEGER traits may be used in a CALC,
	 * and only if the trait name is valid in a CALC expression.
	 * @param trait
	 */
	public static boolean isTraitValidInCALC(Trait trait) {
		boolean result = false;
		// CALC is not in the numeric cases here, so a trait whose own type is CALC gives false.
		switch (trait.getTraitDataType()) {
		case DECIMAL:
		case ELAPSED_DAYS:
		case INTEGER:
			result = TraitDataType.isTraitNameValidInCALC(trait.getTraitName());
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Returns true if traitName is blank or parses as a single variable reference.
	 * @param traitName
	 */
	public static boolean isTraitNameValidInCALC(String traitName) {
		boolean valid = false;
		// A null or whitespace-only name counts as valid without any parsing.
		if (null == traitName || traitName.trim().isEmpty()) {
			valid = true;
		}
		else try {
			// Only a parse result that is itself a VariableReference qualifies; a compound
			// expression such as "a*2" does not, and a swallowed ParseException leaves unparseable
			// names false.
			Expression expression = Parser.parse(traitName);
			if (expression instanceof VariableReference) {
				valid = true;
			}
		}
		catch (ParseException e) {
		}
		return valid;
	}
	
	/**
	 * @param inRule
	 * @return Either.left is an error message, Either.right is Pair&lt;TraitDataType,String&gt; of the
	 *         TraitDataType value and corrected ValidationRule
	 */
	public static Either<String, Pair<TraitDataType, String>> computeTraitDataTypeFromValidationRule(String inRule) {
		// Trimming first means surrounding blanks never affect the checks below.
		String ruleText = inRule.trim();

		Either<String, Pair<TraitDataType, String>> result;

		// Text and date rules need no corrected rule, so the pair carries null as its second
		// value.
		if (ValidationRule.isValidationRuleForText(ruleText)) {
			result = Either.right(new Pair<TraitDataType, String>(TraitDataType.TEXT, null));
		}
		else if (ValidationRule.isValidationRuleForDate(ruleText)) {
			result = Either.right(new Pair<TraitDataType, String>(TraitDataType.DATE, null));
		}
		else {
			// Check for existing Elapsed Days validation rule
			Integer maxElapsedDays = ValidationRule.getZeroOrMaxIfValidationRuleIsForElapsedDays(ruleText);
			// A zero result maps to the fixed CHOICE(elapsed_days) rule; any other maximum is
			// rebuilt by ValidationRule, so the returned rule is the regenerated text, not the
			// input.
			if (maxElapsedDays != null) {
				if (maxElapsedDays.intValue() == 0) {
					result = Either.right(new Pair<TraitDataType, String>(TraitDataType.ELAPSED_DAYS, "CHOICE(elapsed_days)"));
				}
				else {
					result = Either.right(new Pair<TraitDataType, String>(TraitDataType.ELAPSED_DAYS,
													ValidationRule.createValidationRuleForMaxElapsedDays(maxElapsedDays.intValue())));
				}
			}
			else {
				try {
					// Only parse failures reach the catch; lefts produced by checkForInvalidRule's
					// own checks are returned as they are.
					result = checkForInvalidRule(ruleText);
				}
				catch (InvalidRuleException e) {

					String upcaseValidationRule = ruleText.toUpperCase();
					boolean foundRulePrefix = false;
					// If the text already looks like a named rule ending in ")", its parse error
					// is final; only prefix-less text is retried with a guessed wrapper.
					for (ValidationRuleType vrt : ValidationRuleType.values()) {
						String prefix = vrt.name() + "(";
						if (upcaseValidationRule.startsWith(prefix) && upcaseValidationRule.endsWith(")")) {
							foundRulePrefix = true;
							break;
						}
					}
					// The original parse message stays the result unless a retry below produces
					// one of its own.
					result = Either.left(e.getMessage());
					if (!foundRulePrefix) {
						// A '|' after the first character suggests choices, e.g. "red|green" is
						// retried as CHOICE(red|green); a ".." or a '<' or '>' after the first
						// character is retried as RANGE. A retry that throws is ignored, leaving
						// the original message.
						try {
							// Try assuming it was supposed to be a CHOICE or RANGE

							if (ruleText.indexOf("|") > 0) {
								result = checkForInvalidRule("CHOICE(" + ruleText + ")");
							}
							else if (ruleText.indexOf("..") > 0) {
								result = checkForInvalidRule("RANGE(" + ruleText + ")");
							}
							else if ((ruleText.indexOf('<') > 0) || (ruleText.indexOf('>') > 0)) {
								result = checkForInvalidRule("RANGE(" + ruleText + ")");
							}
						}
						catch (InvalidRuleException ignore) {
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Parses the rule and maps its kind to a type; an InvalidRuleException from
	 * ValidationRule.create propagates, and the caller uses it to trigger the wrapper retry. Error
	 * texts append the rule text or type directly to the provider message with no separator.
	 */
	private static Either<String, Pair<TraitDataType, String>> checkForInvalidRule(String validationRule)
			throws InvalidRuleException {
		
		Either<String, Pair<TraitDataType, String>> result;

		ValidationRule rule = ValidationRule.create(validationRule);

		if (rule.isChoice()) {
			try {
				List<String> choices = rule.getChoices();
				int nChoices = choices.size();

				if (nChoices <= 0) {
					result = Either.left(messageProvider.getMessage(MsgId.ERRMSG_CHOICE_WITH_NO_CHOICES));
				}
				else if (nChoices == 1) {
					// A lone choice is accepted only as the date or elapsed_days marker (any
					// case), normalised to a fixed lower-case rule; any other single choice is an
					// error.
					String choice = choices.iterator().next();
					if ("date".equalsIgnoreCase(choice)) {
						result = Either.right(new Pair<TraitDataType, String>(TraitDataType.DATE, "CHOICE(date)"));
					}
					else if ("elapsed_days".equalsIgnoreCase(choice)) {
						result = Either.right(new Pair<TraitDataType, String>(TraitDataType.ELAPSED_DAYS, "CHOICE(elapsed_days)"));
					} else {
						result = Either.left(messageProvider.getMessage(MsgId.ERRMSG_MUST_HAVE_AT_LEAST_2));
					}
				}
				else {
					// Two or more choices keep the caller's rule text unchanged as CATEGORICAL.
					result = Either.right(new Pair<TraitDataType, String>(TraitDataType.CATEGORICAL, validationRule));
				}
			}
			catch (UnsupportedOperationException e) {
				result = Either.left(e.getMessage());
			}
		}
		else if (rule.isChoiceOther()) {
			try {
				List<String> choices = rule.getChoices();
				int nChoices = choices.size();

				// A choice-with-other rule needs at least one choice and a name for the other
				// option before it counts as CATEGORICAL.
				if (nChoices <= 0) {
					result = Either.left(messageProvider.getMessage(MsgId.ERRMSG_CHOICE_WITH_NO_CHOICES));
				}
				else if (null == rule.getNameUsedForOther()) {
					result = Either.left(messageProvider.getMessage(MsgId.ERRMSG_CHOICE_OTHER_WITH_NO_OTHER_NAME));
				}
				else {
					result = Either.right(new Pair<TraitDataType, String>(TraitDataType.CATEGORICAL, validationRule));
				}
			}
			catch (UnsupportedOperationException e) {
				result = Either.left(e.getMessage());
			}
		}
		else if (rule.isElapsedDays()) {
			result = Either.right(new Pair<TraitDataType, String>(TraitDataType.ELAPSED_DAYS, validationRule));
		}
		else if (rule.isRange()) {
			try {
				// Zero or negative decimal places give INTEGER; any positive count gives DECIMAL.
				int ndecs = rule.getNumberOfDecimalPlaces();
				TraitDataType tdt = ndecs <= 0 ? TraitDataType.INTEGER : TraitDataType.DECIMAL;
				result = Either.right(new Pair<TraitDataType, String>(tdt, validationRule));
			}
			catch (UnsupportedOperationException e) {
				// When the decimal count is unsupported, the rule's type is appended to the
				// message.
				result = Either.left(messageProvider.getMessage(MsgId.ERRMSG_UNSUPPORTED_VALRULE_TYPE) + rule.getValidationRuleType());
			}
		}
		else if (rule.isBoolex()) {
			Pair<TraitDataType, String> pair = null;
			String expr = rule.getExpression();
			// Only the first "and" splits the expression, and it must not sit at position 0, e.g.
			// "x > 1 and x <= 5.5" splits into "x > 1" and "x <= 5.5".
			int andpos = expr.indexOf("and");
			if (andpos > 0) {
				String before = expr.substring(0, andpos).trim();
				String after = expr.substring(andpos + 3).trim();
				Pair<Op, String> lftOpAndValue = getLeftOpAndValue(before);
				Pair<Op, String> rytOpAndValue = getRightOpAndValue(after);
				if (lftOpAndValue != null && rytOpAndValue != null) {
					String prefix = null;
					Op lftOp = lftOpAndValue.first;
					Op rytOp = rytOpAndValue.first;

					// The left operator sets lower exclusivity and the right one sets upper: GT
					// with LT gives BERANGE, GT with LE gives LERANGE, GE with LT gives RERANGE,
					// and GE with LE gives RANGE.
					if (Op.GT == lftOp) {
						// x > lft
						// x < rgt
						if (Op.LT == rytOp) {
							prefix = "BERANGE"; // both exclusive
						}
						else {
							prefix = "LERANGE"; // lower exclusive
						}
					}
					else if (Op.GE == lftOp) {
						// x >= lft
						// x < rgt
						if (Op.LT == rytOp) {
							prefix = "RERANGE"; // right exclusive
						}
						else {
							prefix = "RANGE"; // neither exclusive
						}
					}

					if (prefix != null) {
						// x [ op left ] a and x [ op right ] b
						String lftValue = lftOpAndValue.second;
						String rytValue = rytOpAndValue.second;
						TraitDataType tdt = TraitDataType.INTEGER;
						// Either bound containing a dot makes it DECIMAL, so "x > 1 and x <= 5.5"
						// becomes LERANGE(1..5.5) as DECIMAL.
						if (lftValue.contains(".") || rytValue.contains(".")) {
							tdt = TraitDataType.DECIMAL;
						}
						String newRule = prefix + "(" + lftOpAndValue.second + ".." + rytOpAndValue.second + ")";
						pair = new Pair<TraitDataType, String>(tdt, newRule);
					}
				}
			}
			// Any shape that yields no pair, such as no "and" or a bound written as "5 < x", is
			// reported as unsupported with the rule text appended.
			if (pair == null) {
				result = Either.left(messageProvider.getMessage(MsgId.ERRMSG_UNSUPPORTED_VALRULE) + validationRule);
			}
			else {
				result = Either.right(pair);
			}
		}

		else if (rule instanceof ValidationRule.Calculated) {
			// Calculated rules are detected by class rather than a predicate, and they keep their
			// text as CALC.
			result = Either.right(new Pair<TraitDataType, String>(TraitDataType.CALC, validationRule));
		}
		
		else {
			// other
			result = Either.left(messageProvider.getMessage(MsgId.ERRMSG_UNSUPPORTED_VALRULE) + validationRule);
		}

		return result;
	}

	/**
	 * Declared so the two-character operators are tried before their one-character prefixes: in "x
	 * >= 3", GE matches before GT could take the '>' and leave "= 3" as the value.
	 */
	enum Op {
		LE("<="), GE(">="), LT("<"), GT(">");

		String op;

		Op(String s) {
			op = s;
		}

		/**
		 * Swaps direction but keeps inclusiveness, e.g. GE becomes LE.
		 */
		public Op reverse() {
			switch (this) {
			case GE:
				return LE;
			case GT:
				return LT;
			case LE:
				return GE;
			case LT:
				return GT;
			}
			throw new RuntimeException();
		}

		public boolean isLTorLE() {
			return this == LE || this == LT;
		}

		public boolean isGTorGE() {
			return this == GE || this == GT;
		}
	}

	/**
	 * Scans operators in declaration order and takes the first one found after position 0 whose
	 * left text is exactly "x"; a lower bound needs GT or GE, so LT or LE there gives null. An
	 * operator whose left text is not "x" is skipped.
	 */
	private static Pair<Op, String> getLeftOpAndValue(String s) {
		for (Op op : Op.values()) {
			int pos = s.indexOf(op.op);
			if (pos > 0) {
				String b4 = s.substring(0, pos).trim();
				String af = s.substring(pos + op.op.length()).trim();
				if ("x".equals(b4)) {
					if (op.isGTorGE()) {
						return new Pair<Op, String>(op, af);
					}
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Mirrors getLeftOpAndValue for the upper bound: with "x" on the left, GT or GE gives null,
	 * while LT or LE returns the operator with the trimmed value text.
	 */
	private static Pair<Op, String> getRightOpAndValue(String s) {
		for (Op op : Op.values()) {
			int pos = s.indexOf(op.op);
			if (pos > 0) {
				String b4 = s.substring(0, pos).trim();
				String af = s.substring(pos + op.op.length()).trim();
				if ("x".equals(b4)) {
					if (op.isGTorGE()) {
						return null;
					}
					return new Pair<Op, String>(op, af);
				}
			}
		}
		return null;
	}
}
