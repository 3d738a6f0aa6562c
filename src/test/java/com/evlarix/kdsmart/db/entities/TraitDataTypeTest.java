/*
 * Checks how a validation rule is turned into a TraitDataType plus a corrected rule, and which
 * rules are refused with a message. It also covers case-insensitive lookup of the type by name,
 * which trait names and types may appear in CALC, and how a heading is split into trait name,
 * instance and specimen. computeTraitDataTypeFromValidationRule returns an Either: Right holds the
 * type and corrected rule, Left holds the error text.
 */
package com.evlarix.kdsmart.db.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.evlarix.util.Either;
import com.evlarix.util.Pair;

public class TraitDataTypeTest {

	/**
	 * The corrected rule is the second element and may be null when the type needs no rule.
	 */
	private static void assertType(String rule, TraitDataType type, String correctedRule) {
		Either<String,Pair<TraitDataType,String>> e = TraitDataType.computeTraitDataTypeFromValidationRule(rule);
		assertTrue(rule + " gave " + e, e.isRight());
		assertEquals(rule, type, e.right().first);
		assertEquals(rule, correctedRule, e.right().second);
	}

	private static void assertError(String rule, String message) {
		Either<String,Pair<TraitDataType,String>> e = TraitDataType.computeTraitDataTypeFromValidationRule(rule);
		assertTrue(rule + " gave " + e, e.isLeft());
		assertEquals(rule, message, e.left());
	}

	@Test
	public void dataTypeAndCorrectedRuleForEachKindOfRule() {
		// TEXT and DATE keep no rule, and "CHOICE(Date)" is read as the DATE type.
		assertType("", TraitDataType.TEXT, null);
		assertType("TEXT(notes)", TraitDataType.TEXT, null);
		assertType("DATE()", TraitDataType.DATE, null);
		assertType("CHOICE(Date)", TraitDataType.DATE, null);
		assertType("ELAPSED_DAYS(0..30)", TraitDataType.ELAPSED_DAYS, "ELAPSED_DAYS(0..30)");
		// An empty ELAPSED_DAYS rule is rewritten as the CHOICE form.
		assertType("ELAPSED_DAYS()", TraitDataType.ELAPSED_DAYS, "CHOICE(elapsed_days)");
		assertType("CHOICE(elapsed_days)", TraitDataType.ELAPSED_DAYS, "CHOICE(elapsed_days)");
		// Spaces around the rule are trimmed from the corrected rule.
		assertType(" CHOICE(a|b) ", TraitDataType.CATEGORICAL, "CHOICE(a|b)");
		assertType("CHOICE(a|b|.*)", TraitDataType.CATEGORICAL, "CHOICE(a|b|.*)");
		assertType("RANGE(1..10)", TraitDataType.INTEGER, "RANGE(1..10)");
		assertType("LERANGE(0.5..2.5)", TraitDataType.DECIMAL, "LERANGE(0.5..2.5)");
		assertType("CALC(height * 2)", TraitDataType.CALC, "CALC(height * 2)");
		// BOOLEX conditions on both sides become ranges
		assertType("BOOLEX(x > 1 and x <= 5)", TraitDataType.INTEGER, "LERANGE(1..5)");
		assertType("BOOLEX(x >= 0.5 and x < 2)", TraitDataType.DECIMAL, "RERANGE(0.5..2)");
		assertType("BOOLEX(x > 1 and x < 5)", TraitDataType.INTEGER, "BERANGE(1..5)");
		assertType("BOOLEX(x >= 1 and x <= 5)", TraitDataType.INTEGER, "RANGE(1..5)");
		// Bare forms are wrapped
		assertType("a|b|c", TraitDataType.CATEGORICAL, "CHOICE(a|b|c)");
		// Text without a TYPE( prefix is wrapped as a choice or a range, chosen by its form.
		assertType("1..10", TraitDataType.INTEGER, "RANGE(1..10)");
	}

	@Test
	public void rulesThatGiveNoDataTypeReportTheError() {
		// A choice needs at least two options. "|.*" has none before the other marker, and "a||.*"
		// has an empty entry before it.
		assertError("CHOICE(a)", "ERRMSG_MUST_HAVE_AT_LEAST_2");
		assertError("CHOICE()", "ERRMSG_CHOICE_WITH_NO_CHOICES");
		assertError("CHOICE(|.*)", "ERRMSG_CHOICE_WITH_NO_CHOICES");
		assertError("CHOICE(a||.*)", "ERRMSG_CHOICE_OTHER_WITH_NO_OTHER_NAME");
		// For unsupported rules the rule text is appended directly after the message key.
		assertError("REGEX(a+)", "ERRMSG_UNSUPPORTED_VALRULEREGEX(a+)");
		// BOOLEX is only accepted with the lower bound first and both bounds given.
		assertError("BOOLEX(x < 5 and x > 1)", "ERRMSG_UNSUPPORTED_VALRULEBOOLEX(x < 5 and x > 1)");
		assertError("BOOLEX(x > 1)", "ERRMSG_UNSUPPORTED_VALRULEBOOLEX(x > 1)");
		// A rule with a TYPE( prefix keeps its own parse error; other text that cannot be wrapped
		// reports the unknown rule
		assertError("RANGE(5..1)", "Range minimum is above its maximum: '5..1'");
		assertError("nonsense", "Unknown validation rule: 'nonsense'");
		// The same reversed range without its prefix fails to wrap, so it is reported as an
		// unknown rule.
		assertError("5..1", "Unknown validation rule: '5..1'");
	}

	@Test
	public void lookupMatchesConstantNamesIgnoringCase() {
		// Names match ignoring case, and null falls back to TEXT.
		assertEquals(TraitDataType.INTEGER, TraitDataType.lookup("integer"));
		assertEquals(TraitDataType.ELAPSED_DAYS, TraitDataType.lookup("Elapsed_Days"));
		assertEquals(TraitDataType.TEXT, TraitDataType.lookup(null));
		try {
			TraitDataType.lookup("INT");
			fail("shortName is not a constant name");
		}
		catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void onlyLoneIdentifiersAndNumericTraitsAreValidInCalc() {
		// Lone identifiers pass, and so do blank and null names; an expression or a name made only
		// of digits does not.
		assertTrue(TraitDataType.isTraitNameValidInCALC("Height"));
		assertTrue(TraitDataType.isTraitNameValidInCALC("plant_height2"));
		assertTrue(TraitDataType.isTraitNameValidInCALC(" "));
		assertTrue(TraitDataType.isTraitNameValidInCALC(null));
		assertFalse(TraitDataType.isTraitNameValidInCALC("a + b"));
		assertFalse(TraitDataType.isTraitNameValidInCALC("12"));

		Trait trait = new Trait();
		trait.setTraitName("Height");
		trait.setTraitDataType(TraitDataType.DECIMAL);
		// Only numeric types pass; CALC and TEXT do not, and a valid type still fails with a name
		// that is not an identifier.
		assertTrue(TraitDataType.isTraitValidInCALC(trait));
		trait.setTraitDataType(TraitDataType.CALC);
		assertFalse(TraitDataType.isTraitValidInCALC(trait));
		trait.setTraitDataType(TraitDataType.TEXT);
		assertFalse(TraitDataType.isTraitValidInCALC(trait));
		trait.setTraitDataType(TraitDataType.INTEGER);
		trait.setTraitName("a-b");
		assertFalse(TraitDataType.isTraitValidInCALC(trait));
	}

	@Test
	public void parseNameAndInstanceNumberWithTrailingColonStyle() {
		TraitNameAndInstanceParser parser = new TraitNameAndInstanceParser(TraitNameStyle.TRAILING_COLON);
		// ":n" sets the instance number, which defaults to 1, and spaces before the colon are
		// trimmed. "#n" sets the specimen number, "#*" gives -1, and "#0" is not read as a
		// specimen suffix, so it stays in the name.
		Object[][] cases = {
				// heading, trait name, instance number, instance name, specimen number
				{ "Height", "Height", 1, "Height:1", 0 },
				{ "Height:2", "Height", 2, "Height:2", 0 },
				{ "Plant height :12", "Plant height", 12, "Plant height:12", 0 },
				{ "Height#3", "Height", 1, "Height:1", 3 },
				{ "Height:2#3", "Height", 2, "Height:2", 3 },
				{ "Height#*", "Height", 1, "Height:1", -1 },
				{ "Height#0", "Height#0", 1, "Height#0:1", 0 },
		};
		for (Object[] c : cases) {
			ParsedTraitName p = parser.parseNameAndInstanceNumber((String) c[0]);
			assertEquals(c[0] + " name", c[1], p.traitName);
			assertEquals(c[0] + " instance", c[2], p.instanceNumber);
			assertEquals(c[0] + " instance name", c[3], p.instanceName);
			assertEquals(c[0] + " specimen", c[4], p.specimenNumber);
		}
	}
}
