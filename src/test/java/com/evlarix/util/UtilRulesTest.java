package com.evlarix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.collections15.Transformer;
import org.junit.Test;

import com.evlarix.kdsimple.SpreadSheetViewZoom;
import com.evlarix.kdsmart.util.DurationTimer;

public class UtilRulesTest {

	@Test
	public void eitherIsRightUnlessItHasALeft() {
		Either<String,Integer> right = Either.right(null);
		assertTrue(right.isRight());
		assertFalse(right.isLeft());
		assertNull(right.left());

		Either<String,Integer> left = Either.left("bad");
		assertTrue(left.isLeft());
		assertFalse(left.isRight());
		assertNull(left.right());
		assertEquals("Left:bad", left.toString());
	}

	@Test
	public void checkTreatsNullAsEmptyAndDoesNotTrim() {
		assertTrue(Check.isEmpty((String) null));
		assertTrue(Check.isEmpty(""));
		assertFalse(Check.isEmpty(" "));
		assertTrue(Check.isEmpty((List<?>) null));
		assertTrue(Check.isEmpty(Collections.emptySet()));
		assertFalse(Check.isEmpty(Arrays.asList(1)));
	}

	@Test
	public void safeComparesPlaceNullsLastOrFirst() {
		List<String> names = Arrays.asList("b", null, "a");
		names.sort(ObjectUtil::safeCompare);
		assertEquals(Arrays.asList("a", "b", null), names);
		names.sort(ObjectUtil::safeCompareNullFirst);
		assertEquals(Arrays.asList(null, "a", "b"), names);
		assertEquals(0, ObjectUtil.safeCompare((String) null, null));
	}

	@Test
	public void xyPositionsAreEqualByValue() {
		assertEquals(1, new HashSet<>(Arrays.asList(new XYPos(2, 3), new XYPos(2, 3))).size());
		assertFalse(new XYPos(2, 3).equals(new XYPos(3, 2)));
		assertEquals("2,3", new XYPos(2, 3).toString());
	}

	@Test
	public void originsAndCornersAgreeOnTheirEdges() {
		for (Origin o : Origin.values()) {
			assertEquals(o.name(), o.corner.name());
			assertEquals(o.isLeftEdge(), o.corner.isLeftEdge());
			assertEquals(o.isBottomEdge(), o.corner.isBottomEdge());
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
		assertEquals(SpreadSheetViewZoom.NORMAL, SpreadSheetViewZoom.LARGE.next());
	}

	@Test
	public void entityGrouperPassesTheClassifierResultOn() {
		DefaultEntityGrouper<String> grouper = new DefaultEntityGrouper<>("By initial", "none",
				new Transformer<String,String>() {
					@Override
					public String transform(String s) {
						return s.isEmpty() ? null : s.substring(0, 1);
					}
				});
		assertEquals("b", grouper.getGroupNameFor("barley"));
		assertNull(grouper.getGroupNameFor(""));
		assertEquals("none", grouper.getDefaultGroupName());
	}

	@Test
	public void durationTimerReportsEachTagInOrder() throws Exception {
		final StringBuilder log = new StringBuilder();
		LogProvider logProvider = (LogProvider) java.lang.reflect.Proxy.newProxyInstance(
				LogProvider.class.getClassLoader(), new Class<?>[] { LogProvider.class },
				(proxy, method, args) -> {
					log.append(args[1]).append('\n');
					return null;
				});
		DurationTimer timer = new DurationTimer();
		assertEquals(0, timer.record("first"));
		timer.record("second");
		timer.report("T", true, logProvider);
		String[] lines = log.toString().split("\n");
		assertEquals(2, lines.length);
		assertTrue(lines[0], lines[0].matches("first +:\t\\d+\\.\\d{3} secs"));
		assertTrue(lines[1].startsWith("second"));
	}
}
