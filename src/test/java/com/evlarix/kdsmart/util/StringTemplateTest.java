/*
 * Tests StringTemplate's plain and SQL builders, its report of tokens left without values, and its
 * closure form, which walks a template as pairs of literal prefix and token name.
 */
package com.evlarix.kdsmart.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections15.Closure;
import org.junit.Test;

import com.evlarix.util.Pair;

public class StringTemplateTest {

	@Test
	public void replacesBothTokenFormsAndLeavesOtherDollarsAlone() {
		String s = StringTemplate.buildString("${name} costs $price, not $Total or $1")
				.replace("name", "O'Neil").replace("price", 5).build();
		// The expected text shows $Total and $1 passed through unchanged while $name and
		// ${name}-style tokens are replaced.
		assertEquals("O'Neil costs 5, not $Total or $1", s);
		// "$a" and "${a}" count as one token, so three references give two tokens.
		assertEquals(2, new StringTemplate("$a ${a} $b").getTokens().size());
	}

	@Test
	public void sqlBuilderDoublesSingleQuotesOfStringValuesOnly() {
		String sql = StringTemplate.buildSql("SELECT * FROM T WHERE name='${name}' AND n=${n}")
				.replace("name", "O'Neil")
				.replace(Collections.singletonMap("n", (Object) 3))
				.build();
		// Only the String value has its single quote doubled; the Integer 3 from the map goes in
		// as-is.
		assertEquals("SELECT * FROM T WHERE name='O''Neil' AND n=3", sql);
	}

	@Test
	public void missingValuesAreReportedTogether() {
		try {
			// Only c gets a value; the message lists a and b sorted, though b comes first in the
			// template.
			new StringTemplate("$b $a $c").replaceToken("c", "x");
			fail("missing values accepted");
		}
		catch (RuntimeException e) {
			assertEquals("Missing value(s) for 'a','b'", e.getMessage());
		}
	}

	@Test
	public void closureFormGetsEachPrefixAndToken() throws TokenWriteException {
		final List<String> calls = new ArrayList<>();
		new StringTemplate("a $x b ${y}!").replaceTokens(new Closure<Pair<String,String>>() {
			@Override
			public void execute(Pair<String, String> p) {
				calls.add(p.first + "|" + p.second);
			}
		});
		// Each call pairs the text before a token with its name; the trailing "!" comes last with
		// a null token.
		assertEquals("[a |x,  b |y, !|null]", calls.toString());
	}
}
