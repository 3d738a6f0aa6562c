/*
 * Unit tests, with trials built in memory, for TrialGroupEnum's per-trial group names and its
 * lookup, and for NameProviderUtil.substituteNames, which fills positional format arguments with a
 * trial's own names or with defaults.
 */
package com.evlarix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.scoring.OrganismType;

public class TrialNamingTest {

	@Test
	public void groupNamesComeFromTheTrialOrFallBackToTheMissingValueName() {
		Trial t = new Trial();
		t.setTrialType("Yield");
		t.setKddartUrl("http://127.0.0.1/kddart");
		t.setOrganismType(OrganismType.GENERIC);
		t.setTrialPlantingDate(new GregorianCalendar(2019, Calendar.DECEMBER, 31, 12, 0).getTime());
		assertEquals("Yield", TrialGroupEnum.TRIAL_TYPE.getGroupName(t));
		assertEquals("http://127.0.0.1/kddart", TrialGroupEnum.TRIAL_KDDART_URL.getGroupName(t));
		assertEquals("Generic", TrialGroupEnum.TRIAL_ORGANISM_TYPE.getGroupName(t));
		// Only the year of the planting date comes back.
		assertEquals("2019", TrialGroupEnum.TRIAL_PLANTING_DATE.getGroupName(t));
		// With no bundle the bundle group name is the empty string, not a fallback label.
		assertEquals("", TrialGroupEnum.TRIAL_BUNDLE.getGroupName(t));

		Trial empty = new Trial();
		// An empty trial type falls back the same way as a null one.
		empty.setTrialType("");
		empty.setKddartUrl(null);
		empty.setOrganismType(null);
		assertEquals("No Trial Type", TrialGroupEnum.TRIAL_TYPE.getGroupName(empty));
		assertEquals("No KDDart URL", TrialGroupEnum.TRIAL_KDDART_URL.getGroupName(empty));
		assertEquals("No Organism", TrialGroupEnum.TRIAL_ORGANISM_TYPE.getGroupName(empty));
		assertEquals("No Planting Year", TrialGroupEnum.TRIAL_PLANTING_DATE.getGroupName(empty));
		// The second argument replaces the default missing value name.
		assertEquals("(none)", TrialGroupEnum.TRIAL_TYPE.getGroupName(empty, "(none)"));

		// "trial planting YEAR" finds TRIAL_PLANTING_DATE while the constant name "TRIAL_TYPE"
		// gives null, so lookup does not match enum names.
		assertEquals(TrialGroupEnum.TRIAL_PLANTING_DATE, TrialGroupEnum.lookup("trial planting YEAR"));
		assertNull(TrialGroupEnum.lookup("TRIAL_TYPE"));
	}

	@Test
	public void substituteNamesPrefersTheTrialsNamesExceptForSubplot() {
		// Defaults in format order: %1 plot, %2 subplot, %3 column (null), %4 row.
		NameProviderUtil names = new NameProviderUtil("Plot", "Subplot", null, "Row");
		String format = "%1$s|%2$s|%3$s|%4$s";
		// With no trial the null column default prints as an empty string.
		assertEquals("Plot|Subplot||Row", names.substituteNames(null, format));

		Trial t = new Trial();
		t.setNameForPlot("Parcel");
		t.setNameForColumn("Range");
		t.setNameForRow("Bed");
		// The trial's plot, column and row names win, but position 2 keeps the default "Subplot".
		assertEquals("Parcel|Subplot|Range|Bed", names.substituteNames(t, format));
		assertEquals("Range x Bed", names.substituteNames(t, "%3$s x %4$s"));

		t.setNameForPlot("");
		t.setNameForColumn("");
		t.setNameForRow("");
		// Empty trial names fall back to the defaults, and the null column default again prints
		// empty.
		assertEquals("Plot|Subplot||Row", names.substituteNames(t, format));
	}
}
