/*
 * Checks that the text forms of the layout and plot-identifier entities convert to text and back
 * through their ORMLite persisters. It also covers how each persister handles blank or unreadable
 * text, and the JSON form of a bundle layout. For TrialLayout, a FieldType built on a SQLite
 * connection is used to show that bad text raises an SQLException naming the column.
 */
package com.evlarix.kdsmart.db.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evlarix.kdsmart.db.util.OrientationResourceProvider;
import com.evlarix.kdsmart.db.util.OriginResourceProvider;
import com.evlarix.kdsmart.db.util.PlotIdentSummaryDataPersister;
import com.evlarix.kdsmart.db.util.TraversalResourceProvider;
import com.evlarix.kdsmart.db.util.TrialBundleLayoutPersister;
import com.evlarix.kdsmart.db.util.TrialLayoutDataPersister;
import com.evlarix.kdsmart.scoring.IntRange;
import com.evlarix.util.Orientation;
import com.evlarix.util.Origin;
import com.evlarix.util.Traversal;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.jdbc.JdbcConnectionSource;

public class EntitySerialisationTest {

	static {
		// Quietens ORMLite logging before any of its classes are used.
		System.setProperty("com.j256.ormlite.logger.level", "ERROR");
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Built by adding both ends, with the larger one first.
	 */
	private static IntRange range(int min, int max) {
		IntRange r = new IntRange();
		r.add(max);
		r.add(min);
		return r;
	}

	@Test
	public void trialBundleLayoutRoundTripsThroughItsPersister() {
		TrialBundleLayoutPersister p = TrialBundleLayoutPersister.getSingleton();
		TrialBundleLayout layout = TrialBundleLayout.create(Origin.UPPER_RIGHT, Traversal.TWO_WAY, Origin.LOWER_LEFT,
				PlotIdentSummary.createForXY(null, range(3, 12), range(1, 5)), new int[] { 4, 7, 5 });
		String text = (String) p.javaToSqlArg(null, layout);
		assertEquals("UPPER_RIGHT/HORIZONTAL/TWO_WAY/10/[4, 7, 5]", text);
		assertEquals(layout, p.sqlArgToJava(null, text, 0));

		TrialBundleLayout vertical = TrialBundleLayout.create(
				PlotIdentSummary.createForXY(null, null, range(1, 8)), new int[] { 2 });
		assertEquals(Orientation.VERTICAL, vertical.getOrientation());
		assertEquals(8, vertical.getRunLength());
		assertEquals(vertical, p.sqlArgToJava(null, p.javaToSqlArg(null, vertical), 0));

		// Parts that cannot be read keep their defaults
		Object partial = p.sqlArgToJava(null, "NOWHERE/HORIZONTAL/TWO_WAY/x/[1, a]", 0);
		// Writing it back shows the defaults: origin LOWER_LEFT, run length 0 and 20 zero ids.
		assertEquals("LOWER_LEFT/HORIZONTAL/TWO_WAY/0/" + Arrays.toString(new int[20]), p.javaToSqlArg(null, partial));
		// Empty text gives the default layout.
		assertEquals(new TrialBundleLayout(), p.sqlArgToJava(null, "", 0));

		// The JSON form keeps the trial id order as well
		Object names = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { OriginResourceProvider.class,
				OrientationResourceProvider.class, TraversalResourceProvider.class }, (proxy, method, args) -> String.valueOf(args[0]));
		String json = TrialBundleLayout.dalSerialise(layout, (OriginResourceProvider) names,
				(OrientationResourceProvider) names, (TraversalResourceProvider) names, null);
		assertEquals(layout, TrialBundleLayout.dalDeserialise(json));
	}

	@Test
	public void trialLayoutRoundTripsThroughItsPersisterAndRefusesBadText() throws Exception {
		TrialLayoutDataPersister p = TrialLayoutDataPersister.getSingleton();
		// A default TrialLayout has six parts, ending with the block origin.
		assertEquals("LOWER_LEFT/VERTICAL/ONE_WAY/0/1/LOWER_LEFT", p.javaToSqlArg(null, new TrialLayout()));
		String text = "UPPER_RIGHT/HORIZONTAL/TWO_WAY/12/5/UPPER_LEFT";
		TrialLayout layout = (TrialLayout) p.sqlArgToJava(null, text, 0);
		assertEquals(Origin.UPPER_LEFT, layout.getPlotBlockOrigin());
		assertEquals(text, p.javaToSqlArg(null, layout));
		// Blank text gives the default layout when no field is given.
		assertEquals(new TrialLayout(), p.sqlArgToJava(null, " ", 0));

		File db = tmp.newFile("layout.db");
		// FieldType needs a real connection source, so a temporary SQLite file is opened and
		// closed in the finally block.
		JdbcConnectionSource cs = new JdbcConnectionSource("jdbc:sqlite:" + db.getPath());
		try {
			FieldType field = FieldType.createFieldType(cs, "Trial", Trial.class.getDeclaredField("trialLayout"), Trial.class);
			// The three texts are refused for having only five parts, an unknown origin, and a
			// negative run length.
			for (String bad : new String[] { "UPPER_RIGHT/HORIZONTAL/TWO_WAY/12/5", "UP/HORIZONTAL/TWO_WAY/12/5/UPPER_LEFT",
					"UPPER_RIGHT/HORIZONTAL/TWO_WAY/-1/5/UPPER_LEFT" }) {
				try {
					p.sqlArgToJava(field, bad, 0);
					fail("No SQLException for " + bad);
				}
				catch (SQLException expected) {
					assertTrue(expected.getMessage(), expected.getMessage().contains(field.getColumnName()));
				}
			}
		}
		finally {
			cs.close();
		}
	}

	@Test
	public void plotIdentSummaryRoundTripsThroughItsPersister() {
		PlotIdentSummaryDataPersister p = PlotIdentSummaryDataPersister.getSingleton();
		// Each text survives a round trip unchanged, including "BR" with no range and the empty
		// text.
		for (String text : new String[] { "P1..100,X1..10,Y3..7", "X2..9", "P1..20,BR1..4", "BR", "" }) {
			assertEquals(text, p.javaToSqlArg(null, p.sqlArgToJava(null, text, 0)));
		}
		PlotIdentSummary back = (PlotIdentSummary) p.sqlArgToJava(null, "P1..100,X1..10,Y3..7", 0);
		// P, X and Y ranges are set, but without BR the summary is not used for blocks.
		assertTrue(back.hasPlot() && back.hasXandY() && ! back.getIsUsedForBlocks());
		assertEquals(7, back.yRowRange.getMaximum());
		assertTrue(((PlotIdentSummary) p.sqlArgToJava(null, "BR", 0)).getIsUsedForBlocks());

		// The plain "B" of older block summaries and unreadable ranges are skipped
		back = (PlotIdentSummary) p.sqlArgToJava(null, "P1..20,B1..4,Xa..b", 0);
		// Only the plot range survives; "B1..4" and "Xa..b" are dropped.
		assertEquals("P1..20", PlotIdentSummary.serialise(back));
	}
}
