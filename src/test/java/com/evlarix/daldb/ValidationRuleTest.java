/*
 * Checks how validation rule text is read: how each rule splits into a type and an expression, the
 * inclusive limits and decimal places of ranges, the trimmed choices of CHOICE rules with an other
 * entry, and the rejection of bad rules. Only the static entry points parseTypeAndExpression and
 * create are called, so no setup is needed.
 */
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

	@Test
	public void parseTypeAndExpressionFindsEachKind() {
		// Each row holds the rule text, the expected type name and the expected expression. Type
		// names match in any case and may have spaces before the bracket. A CHOICE ending in .*
		// becomes CHOICE_OTHER, but .* in the middle leaves it CHOICE.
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
		// Text without brackets, and null, give null here rather than an exception.
		assertNull(ValidationRuleType.parseTypeAndExpression("RANGE 1..10"));
		assertNull(ValidationRuleType.parseTypeAndExpression(null));
	}

	@Test
	public void rangesHonourExcludedLimitsAndDecimalPlaces() throws InvalidRuleException {
		// LERANGE drops the lower limit, so 1..5 becomes 2..5. RERANGE drops the upper limit by
		// one step at the rule's precision, so 2.0 becomes 1.9.
		assertArrayEquals(new double[] { 2, 5 }, ValidationRule.create("LERANGE(1..5)").getInclusiveRangeLimits(), 1e-9);
		assertArrayEquals(new double[] { 0.5, 1.9 }, ValidationRule.create("RERANGE(0.5..2.0)").getInclusiveRangeLimits(), 1e-9);
		assertEquals(1, ValidationRule.create("RANGE(0.5..2.0)").getNumberOfDecimalPlaces());
	}

	@Test
	public void choicesAreTrimmedAndOtherIsNamed() throws InvalidRuleException {
		assertEquals(Arrays.asList("a", "b", "c"), ValidationRule.create("CHOICE(a| b |c)").getChoices());

		// The trailing .* is left out of the choices, and the entry just before it becomes the
		// name used for other.
		ValidationRule other = ValidationRule.create("CHOICE(a|b|Other|.*)");
		assertTrue(other.isChoiceOther());
		assertFalse(other.isChoice());
		assertEquals(Arrays.asList("a", "b", "Other"), other.getChoices());
		assertEquals("Other", other.getNameUsedForOther());
	}

	@Test
	public void malformedRulesThrowInvalidRuleException() {
		// Covers empty text, an unknown type, reversed or non-numeric limits, a single limit, a
		// single or reversed date, and unparsable regex, boolean and calc expressions. Null is
		// refused here too.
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
