/*
 * Creates, reads and edits bundles kept in two tables: one row per bundle, and one link row per
 * item membership. Loaded bundles have their in-memory member sets kept in step with the link rows
 * written. Public mutators that can span several writes run through the supplied BatchRunner and
 * turn failures into IOException, while the internal_ helpers do the raw DAO work. Item ids come
 * from getItemId, and items with a null id get no link row. The all-items bundle is built in
 * memory from every item row and is changed in memory only.
 */
package com.evlarix.kdsmart.db.entities;

import com.evlarix.kdsmart.db.BatchHandler;
import com.evlarix.kdsmart.db.SqliteHelper;
import com.evlarix.util.Check;
import com.evlarix.util.Either;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections15.Transformer;

/**
 * Methods for creating and manipulating Bundle objects.
 * <p>
 * A Bundle is just a set of members with a name. A bundle can be empty.
 * <p>
 * So Bundle is really only a user-defined <b>set</b> of members.
 * 
 * @param <B> -- bundle type
 * @param <BM> -- bundle member type
 * @param <I> -- item type in the bundle
 */
public class BundleFunctions<B extends AbstractBundle<I>,BM extends AbstractBundleMember,I> 
{
	/**
	 * Runs a BatchHandler and returns either the exception that ended it or the handler's result.
	 * addBundle, removeBundle and editItemsInBundle group their writes through it.
	 */
	public interface BatchRunner {
		<T> Either<Exception, T> doBatch(BatchHandler<T> handler);
	}
	
	private final Class<B> bundleClass;
	private final Class<BM> bundleMemberClass;
	private final Class<I> itemClass;
	private final SqliteHelper sqliteHelper;
	private final BatchRunner batchRunner;
	/**
	 * May return null. Every caller treats null as "no id" and skips that item when writing or
	 * querying link rows.
	 */
	private final Transformer<I, Integer> getItemId;
	/**
	 * Column of the item table that getBundleItems matches against the item ids read from link
	 * rows.
	 */
	private final String itemIdColumnName;
	
	public BundleFunctions(
			Class<B> baseBundleClass, 
			Class<BM> baseBundleMemberClass,
			Class<I> baseItemClass, 
			Transformer<I, Integer> getItemId,
			String itemIdColumnName,
			SqliteHelper sqliteHelper,
			BatchRunner batchRunner
			) 
	{
		this.bundleClass = baseBundleClass;
		this.bundleMemberClass = baseBundleMemberClass;
		this.itemClass = baseItemClass;
		this.sqliteHelper = sqliteHelper;
		this.batchRunner = batchRunner;
		this.getItemId = getItemId;
		this.itemIdColumnName = itemIdColumnName;
	}
	
	public String getBundleClassName() {
		return bundleClass.getSimpleName();
	}
	
	/**
	 * Given an allItemsBundleName ("*" for example) we need to look through the
	 * DB and remove any existing bundles with that name.
	 * 
	 * @param inBundleName
	 * @throws IOException
	 */
	public void removeOldAllItemsBundle(final String inBundleName) throws IOException {
		// A null name becomes the empty string, so trimming and the emptiness check both apply.
		// The same normalisation comes before every other name check in this class.
		final String bundleName = null==inBundleName ? "" : inBundleName.trim();
		if (Check.isEmpty(bundleName)) {
			throw new IOException("Invalid bundleName='" + bundleName + "'");
		}
		try {
			Dao<B,Integer> daoBundle = sqliteHelper.getDao(bundleClass);
			
			// Every row is scanned and compared after trimming and ignoring case, so stored names
			// " Foo" and "FOO" both match "foo". Each match is deleted together with its link
			// rows, outside any batch.
			List<B> list = daoBundle.queryForAll();
			if (! list.isEmpty()) {
				for (B bundle : list) {
					if (bundleName.equalsIgnoreCase(bundle.getBundleName().trim())) {
						internal_removeBundle(bundle);
					}
				}
			}
		}
		catch (SQLException e) {
			throw new IOException(e);
		}
	}
	
	public B addBundle(final String inBundleName, final List<I> items) throws IOException {
		final String bundleName = null==inBundleName ? "" : inBundleName.trim();
		if (Check.isEmpty(bundleName)) {
			throw new IOException("Invalid bundleName='" + bundleName + "'");
		}
		
		// The bundle row and its initial link rows are written inside one batch. checkSuccess
		// treats a null result as failure.
		Either<Exception, B> either = batchRunner.doBatch(new BatchHandler<B>() {

			@Override
			public B call() throws Exception {
				return internal_addBundle(bundleName, items);
			}

			@Override
			public boolean checkSuccess(B result) {
				return null != result;
			}
		});
		// IOExceptions from internal_addBundle, such as a duplicate name, pass through unchanged.
		// Any other exception is wrapped, so callers only ever see IOException.
		if (either.isLeft()) {
			Exception e = either.left();
			if (e instanceof IOException) {
				throw (IOException) e;
			}
			throw new IOException(e);
		}
		return either.right();
	}
	
	public B addBundleWithoutBatch(final String inBundleName, final List<I> items) 
				throws IOException 
	{
		// This path has no batch wrapper and no explicit empty check. A blank name still fails,
		// because the duplicate lookup in internal_addBundle rejects it.
		final String bundleName = null==inBundleName ? "" : inBundleName.trim();
		return internal_addBundle(bundleName, items);
	}
	
	/**
	 * Remove the Bundle from the database.
	 * <p>
	 * If the bundle is "allItems", take no action and return.
	 * 
	 * @param bundle -- may have already been removed from the DB
	 * @throws IOException
	 */
	public void removeBundle(final B bundle) throws IOException {
		// The all-items bundle has no table row, so there is nothing to delete.
		if (bundle.isAllItemsBundle()) {
			return; // no-op
		}
		
		Either<Exception, Void> either = batchRunner.doBatch(new BatchHandler<Void>() {

			@Override
			public Void call() throws Exception {
				internal_removeBundle(bundle);
				return null;
			}

			@Override
			public boolean checkSuccess(Void result) {
				return true;
			}
		});
		if (either.isLeft()) {
			Exception e = either.left();
			if (e instanceof IOException) {
				throw (IOException) e;
			}
			throw new IOException(e);
		}
		return;
	}
	
	
	/**
	 * Added the given list of items to the bundle.
	 * <p>
	 * Items already in the bundle are not added.
	 * 
	 * @param bundle
	 * @param items
	 * @return the newly added items
	 * @throws IOException
	 */
	public List<I> addItemsToBundle(B bundle, List<I> items) throws IOException {
		if (items.isEmpty()) {
			return Collections.emptyList();
		} 

		// For the all-items bundle only the in-memory set changes. Items are deduplicated by id
		// rather than by equals, so a different object carrying an existing id is not added.
		if (bundle.isAllItemsBundle()) {
			List<I> itemsAdded = new ArrayList<>();
			
			Set<Integer> currentItemIds = new HashSet<>();
			for (I item : bundle.getMembers()) {
				currentItemIds.add(getItemId.transform(item));
			}
			
			for (I item : items) {
				if (currentItemIds.add(getItemId.transform(item))) {
					bundle.addMember(item);
					itemsAdded.add(item);
				}
			}
			return itemsAdded;
		}
		
		// Persisted bundles go through internal_addItems. It deduplicates against the link rows in
		// the table, not against the in-memory members.
		return internal_addItems(bundle, items);
	}
	
	/**
	 * Remove an item from ALL bundles.
	 * @param item
	 * @return number of bundles from which the item was removed
	 * @throws IOException
	 */
	public int removeItemFromBundles(I item) throws IOException {
		// Deletes every link row for this item id in all bundles and returns the number of rows
		// deleted. The member sets of bundles already loaded are not touched.
		Integer itemId = getItemId.transform(item);
		if (itemId == null) {
			return 0; // no-op
		}
		
		try {
			Dao<BM,Integer> daoBundleMember = sqliteHelper.getDao(bundleMemberClass);
			
			DeleteBuilder<BM, Integer> db = daoBundleMember.deleteBuilder();
			db.where().eq(AbstractBundleMember.COLNAME_ITEM_ID, itemId);
			return db.delete();
		}
		catch (SQLException e) {
			throw new IOException(e);
		}
	}
	
	/**
	 * Remove items having the given ids
	 * @param itemIds
	 * @return number of items changed in the bundles
	 * @throws IOException
	 */
	public int removeItemsFromBundlesById(int[] itemIds) throws IOException {
		try {
			// The ids are boxed into a list for the IN clause. The result counts deleted link
			// rows, not distinct items or bundles.
			List<Integer> items = new ArrayList<>();
			for (int id : itemIds) {
				items.add(id);
			}
			Dao<BM,Integer> daoBundleMember = sqliteHelper.getDao(bundleMemberClass);
			
			DeleteBuilder<BM, Integer> db = daoBundleMember.deleteBuilder();
			db.where().in(AbstractBundleMember.COLNAME_ITEM_ID, items);
			return db.delete();
		}
		catch (SQLException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Remove the given list of items from the bundle.
	 * <p>
	 * Items not in the bundle are not removed.
	 * 
	 * @param bundle
	 * @param items
	 * @return the items from the the list that were removed from the bundle.
	 * @throws IOException
	 */
	public List<I> removeItemsFromBundle(B bundle, List<I> items) throws IOException {
		
		if (items.isEmpty()) {
			return Collections.emptyList();
		}
		
		List<I> removedItems = new ArrayList<>();
		
		// For the all-items bundle only the in-memory set changes, and matching uses the items'
		// equals rather than their ids.
		if (bundle.isAllItemsBundle()) {
			for (I item : items) {
				if (bundle.removeMember(item)) {
					removedItems.add(item);
				}
			}
		}
		else {
			// The name lookup only confirms the bundle still has a row. The link rows are then
			// addressed by the passed bundle's own id.
			B check = findBundleByNameIgnoreCase(bundle.getBundleName());
			if (null == check) {
				throw new IOException(bundleClass.getSimpleName()
						+ "[" + bundle.getBundleName() + "] is not in the database");
			}

			try {
				Dao<BM,Integer> daoBundleMember = sqliteHelper.getDao(bundleMemberClass);

				Set<Integer> currentItemIds = new HashSet<>();
				List<BM> currentMembers = daoBundleMember.queryForEq(AbstractBundleMember.COLNAME_BUNDLE_ID, bundle.getBundleId());
				for (BM member : currentMembers) {
					currentItemIds.add(member.getItemId());
				}
				Set<Integer> itemIdsToRemove = new HashSet<>();
				List<I> itemsToRemove = new ArrayList<>();
				// Only ids already linked to this bundle are queued. For example, links for ids
				// {1,2} and requested items with ids 2 and 3 delete just id 2.
				for (I item : items) {
					Integer itemId = getItemId.transform(item);
					if (itemId != null && currentItemIds.contains(itemId)) {
						itemIdsToRemove.add(itemId);
						itemsToRemove.add(item);
					}
				}

				DeleteBuilder<BM, Integer> db = daoBundleMember.deleteBuilder();
				db.where().eq(AbstractBundleMember.COLNAME_BUNDLE_ID, bundle.getBundleId())
					.and().in(AbstractBundleMember.COLNAME_ITEM_ID, itemIdsToRemove);

				int nTableDeletes = db.delete();
				
				// The in-memory set is updated after the delete and matches by equals. So an item
				// whose link row was deleted, but which equals no held member, is not reported as
				// removed.
				for (I item : itemsToRemove) {
					if (bundle.removeMember(item)) {
						removedItems.add(item);
					}
				}
				
				// A mismatch means the table and memory had diverged. It is only printed, and the
				// returned list still follows the in-memory result.
				if (nTableDeletes != removedItems.size()) {
					System.out.println("BundleFunctions.removeItemsFromBundle: nTableDeletes=" + nTableDeletes
							+ ", removedItems.size=" + removedItems.size());
				}
			}
			catch (SQLException e) {
				throw new IOException(e);
			}
		}
		
		return removedItems;
	}
	
	public BundleEditReport<B,I> 
	editItemsInBundle(final List<I> newContents, String bundleName, final B editBundle) 
			throws Exception 
	{
		BundleEditReport<B,I> result = null;
		
		try {
			// With no bundle to edit, a new bundle is created, and the report lists all of
			// newContents as added.
			if (editBundle == null) {
				B bundle = addBundle(bundleName, newContents);
				return new BundleEditReport<>(bundle, newContents, new ArrayList<I>(), true);
			}

			// Figure out the changes to bundles and update the selected bundle.
			Set<I> oldContents = editBundle.getMembers();
			
			// The difference is taken with the items' equals. For example, old {a,b} and new [b,c]
			// give toBeRemoved [a] and toBeAdded [c].
			final List<I> toBeRemoved = new ArrayList<>(oldContents);
			toBeRemoved.removeAll(newContents);
			
			final List<I> toBeAdded = new ArrayList<>(newContents);
			toBeAdded.removeAll(oldContents);
			
			BatchHandler<Void> bh = new BatchHandler<Void>() {
				@Override
				public Void call() throws Exception {
					// Removal runs before addition inside one batch. Both calls also update
					// editBundle's member set.
					if (! toBeRemoved.isEmpty()) {
						removeItemsFromBundle(editBundle, toBeRemoved);
					}
					if (! toBeAdded.isEmpty()) {
						addItemsToBundle(editBundle, toBeAdded);
					}
					return null;
				}

				@Override
				public boolean checkSuccess(Void r) {
					return true;
				}
			};

			Either<Exception, Void> either = batchRunner.doBatch(bh);
			if (either.isLeft()) {
				Exception error = either.left();
				// The batch's exception is rethrown as it is, so unlike the other public methods
				// this one can throw exceptions other than IOException.
				throw error;
			}
			result = new BundleEditReport<B,I>(editBundle, toBeAdded, toBeRemoved, false);
		}
		catch (IOException e) {
			throw e;
		}
		return result;
	}
	
	
	public List<B> getBundles(String allItemsBundleNameIfNonNull) throws IOException {
		List<B> result = null;
		try {
			Dao<B,Integer> daoBundle = sqliteHelper.getDao(bundleClass);
			Dao<BM,Integer> daoBundleMember = sqliteHelper.getDao(bundleMemberClass);
			Dao<I,Integer> daoItem = sqliteHelper.getDao(itemClass);

			result = daoBundle.queryForAll();
			
			if (result == null) {
				result = new ArrayList<>();
			}
			
			// Each bundle's members are loaded with two queries, link rows first and then item
			// rows, reusing the DAOs fetched above.
			for (B bundle : result) {
				Set<I> items = getBundleItems(bundle, daoBundleMember, daoItem);
				bundle.setMembers(items);
			}
			
			// A non-blank name appends an in-memory all-items bundle to the end of the list. A
			// null or blank name adds nothing.
			String allItemsBundleName = null==allItemsBundleNameIfNonNull ? "" : allItemsBundleNameIfNonNull.trim();
			if (! Check.isEmpty(allItemsBundleName)) {
				B b = createAllItemsBundle(allItemsBundleName);
				result.add(b);
			}
		}
		catch (SQLException e) {
			throw new IOException(e);
		}
		return result;
	}
	
	
	public B createAllItemsBundle(String bundleName) throws IOException {
		try {
			Dao<I,Integer> daoItem = sqliteHelper.getDao(itemClass);
			// Every item row goes into a new bundle that carries ALL_ITEMS_BUNDLE_ID and is never
			// saved. The bundle class needs a no-argument constructor that newInstance can reach.
			List<I> items = daoItem.queryForAll();
			
			B b = bundleClass.newInstance();
			b.setBundleName(bundleName);
			b.setBundleId(AbstractBundle.ALL_ITEMS_BUNDLE_ID);
			b.setMembers(new HashSet<>(items));
			return b;
		} 
		catch (SQLException | InstantiationException | IllegalAccessException e) {
			throw new IOException(e);
		}
	}

	public B getBundleById(int bundleId) throws IOException {
		try {
			// Zero is the id an unsaved bundle holds, so it is rejected. An unknown id returns
			// null instead of throwing.
			if (bundleId == 0) {
				throw new IOException("Invalid bundleId=" + bundleId);
			}
			Dao<B, Integer> daoBundle = sqliteHelper.getDao(bundleClass);
			B bundle = daoBundle.queryForId(bundleId);
			if (bundle != null) {
				Set<I> items = collectBundleItems(bundle);
				bundle.setMembers(items);
			}
			return bundle;
		}
		catch (SQLException e) {
			throw new IOException(e);
		}
	}
	
	public B getBundleByName(String bundleName) throws IOException {
		try {
			// Throws for a blank name or when several stored names match. Returns null when none
			// match.
			B bundle = findBundleByNameIgnoreCase(bundleName);
			if (bundle != null) {
				Set<I> items = collectBundleItems(bundle);
				bundle.setMembers(items);
			}
			return bundle;
		}
		catch (SQLException e) {
			throw new IOException(e);
		}
	}
	
	public List<B> getBundlesContaining(I item) throws IOException 
	{
		// When the item's id is null the method returns null, not an empty list. With an id but no
		// links, it returns an empty immutable list. The returned bundles' member sets are not
		// filled in here.
		List<B> result = null;
		Integer itemId = getItemId.transform(item);
		if (itemId != null) {
			try {
				Dao<BM,Integer> daoBundleMember = sqliteHelper.getDao(bundleMemberClass);
				List<BM> members = daoBundleMember.queryBuilder()
										.where()
											.eq(AbstractBundleMember.COLNAME_ITEM_ID, itemId)
										.query();
				
				if (! Check.isEmpty(members)) {
					Set<Integer> bundleIds = new HashSet<>();
					for (BM m : members) {
						bundleIds.add(m.getBundleId());
					}
					Dao<B,Integer> daoBundle = sqliteHelper.getDao(bundleClass);
					// Uses the BundleId column name from AbstractBundleMember, whose value equals
					// AbstractBundle.COLNAME_BUNDLE_ID.
					result = daoBundle.queryBuilder().where().in(AbstractBundleMember.COLNAME_BUNDLE_ID, bundleIds).query();
				}
				if (result == null) {
					result = Collections.emptyList();
				}
			}
			catch (SQLException e) {
				throw new IOException(e);
			}
		}

		return result;
	}
	
	private B internal_addBundle(final String bundleName, final List<I> items) throws IOException {
		B result = null;
		try {
			Dao<B,Integer> daoBundle = sqliteHelper.getDao(bundleClass);
			
			// A trimmed match on any existing name, ignoring case, rejects the new name. For
			// example, "foo" is rejected when "FOO" exists.
			B check = findBundleByNameIgnoreCase(bundleName);
			if (null != check) {
				throw new IOException(bundleClass.getSimpleName()
						+ " already exists: '" + bundleName + "'");
			}
			
			result = bundleClass.newInstance();
			result.setBundleName(bundleName);
			// create fills in the generated bundleId, and the link rows below need that id.
			daoBundle.create(result);

			if (! Check.isEmpty(items)) {
				// Add the initial items

				Dao<BM,Integer> daoBundleMember = sqliteHelper.getDao(bundleMemberClass);

				int bundleId = result.getBundleId();
				
				for (I item : items) {
					Integer itemId = getItemId.transform(item);
					if (itemId != null) {
						BM bm = bundleMemberClass.newInstance();
						bm.setBundleId(bundleId);
						bm.setItemId(itemId);
						daoBundleMember.create(bm);
					}
				}
				// The member set holds every given item, including any whose id was null and so
				// got no link row. With no items, the default empty set remains.
				result.setMembers(new HashSet<>(items));
			}
		}
		catch (SQLException | InstantiationException | IllegalAccessException e) {
			throw new IOException("Unable to create new " + bundleClass.getSimpleName() +
					"(" + bundleName + ")", e);
		}
		return result;
	}
	
	private void internal_removeBundle(B bundle) throws IOException {
		try {
			Dao<B,Integer> daoBundle = sqliteHelper.getDao(bundleClass);
			Dao<BM,Integer> daoBundleMember = sqliteHelper.getDao(bundleMemberClass);
			
			DeleteBuilder<BM, Integer> db = daoBundleMember.deleteBuilder();
			// Link rows are deleted before the bundle row, so none is left pointing at a removed
			// bundle.
			db.where().eq(AbstractBundleMember.COLNAME_BUNDLE_ID, bundle.getBundleId());
			
			db.delete();
			
			daoBundle.delete(bundle);
		}
		catch (SQLException e) {
			throw new IOException(e);
		}
	}
	
	private List<I> internal_addItems(B bundle, List<I> items) throws IOException {
		List<I> itemsAdded = new ArrayList<>();

		int bundleId = bundle.getBundleId();
		
		try {
			Dao<B,Integer> daoBundle = sqliteHelper.getDao(bundleClass);
			// The lookup uses this bundle's id, so a bundle that was never saved, or was already
			// removed, fails here.
			B exists = daoBundle.queryForSameId(bundle);
			if (exists == null) {
				throw new IOException("Missing "+ bundleClass.getSimpleName() + " with id=" + bundleId);
			}
			
			Dao<BM,Integer> daoBundleMember = sqliteHelper.getDao(bundleMemberClass);
			
			List<BM> currentMembers = daoBundleMember.queryForEq(AbstractBundleMember.COLNAME_BUNDLE_ID, bundle.getBundleId());
			Set<Integer> currentItemIds = new HashSet<>();
			for (BM member : currentMembers) {
				currentItemIds.add(member.getItemId());
			}
			
			for (I item : items) {
				Integer itemId = getItemId.transform(item);
				// add returns false for an id already linked or repeated earlier in the list, so
				// each id is linked at most once. For example, existing {4} and items with ids 4,
				// 5, 5 create a single row for 5.
				if (itemId != null && currentItemIds.add(itemId)) {
					BM newMember = bundleMemberClass.newInstance();
					newMember.setBundleId(bundleId);
					newMember.setItemId(itemId);
					daoBundleMember.create(newMember);
					bundle.addMember(item);
					itemsAdded.add(item);
				}
				
			}
		}
		catch (SQLException | IllegalArgumentException | IllegalAccessException | InstantiationException e) {
			throw new IOException(e);
		}
		return itemsAdded;
	}

	
	private Set<I> collectBundleItems(B bundle) throws SQLException {
		Dao<BM,Integer> daoBundleMember = sqliteHelper.getDao(bundleMemberClass);
		Dao<I,Integer> daoItem = sqliteHelper.getDao(itemClass);
		return getBundleItems(bundle, daoBundleMember, daoItem);
	}

	private Set<I> getBundleItems(B bundle,
			Dao<BM, Integer> daoBundleMember,
			Dao<I, Integer> daoItem) throws SQLException 
	{
		// The bundle's link rows give the item ids, then one IN query on itemIdColumnName loads
		// those items. With no links the item table is not queried and an empty set is returned.
		List<BM> members = daoBundleMember.queryForEq(AbstractBundleMember.COLNAME_BUNDLE_ID, bundle.getBundleId());
		Set<Integer> itemIds = new HashSet<>();
		if (!Check.isEmpty(members)) {
			for (BM member : members) {
				itemIds.add(member.getItemId());
			}
		}

		List<I> items = null;
		if (! itemIds.isEmpty()) {
			items = daoItem.queryBuilder().where().in(itemIdColumnName, itemIds).query();
		}
		if (items == null) {
			return new HashSet<>();
		}
		
		return new HashSet<>(items);
	}
	
	
	/**
	 * Reads every bundle and compares trimmed names, ignoring case. Returns null when nothing
	 * matches and throws when more than one row matches.
	 */
	private B findBundleByNameIgnoreCase(String inBundleName) throws IOException {
		final String bundleName = null==inBundleName ? "" : inBundleName.trim();
		if (Check.isEmpty(bundleName)) {
			throw new IOException("Invalid bundleName: '" + bundleName + "'");
		}
		try {
			Dao<B,Integer> daoBundle = sqliteHelper.getDao(bundleClass);
			List<B> list = daoBundle.queryForAll();
			B result = null;
			for (B b  : list) {
				if (bundleName.equalsIgnoreCase(b.getBundleName().trim())) {
					if (result == null) {
						result = b;
					}
					else {
						throw new IOException("Multiple " + bundleClass.getSimpleName()
										+ "(" + bundleName + ")");
					}
				}
			}
			return result;
		}
		catch (SQLException e) {
			throw new IOException(e);
		}
	}
}
