package com.evlarix.daldb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

import com.evlarix.util.Pair;

public class ValidationRuleTest {

	private static void assertAccepts(String rule, String... values) throws InvalidRuleException {
		ValidationRule vr = ValidationRule.create(rule);
		for (String v : values) {
			assertTrue(rule + " should accept '" + v + "'", vr.isValid(v));
		}
	}

	private static void assertRefuses(String rule, String... values) throws InvalidRuleException {
		ValidationRule vr = ValidationRule.create(rule);
		for (String v : values) {
			assertFalse(rule + " should refuse '" + v + "'", vr.isValid(v));
		}
	}

	@Test
	public void parseTypeAndExpressionFindsEachKind() {
		String[][] cases = {
				{ "BOOLEX(x > 1)", "BOOLEX", "x > 1" },
				{ "REGEX(^a+$)", "REGEX", "^a+$" },
				{ "CHOICE(a|b|.*)", "CHOICE_OTHER", "a|b|.*" },
				{ "choice( a|b )", "CHOICE", "a|b" },
				{ "CHOICE(a|.*|b)", "CHOICE", "a|.*|b" },
				{ "RANGE(1..10)", "RANGE", "1..10" },
				{ "LERANGE(1..10)", "LERANGE", "1..10" },
				{ "RERANGE(1..10)", "RERANGE", "1..10" },
				{ "BERANGE(1..10)", "BERANGE", "1..10" },
				{ "ELAPSED_DAYS()", "ELAPSED_DAYS", "" },
				{ "DATE(2021-01-01..2021-12-31)", "DATE", "2021-01-01..2021-12-31" },
				{ "TEXT(anything)", "TEXT", "anything" },
				{ "calc  (a + b)", "CALC", "a + b" },
		};
		for (String[] c : cases) {
			Pair<ValidationRuleType,String> p = ValidationRuleType.parseTypeAndExpression(c[0]);
			assertEquals(c[0], ValidationRuleType.valueOf(c[1]), p.first);
			assertEquals(c[0], c[2], p.second);
		}
		assertNull(ValidationRuleType.parseTypeAndExpression("RANGE 1..10"));
		assertNull(ValidationRuleType.parseTypeAndExpression(null));
	}

	@Test
	public void rangesHonourExcludedLimitsAndDecimalPlaces() throws InvalidRuleException {
		assertAccepts("RANGE(1..10)", "1", "10", " 5 ");
		assertRefuses("RANGE(1..10)", "0", "11", "1.5", "five", "", null);
		assertAccepts("RANGE(0.5..2.0)", "0.5", "1.2", "2");
		assertRefuses("RANGE(0.5..2.0)", "1.25", "0.4");
		assertAccepts("LERANGE(1..5)", "2", "5");
		assertRefuses("LERANGE(1..5)", "1");
		assertRefuses("RERANGE(1..5)", "5");
		assertAccepts("BERANGE(1..5)", "2", "4");
		assertRefuses("BERANGE(1..5)", "1", "5");

		assertArrayEquals(new double[] { 2, 5 }, ValidationRule.create("LERANGE(1..5)").getInclusiveRangeLimits(), 1e-9);
		assertArrayEquals(new double[] { 0.5, 1.9 }, ValidationRule.create("RERANGE(0.5..2.0)").getInclusiveRangeLimits(), 1e-9);
		assertEquals(1, ValidationRule.create("RANGE(0.5..2.0)").getNumberOfDecimalPlaces());
	}

	@Test
	public void elapsedDaysAndDatesAcceptOnlyTheirValues() throws InvalidRuleException {
		assertAccepts("ELAPSED_DAYS(0..30)", "0", "30", "2.5");
		assertRefuses("ELAPSED_DAYS(0..30)", "31", "-1", "2021-03-04");
		assertAccepts("ELAPSED_DAYS()", "0", "400");
		assertAccepts("CHOICE(elapsed_days)", "12");
		assertRefuses("CHOICE(elapsed_days)", "elapsed_days");

		assertAccepts("DATE()", "2021-03-04", "2020-02-29");
		assertRefuses("DATE()", "2021-02-30", "2021-03-04x", "04/03/2021", "");
		assertAccepts("DATE(2021-01-01..2021-12-31)", "2021-01-01", "2021-12-31");
		assertRefuses("DATE(2021-01-01..2021-12-31)", "2020-12-31", "2022-01-01");
		assertAccepts("CHOICE(date)", "2021-03-04");
		assertRefuses("CHOICE(date)", "date");
	}

	@Test
	public void choicesRegexBoolexCalcAndText() throws InvalidRuleException {
		assertAccepts("CHOICE(a| b |c)", "b", " c");
		assertRefuses("CHOICE(a| b |c)", "B", "d", "a|b");
		assertEquals(Arrays.asList("a", "b", "c"), ValidationRule.create("CHOICE(a| b |c)").getChoices());

		ValidationRule other = ValidationRule.create("CHOICE(a|b|Other|.*)");
		assertTrue(other.isChoiceOther());
		assertFalse(other.isChoice());
		assertEquals(Arrays.asList("a", "b", "Other"), other.getChoices());
		assertEquals("Other", other.getNameUsedForOther());
		assertTrue(other.isValid("anything at all"));
		assertFalse(other.isValid(" "));

		assertAccepts("REGEX([A-Z]\\d+)", "A12");
		assertRefuses("REGEX([A-Z]\\d+)", "a12", "A12x", "xA12");

		assertAccepts("BOOLEX(x > 1 and x <= 5)", "1.5", "5");
		assertRefuses("BOOLEX(x > 1 and x <= 5)", "1", "6", "abc");
		assertAccepts("BOOLEX(x < 0 OR x > 10)", "-1", "11");
		assertRefuses("BOOLEX(x < 0 OR x > 10)", "5");

		assertAccepts("CALC(height * 2 + weight)", "3.5");
		assertRefuses("CALC(height * 2 + weight)", "tall");
		assertAccepts("TEXT()", "", "anything");
	}

	@Test
	public void malformedRulesThrowInvalidRuleException() {
		String[] bad = { "", "FOO(1)", "RANGE(5..1)", "RANGE(a..b)", "RANGE(5)", "DATE(2021-01-01)", "DATE(2021-12-31..2021-01-01)",
				"REGEX([)", "BOOLEX(x >)", "CALC(a +)", null };
		for (String rule : bad) {
			try {
				ValidationRule.create(rule);
				fail("No InvalidRuleException for " + rule);
			}
			catch (InvalidRuleException expected) {
			}
		}
	}
}
