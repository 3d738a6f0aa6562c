/*
 * Checks a few enums and a timer: every Origin matches its corner by name and edges, each lies on
 * exactly one vertical and one horizontal edge, SpreadSheetViewZoom.next wraps around, and
 * DurationTimer.report logs one line per recorded tag.
 */
package com.evlarix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.evlarix.kdsimple.SpreadSheetViewZoom;
import com.evlarix.kdsmart.util.DurationTimer;

public class UtilRulesTest {

	@Test
	public void originsAndCornersAgreeOnTheirEdges() {
		for (Origin o : Origin.values()) {
			assertEquals(o.name(), o.corner.name());
			assertEquals(o.isLeftEdge(), o.corner.isLeftEdge());
			assertEquals(o.isBottomEdge(), o.corner.isBottomEdge());
			// Inequality means exactly one of left and right is true, and the next line does the
			// same for top and bottom.
			assertTrue(o.isLeftEdge() != o.isRightEdge());
			assertTrue(o.isTopEdge() != o.isBottomEdge());
		}
		assertTrue(Origin.LOWER_RIGHT.isRightEdge() && Origin.LOWER_RIGHT.isBottomEdge());
		assertTrue(Corner.UPPER_LEFT.isLeftEdge() && Corner.UPPER_LEFT.isTopEdge());
	}

	@Test
	public void zoomCyclesThroughEachSize() {
		assertEquals(SpreadSheetViewZoom.MEDIUM, SpreadSheetViewZoom.NORMAL.next());
		assertEquals(SpreadSheetViewZoom.LARGE, SpreadSheetViewZoom.MEDIUM.next());
		// LARGE wraps back to NORMAL.
		assertEquals(SpreadSheetViewZoom.NORMAL, SpreadSheetViewZoom.LARGE.next());
	}

	@Test
	public void durationTimerReportsEachTagInOrder() throws Exception {
		final StringBuilder log = new StringBuilder();
		// A dynamic proxy implements every LogProvider method by appending its second argument, so
		// the test reads the lines report passes as args[1].
		LogProvider logProvider = (LogProvider) java.lang.reflect.Proxy.newProxyInstance(
				LogProvider.class.getClassLoader(), new Class<?>[] { LogProvider.class },
				(proxy, method, args) -> {
					log.append(args[1]).append('\n');
					return null;
				});
		DurationTimer timer = new DurationTimer();
		// The first record returns 0.
		assertEquals(0, timer.record("first"));
		timer.record("second");
		timer.report("T", true, logProvider);
		String[] lines = log.toString().split("\n");
		assertEquals(2, lines.length);
		// The tag is padded with spaces, then a colon, a tab and seconds with three decimals, e.g.
		// "first   :\t0.002 secs".
		assertTrue(lines[0], lines[0].matches("first +:\t\\d+\\.\\d{3} secs"));
		assertTrue(lines[1].startsWith("second"));
	}
}
