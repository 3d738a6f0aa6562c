/*
 * Checks the database functions for trait, trial and tag bundles: creating and naming them, adding
 * items, finding bundles by item, the synthetic all-items bundle, and cleanup when a trait is
 * deleted. Each case opens a new SQLite database in a temporary folder before it runs and shuts it
 * down afterwards. The helpers save single items so they have ids before they are bundled.
 */
package com.evlarix.kdsmart.db.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evlarix.kdsmart.db.KDSmartDatabase;
import com.evlarix.kdsmart.kdxs.Kds2xServerMain;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BundleFunctionsTest {

	static {
		// Set in a static block so it takes effect before any ORMLite class logs.
		System.setProperty("com.j256.ormlite.logger.level", "ERROR");
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private KDSmartDatabase db;

	@Before
	public void open() throws IOException {
		// A fresh file per case keeps bundles from one case out of the next.
		db = Kds2xServerMain.openDatabase(new File(tmp.getRoot(), "b.sqlite"), "SER1",
				new Kds2xServerMain.ConsoleLogProvider());
	}

	@After
	public void close() {
		db.shutdown();
	}

	private Trait trait(String name) throws IOException {
		Trait t = new Trait();
		t.setTraitName(name);
		db.saveTrait(t, false, false);
		return t;
	}

	private Trial trial(String name) throws IOException {
		Trial t = new Trial();
		t.setTrialName(name);
		db.saveTrial(t);
		return t;
	}

	private Tag tag(String label) throws IOException {
		Tag t = new Tag();
		t.setLabel(label);
		db.addOrSaveTag(t);
		return t;
	}

	private static String names(List<? extends AbstractBundle<?>> bundles) {
		// Sorting through a TreeSet gives a fixed order, and the set's text lists the bundles' own
		// toString values.
		return new TreeSet<AbstractBundle<?>>(bundles).toString();
	}

	@Test
	public void bundlesOfEachKindHoldEachItemOnceAndAreFoundByItem() throws Exception {
		Trait a = trait("A");
		Trait b = trait("B");
		Trait loose = trait("Loose");
		TraitBundle field = db.addTraitBundle("Field", Collections.singletonList(a));
		db.addTraitBundle("Lab", Arrays.asList(a, b));
		// a is already in Field and b is listed twice, so only one b comes back as newly added.
		assertEquals(Collections.singletonList(b), db.addTraitsToBundle(Arrays.asList(a, b, b), field));
		assertTrue(db.addTraitsToBundle(Arrays.asList(a, b), field).isEmpty());
		// By now both stored bundles hold a and b, so whichever comes first has the same members.
		assertEquals(new HashSet<>(Arrays.asList(a, b)), db.getTraitBundles(null).get(0).getMembers());
		assertEquals("[Field, Lab]", names(db.getTraitBundlesContaining(b)));
		assertTrue(db.getTraitBundlesContaining(loose).isEmpty());

		Trial t1 = trial("T1");
		Trial t2 = trial("T2");
		TrialBundle season = db.addTrialBundle("Season", Collections.singletonList(t1));
		assertEquals(Collections.singletonList(t2), db.addTrialsToBundle(Arrays.asList(t1, t2), season));
		// The lookup ignores case.
		assertEquals(new HashSet<>(Arrays.asList(t1, t2)), db.getTrialBundleByName("SEASON").getMembers());
		assertEquals("[Season]", names(db.getTrialBundles(null)));

		Tag lodged = tag("Lodged");
		Tag damaged = tag("Damaged");
		TagBundle damage = db.addTagBundle("Damage", Collections.singletonList(lodged));
		assertEquals(Collections.singletonList(damaged), db.addTagsToBundle(Arrays.asList(damaged, lodged), damage));
		assertEquals("[Damage]", names(db.getTagBundlesContaining(damaged)));
		assertEquals(2, db.getTagBundles(null).get(0).getMembers().size());
	}

	@Test
	public void bundleNamesAllItemsBundleAndItemDeletion() throws Exception {
		Trait a = trait("A");
		Trait b = trait("B");
		db.addTraitBundle("Field", Collections.singletonList(a));
		// A name that matches "Field" once trimmed and compared ignoring case is refused, as is an
		// empty name, each with an IOException.
		for (String clash : new String[] { " field ", "" }) {
			try {
				db.addTraitBundle(clash, Collections.singletonList(b));
				fail("accepted '" + clash + "'");
			}
			catch (IOException expected) {
			}
		}
		assertEquals("[Field]", names(db.getTraitBundles(null)));

		// Passing a name adds an all-items bundle at the end of the list, with the name trimmed.
		List<TraitBundle> withAll = db.getTraitBundles(" All ");
		TraitBundle all = withAll.get(withAll.size() - 1);
		assertTrue(all.isAllItemsBundle());
		assertEquals("All", all.getBundleName());
		assertEquals(new HashSet<>(Arrays.asList(a, b)), all.getMembers());
		// Adding to the all-items bundle adds nothing, and the bundle is not stored, so only Field
		// is listed.
		assertTrue(db.addTraitsToBundle(Collections.singletonList(a), all).isEmpty());
		assertEquals(1, db.getTraitBundles(null).size());

		// Deleting a trait also removes it from every bundle that held it.
		db.deleteTraits(new int[] { a.getTraitId() });
		assertTrue(db.getTraitBundles(null).get(0).getMembers().isEmpty());
		assertTrue(db.getTraitBundlesContaining(a).isEmpty());
	}
}
