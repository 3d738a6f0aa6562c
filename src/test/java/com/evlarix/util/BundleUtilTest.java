/*
 * Checks BundleUtil.getTrialBySearchSelection for every TrialGroupEnum value on a demo database
 * plus two added trials and two bundles. groups turns each returned map into one string, so a
 * single assertion covers the group order, the group names and the members of each group. It also
 * wraps TRIAL_TYPE's getGroupName in a DefaultEntityGrouper.
 */
package com.evlarix.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evlarix.kdsmart.db.KDSmartDatabase;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.kdxs.Kds2xServerMain;

public class BundleUtilTest {

	static {
		System.setProperty("com.j256.ormlite.logger.level", "ERROR");
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Group names in the map's order, each with its trials' names sorted. */
	private static String groups(Map<String, List<Trial>> map) {
		StringBuilder sb = new StringBuilder();
		// Walks the map in its own order, so the expected strings also fix the order the groups
		// come back in; names inside a group are sorted so trial order does not matter.
		for (Map.Entry<String, List<Trial>> e : map.entrySet()) {
			List<String> names = new ArrayList<>();
			for (Trial t : e.getValue()) {
				names.add(t.getTrialName());
			}
			Collections.sort(names);
			sb.append(e.getKey()).append(names).append(';');
		}
		return sb.toString();
	}

	@Test
	public void trialsAreGroupedByBundleAndByEachTrialField() throws Exception {
		KDSmartDatabase db = Kds2xServerMain.openDatabase(tmp.newFile("groups.db"), "SN1",
				new Kds2xServerMain.ConsoleLogProvider());
		try {
			// The expected strings show the demo data adds "Demo XY Trial" and "Demo Block Trial",
			// both of type Demo and planted in 2020.
			db.populateWithDemoDataWithoutClearingDatabase(false);
			Trial xy = db.findTrialByName("Demo XY Trial");
			Trial yield = new Trial();
			yield.setTrialName("Yield 19");
			yield.setTrialType("Yield");
			yield.setKddartUrl("http://kddart/1");
			// GregorianCalendar months are zero-based, so 5 is June; only the year 2019 is used by
			// the grouping.
			yield.setTrialPlantingDate(new GregorianCalendar(2019, 5, 1).getTime());
			db.saveTrial(yield, null, false);
			Trial bare = new Trial();
			bare.setTrialName("Bare");
			db.saveTrial(bare, null, false);
			// XY and Yield go into Zeta and Bare into Alpha; Demo Block Trial is in no bundle, so
			// in the bundle row it appears only under All.
			db.addTrialBundle("Zeta", Arrays.asList(xy, yield));
			db.addTrialBundle("Alpha", Arrays.asList(bare));

			// Every row starts with the All group holding all four trials, named by the third
			// argument passed below.
			String all = "All[Bare, Demo Block Trial, Demo XY Trial, Yield 19];";
			// Rows are indexed by ordinal, so they must follow the enum's order: type, KDDart URL,
			// organism, bundle, planting year.
			String[] expected = {
				all + "No Trial Type[Bare];Demo[Demo Block Trial, Demo XY Trial];Yield[Yield 19];",
				all + "No KDDart URL[Bare, Demo Block Trial, Demo XY Trial];http://kddart/1[Yield 19];",
				all + "Generic[Bare, Demo Block Trial, Demo XY Trial, Yield 19];",
				all + "Alpha[Bare];Zeta[Demo XY Trial, Yield 19];",
				all + "No Planting Year[Bare];2019[Yield 19];2020[Demo Block Trial, Demo XY Trial];",
			};
			for (TrialGroupEnum tge : TrialGroupEnum.values()) {
				assertEquals(tge.name(), expected[tge.ordinal()],
						groups(BundleUtil.getTrialBySearchSelection(db, tge, "All")));
			}

			// The enum's classifier as an EntityGrouper
			EntityGrouper<Trial> grouper = new DefaultEntityGrouper<>("Type", "No Trial Type",
					TrialGroupEnum.TRIAL_TYPE::getGroupName);
			// Bare has no type and falls back to the given missing value name; yield gives its
			// type "Yield".
			assertEquals("No Trial Type Yield", grouper.getGroupNameFor(bare) + " " + grouper.getGroupNameFor(yield));
		}
		finally {
			db.shutdown();
		}
	}
}
