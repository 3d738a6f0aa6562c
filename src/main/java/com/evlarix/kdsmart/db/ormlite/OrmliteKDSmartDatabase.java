/*
 * Keeps the KDSmart database in an SQLite file, reaching every table through ORMLite DAOs that one
 * SqliteHelper hands out. The constructor opens the file and checks or creates the schema, then
 * builds three BundleFunctions that share that helper for trial, trait and tag bundles. Reads
 * query by trial id and turn SQLExceptions into IOExceptions, or into a Left for the visit
 * methods. Deletes that touch several tables go through doBatch, which runs one transaction and
 * uses the inBatch flag so that nested batches join the outer one. Plot visits build each plot in
 * memory (tags, specimens, attribute values) before the visitor sees any plot, and each successful
 * write ends in a notify call, which goes to logChange.
 */
package com.evlarix.kdsmart.db.ormlite;

import com.evlarix.kdsmart.db.AbstractKDSmartDatabase;
import com.evlarix.kdsmart.db.BatchHandler;
import com.evlarix.kdsmart.db.DatabaseConstructionException;
import com.evlarix.kdsmart.db.KDSmartPreferencesProvider;
import com.evlarix.kdsmart.db.MessageIdProvider;
import com.evlarix.kdsmart.db.SampleGroupChoice;
import com.evlarix.kdsmart.db.SqliteHelper;
import com.evlarix.kdsmart.db.TrialItemVisitor;
import com.evlarix.kdsmart.db.csvio.ImportAsResourceIdProvider;
import com.evlarix.kdsmart.db.csvio.ImportDataProviderFactory;
import com.evlarix.kdsmart.db.demo.DemoEntityFactory;
import com.evlarix.kdsmart.db.entities.BundleFunctions;
import com.evlarix.kdsmart.db.entities.MediaFileRecord;
import com.evlarix.kdsmart.db.entities.PackageHelper;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotAttribute;
import com.evlarix.kdsmart.db.entities.PlotAttributeValue;
import com.evlarix.kdsmart.db.entities.PlotOrSpecimen;
import com.evlarix.kdsmart.db.entities.PlotPosition;
import com.evlarix.kdsmart.db.entities.Sample;
import com.evlarix.kdsmart.db.entities.SampleImpl;
import com.evlarix.kdsmart.db.entities.SampleManager;
import com.evlarix.kdsmart.db.entities.Specimen;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.TagBundle;
import com.evlarix.kdsmart.db.entities.TagBundleMember;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitBundle;
import com.evlarix.kdsmart.db.entities.TraitBundleMember;
import com.evlarix.kdsmart.db.entities.TraitDataType;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.kdsmart.db.entities.TraitValueTypeResourceProvider;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.entities.TrialAttribute;
import com.evlarix.kdsmart.db.entities.TrialBundle;
import com.evlarix.kdsmart.db.entities.TrialBundleMember;
import com.evlarix.kdsmart.db.ormlite.sqlentities.TagPlotUse;
import com.evlarix.kdsmart.db.util.CreateItemException;
import com.evlarix.kdsmart.db.util.ItemConsumerHelper;
import com.evlarix.kdsmart.db.util.SampleOrder;
import com.evlarix.kdsmart.kdxs.TrialInfo;
import com.evlarix.util.Either;
import com.evlarix.util.LogProvider;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.collections15.Closure;
import org.apache.commons.collections15.Predicate;
import org.apache.commons.collections15.Transformer;

/**
 * The KDSmart database kept in an SQLite file through ORMLite (jdbc:sqlite:&lt;file&gt;). A new
 * file gets its tables on opening (KDSmartDatabaseUpgrader). Nothing registers change listeners,
 * so the notify methods only log.
 */
public class OrmliteKDSmartDatabase extends AbstractKDSmartDatabase {

	/**
	 * The helper is assigned inside the constructor's try block, and a failure there throws, so
	 * every built object has one; every DAO lookup, doBatch's transactions and the three bundle
	 * function objects all use it.
	 */
	private final SqliteHelper sqliteHelper;
	private final String deviceIdentifier;
	private final int kdsmartVersionCode;

	/**
	 * There is one bundle function object for each bundle kind. Each gets its bundle, member and
	 * item classes, a function from item to id, and the item's id column.
	 */
	private final BundleFunctions<TrialBundle, TrialBundleMember, Trial> trialBundleFunctions;
	private final BundleFunctions<TraitBundle, TraitBundleMember, Trait> traitBundleFunctions;
	private final BundleFunctions<TagBundle, TagBundleMember, Tag> tagBundleFunctions;

	/**
	 * Opens the database file, creating it and its tables when it is new.
	 */
	public OrmliteKDSmartDatabase(
			String dbName,
			File databaseFile,
			File picturesMediaDir, File musicMediaDir,
			LogProvider lp,
			MessageIdProvider mip,
			KDSmartPreferencesProvider kpp,
			ImportAsResourceIdProvider iasp,
			TraitValueTypeResourceProvider tvtrp,
			String deviceIdentifier,
			int kdsmartVersionCode) throws IOException
	{
		super(dbName, databaseFile, picturesMediaDir, musicMediaDir, lp, mip, kpp, iasp, tvtrp);
		this.deviceIdentifier = deviceIdentifier;
		this.kdsmartVersionCode = kdsmartVersionCode;
		try {
			// createOrCheck creates the tables of a new file (user_version 0), returns at once for
			// the current version and throws for any other, so this constructor refuses a file
			// stamped with an unknown version.
			sqliteHelper = new SqliteHelper(databaseFile);
			KDSmartDatabaseUpgrader.createOrCheck(sqliteHelper);
		}
		catch (SQLException e) {
			// The SQLException is kept as the cause, so the caller sees why the file could not be
			// opened, with the path in the message.
			throw new IOException("Unable to open " + databaseFile.getPath(), e);
		}

		// Bundle members refer to their items by id; an item not yet stored has none.
		trialBundleFunctions = new BundleFunctions<>(TrialBundle.class, TrialBundleMember.class, Trial.class,
				new Transformer<Trial, Integer>() {
					@Override
					public Integer transform(Trial t) {
						// For example, a trial with id 0 maps to null and one with id 5 maps to 5;
						// the trait and tag functions below follow the same rule.
						return t.getTrialId() > 0 ? t.getTrialId() : null;
					}
				},
				Trial.COLNAME_TRIAL_ID, sqliteHelper, this);
		traitBundleFunctions = new BundleFunctions<>(TraitBundle.class, TraitBundleMember.class, Trait.class,
				new Transformer<Trait, Integer>() {
					@Override
					public Integer transform(Trait t) {
						return t.getTraitId() > 0 ? t.getTraitId() : null;
					}
				},
				Trait.COLNAME_TRAIT_ID, sqliteHelper, this);
		tagBundleFunctions = new BundleFunctions<>(TagBundle.class, TagBundleMember.class, Tag.class,
				new Transformer<Tag, Integer>() {
					@Override
					public Integer transform(Tag t) {
						return t.getTagId() > 0 ? t.getTagId() : null;
					}
				},
				Tag.COLNAME_TAG_ID, sqliteHelper, this);
	}

	/**
	 * For DatabaseIntegrityChecker and other direct table work.
	 */
	public SqliteHelper getSqliteHelper() {
		return sqliteHelper;
	}

	@Override
	public void shutdown() {
		try {
			// A failure to close is logged and not thrown, so shutdown never throws an
			// SQLException.
			sqliteHelper.close();
		}
		catch (SQLException e) {
			logProvider.w(databaseName, "shutdown", e);
		}
	}

	@Override
	public int getDatabaseVersion() {
		// The schema version this class creates, not a value read back from the file; the
		// constructor has already refused a file with any other stamp.
		return KDSmartDatabaseUpgrader.DATABASE_VERSION;
	}

	@Override
	public int getKdsmartVersionCode() {
		return kdsmartVersionCode;
	}

	@Override
	public String getDeviceIdentifier() {
		return deviceIdentifier;
	}

	// ////////////////////////////////////////////////////////////////////
	// Rows

	private <T> Dao<T, Integer> dao(Class<T> clazz) throws SQLException {
		return sqliteHelper.getDao(clazz);
	}

	/**
	 * Inserts the item into the table of its class; a generated id is written back.
	 */
	@SuppressWarnings("unchecked")
	private <T> void create(T item) throws SQLException {
		// The DAO is chosen by the item's runtime class, not by the declared type. For example,
		// addSample passes a Sample, and if it is a SampleImpl the row goes to the SampleImpl
		// table. ItemConsumerHelper and the demo factory both create rows through this method.
		dao((Class<T>) item.getClass()).create(item);
	}

	@SuppressWarnings("unchecked")
	private <T> void update(T item) throws SQLException {
		// The runtime class picks the table here too, so the row is matched by the id of that
		// class's table.
		dao((Class<T>) item.getClass()).update(item);
	}

	/**
	 * Boxes the ids in order, e.g. {3, 7} gives [3, 7]; an empty array gives an empty list.
	 */
	private static List<Integer> asList(int[] ids) {
		List<Integer> list = new ArrayList<>();
		for (int id : ids) {
			list.add(id);
		}
		return list;
	}

	private void deleteWhereIn(Class<?> clazz, String columnName, Collection<Integer> ids) throws SQLException {
		DeleteBuilder<?, Integer> db = dao(clazz).deleteBuilder();
		db.where().in(columnName, ids);
		db.delete();
	}

	/**
	 * The filter uses Trial.COLNAME_TRIAL_ID for every class, so any class queried here must have
	 * a column with that exact name. A null orderColumn adds no ORDER BY.
	 */
	private <T> List<T> queryForTrial(Class<T> clazz, int trialId, String orderColumn) throws SQLException {
		QueryBuilder<T, Integer> qb = dao(clazz).queryBuilder();
		if (orderColumn != null) {
			qb.orderBy(orderColumn, true);
		}
		qb.where().eq(Trial.COLNAME_TRIAL_ID, trialId);
		return qb.query();
	}

	/**
	 * Offers the items in turn until the visitor declines one.
	 */
	private static <T> Either<? extends Throwable, Boolean> visitAll(List<T> items, TrialItemVisitor<T> visitor)
			throws IOException
	{
		// The count is set before any item is offered, even when the list is empty (0).
		visitor.setExpectedItemCount(items.size());
		for (T item : items) {
			if (! visitor.consumeItem(item)) {
				// False tells the caller the visit stopped early; an IOException from consumeItem
				// is thrown, not returned as a Left.
				return Either.right(false);
			}
		}
		return Either.right(true);
	}

	// ////////////////////////////////////////////////////////////////////
	// Batches

	/**
	 * Carries out of the transaction what ends a batch without committing it: the handler's
	 * exception, or a result that checkSuccess refused.
	 */
	private static class BatchEnd extends Exception {
		/**
		 * Only one of the two fields is meaningful: error is set when the handler threw, otherwise
		 * result holds the refused value, which may itself be null.
		 */
		final Exception error;
		final Object result;

		BatchEnd(Exception error, Object result) {
			this.error = error;
			this.result = result;
		}
	}

	/**
	 * Set while a batch runs. ORMLite ends a nested transaction with a commit of the whole
	 * connection, so a batch started inside another (deleteTrials in a failing import) would
	 * commit the outer batch's work; instead it runs as part of the outer batch, which commits or
	 * rolls back its writes with the rest.
	 */
	private boolean inBatch;

	@Override
	public <T> Either<Exception, T> doBatch(final BatchHandler<T> handler) {
		// In a nested call there is no transaction of its own and checkSuccess is not consulted.
		// The handler's writes stand or fall with the outer batch, and any exception comes back as
		// a Left.
		if (inBatch) {
			try {
				return Either.right(handler.call());
			}
			catch (Exception e) {
				return Either.left(e);
			}
		}
		// The flag is set before the transaction starts and cleared in finally, so it is reset
		// however callInTransaction ends.
		inBatch = true;
		try {
			// callInTransaction commits when the callable returns and rolls back when it throws;
			// both ways a batch can fail are turned into a throw so that their writes are undone.
			T result = TransactionManager.callInTransaction(sqliteHelper.getConnectionSource(), new Callable<T>() {
				@Override
				public T call() throws BatchEnd {
					T r;
					try {
						r = handler.call();
					}
					catch (Exception e) {
						// Wrapping every handler exception, SQLExceptions included, lets the catch
						// below return the handler's own exception and not ORMLite's wrapper.
						throw new BatchEnd(e, null);
					}
					if (! handler.checkSuccess(r)) {
						// A refused result rolls back the writes but still reaches the caller as a
						// Right holding that result.
						throw new BatchEnd(null, r);
					}
					return r;
				}
			});
			return Either.right(result);
		}
		catch (SQLException e) {
			// The transaction was rolled back. ORMLite wraps the BatchEnd in an SQLException.
			if (e.getCause() instanceof BatchEnd) {
				BatchEnd end = (BatchEnd) e.getCause();
				if (end.error != null) {
					return Either.left(end.error);
				}
				@SuppressWarnings("unchecked")
				T r = (T) end.result;
				// For example, if the handler returns 3 and checkSuccess refuses it, the writes
				// are undone and the caller gets Right(3).
				return Either.right(r);
			}
			// An SQLException that carries no BatchEnd, such as one from starting or committing
			// the transaction, is returned as it is.
			return Either.left(e);
		}
		finally {
			inBatch = false;
		}
	}

	/**
	 * A new helper each time, so that its count starts at 0.
	 */
	@Override
	public ItemConsumerHelper getItemConsumerHelper() {
		// Every create and update from the helper goes through create and update above; SQL
		// failures become CreateItemException or IOException, named by the item class.
		return new ItemConsumerHelper(this) {
			@Override
			protected void createItem(Class<?> itemClass, Object item) throws CreateItemException {
				try {
					create(item);
				}
				catch (SQLException e) {
					// itemClass is used only for the message; the table comes from the item's
					// runtime class.
					throw new CreateItemException("Unable to create " + itemClass.getSimpleName(), e);
				}
			}

			@Override
			public <T> void updateItemInDatabase(Class<T> itemClass, T item) throws IOException {
				try {
					update(item);
				}
				catch (SQLException e) {
					throw new IOException("Unable to update " + itemClass.getSimpleName(), e);
				}
			}
		};
	}

	// ////////////////////////////////////////////////////////////////////
	// Trials

	@Override
	public List<Trial> getTrials() throws IOException {
		try {
			// The rows are copied into a new ArrayList, so the caller owns the returned list.
			return new ArrayList<>(dao(Trial.class).queryForAll());
		}
		catch (SQLException e) {
			throw new IOException(e);
		}
	}

	@Override
	public Trial getTrial(int trialId) throws IOException {
		try {
			// queryForId gives null when no row has the id, and getTrialInfo relies on that null.
			return dao(Trial.class).queryForId(trialId);
		}
		catch (SQLException e) {
			throw new IOException(e);
		}
	}

	@Override
	public Trial findTrialByName(String trialName) throws IOException {
		try {
			QueryBuilder<Trial, Integer> qb = dao(Trial.class).queryBuilder();
			// SelectArg binds the name as a parameter, so quotes in a name need no escaping.
			// queryForFirst gives null when nothing matches and a single row when several trials
			// share the name.
			qb.where().eq(Trial.COLNAME_TRIAL_NAME, new SelectArg(trialName));
			return qb.queryForFirst();
		}
		catch (SQLException e) {
			throw new IOException(e);
		}
	}

	@Override
	public TrialInfo getTrialInfo(int trialId) throws IOException {
		return getTrialInfo(trialId, true);
	}

	@Override
	public TrialInfo getTrialInfo(int trialId, boolean withTraitIds) throws IOException {
		Trial trial = getTrial(trialId);
		if (trial == null) {
			// An unknown trial gives null, not an empty TrialInfo.
			return null;
		}
		TrialInfo info = new TrialInfo();
		info.trial = trial;
		info.trialAttributes.addAll(getAllTrialAttributes(trialId));
		info.plotAttributes.addAll(getAllPlotAttributesForTrial(trialId));
		if (withTraitIds) {
			// A LinkedHashSet keeps the order of first appearance and drops repeats, so instances
			// 1 and 2 of trait 4 add the id 4 once.
			Set<Integer> traitIds = new LinkedHashSet<>();
			for (TraitInstance ti : getTraitInstances(trialId, WithTraitOption.ALL_WITHOUT_TRAITS)) {
				traitIds.add(ti.getTraitId());
			}
			info.trialTraitIds.addAll(traitIds);
		}
		return info;
	}

	@Override
	public void saveTrial(Trial trial, List<TrialAttribute> trialAttributes, boolean notify) throws IOException {
		// A trial whose id is not positive has never been stored. This is decided before create
		// writes the generated id back, so that the notification below can still tell an add from
		// a change.
		boolean isNew = trial.getTrialId() <= 0;
		try {
			if (isNew) {
				dao(Trial.class).create(trial);
			}
			else {
				dao(Trial.class).update(trial);
			}
			if (trialAttributes != null) {
				Dao<TrialAttribute, Integer> taDao = dao(TrialAttribute.class);
				for (TrialAttribute ta : trialAttributes) {
					// Each attribute takes the trial's id after the create, so the attributes of a
					// new trial point to its new id. createOrUpdate inserts or updates each
					// attribute by its own id.
					ta.setTrialId(trial.getTrialId());
					taDao.createOrUpdate(ta);
				}
			}
		}
		catch (SQLException e) {
			throw new IOException("Unable to save Trial " + trial.getTrialName(), e);
		}
		// The notification is reached only once every write has succeeded, because a failure
		// throws first.
		if (notify) {
			if (isNew) {
				notifyTrialAdded(trial);
			}
			else {
				notifyTrialChanged(trial);
			}
		}
	}

	@Override
	public void saveTrial(Trial trial) throws IOException {
		saveTrial(trial, null, true);
	}

	@Override
	public void deleteTrials(int[] trialIds) throws IOException {
		final List<Integer> ids = asList(trialIds);
		// Inside another batch this handler joins the outer transaction, so a Right here means
		// only that the handler returned.
		Either<Exception, Void> either = doBatch(new BatchHandler<Void>() {
			@Override
			public Void call() throws Exception {
				// Rows that carry the trial id are deleted first, then bundle memberships, and the
				// Trial rows last. All of it is one batch, so a failure at any step rolls back
				// every delete.
				deleteWhereIn(SampleImpl.class, SampleImpl.COLNAME_TRIAL_ID, ids);
				deleteWhereIn(MediaFileRecord.class, MediaFileRecord.COLNAME_TRIAL_ID, ids);
				deleteWhereIn(TagPlotUse.class, TagPlotUse.COLNAME_TRIAL_ID, ids);
				deleteWhereIn(Specimen.class, Specimen.COLNAME_TRIAL_ID, ids);
				deleteWhereIn(PlotAttributeValue.class, PlotAttributeValue.COLNAME_TRIAL_ID, ids);
				deleteWhereIn(PlotAttribute.class, PlotAttribute.COLNAME_TRIAL_ID, ids);
				deleteWhereIn(Plot.class, Plot.COLNAME_TRIAL_ID, ids);
				deleteWhereIn(TraitInstance.class, TraitInstance.COLNAME_TRIAL_ID, ids);
				deleteWhereIn(TrialAttribute.class, TrialAttribute.COLNAME_TRIAL_ID, ids);
				trialBundleFunctions.removeItemsFromBundlesById(trialIds);
				deleteWhereIn(Trial.class, Trial.COLNAME_TRIAL_ID, ids);
				return null;
			}

			@Override
			public boolean checkSuccess(Void result) {
				return true;
			}
		});
		// When the batch fails nothing below runs: the plot visit list info stays and no removal
		// is announced.
		if (either.isLeft()) {
			throw new IOException("Unable to delete trials", either.left());
		}
		// The plot visit list info is removed only after the batch has returned without error, so
		// a rolled-back delete leaves it in place.
		for (int trialId : trialIds) {
			removePlotVisitListInfo(trialId);
		}
		// Building a HashSet drops any id passed twice.
		notifyTrialsRemoved(new HashSet<>(ids));
	}

	@Override
	public String readPlotIdentSummaryStringFromDb(Trial trial) throws IOException {
		try {
			// Reads only the summary column, fresh from the table by the trial's id, and not from
			// the Trial object passed in. queryRawFirst gives null when no row matches, and a null
			// column gives null too.
			QueryBuilder<Trial, Integer> qb = dao(Trial.class).queryBuilder();
			qb.selectColumns(Trial.COLNAME_PLOT_IDENT_SUMMARY)
				.where().eq(Trial.COLNAME_TRIAL_ID, trial.getTrialId());
			String[] row = qb.queryRawFirst();
			return row == null ? null : row[0];
		}
		catch (SQLException e) {
			throw new IOException(e);
		}
	}

	@Override
	public List<TrialAttribute> getAllTrialAttributes(int trialId) throws IOException {
		try {
			return queryForTrial(TrialAttribute.class, trialId, null);
		}
		catch (SQLException e) {
			throw new IOException(e);
		}
	}

	// ////////////////////////////////////////////////////////////////////
	// Plots, plot attributes and specimens

	@Override
	public Either<? extends Throwable, Boolean> visitPlotsForTrial(int trialId,
			SampleGroupChoice sampleGroupChoice,
			WithPlotAttributesOption withPlotAttributes,
			TrialItemVisitor<Plot> visitor)
	{
		try {
			// The internal method declares no checked exceptions and reports through Either, so an
			// IOException caught here can come only from creating the sample manager.
			return visitPlotsForTrialInternal(trialId, sampleGroupChoice, withPlotAttributes,
					createSimpleSampleManager(sampleGroupChoice), visitor);
		}
		catch (IOException e) {
			return Either.left(e);
		}
	}

	/**
	 * Each plot gets the SampleManager, which is given the plot's specimens when the choice has
	 * samples. Tags of the choice's sample group are set on plots and specimens when it has tags.
	 */
	@Override
	protected Either<? extends Throwable, Boolean> visitPlotsForTrialInternal(int trialId,
			SampleGroupChoice sampleGroupChoice,
			WithPlotAttributesOption withPlotAttributes,
			SampleManager sampleManager,
			TrialItemVisitor<Plot> plotVisitor)
	{
		try {
			// Plots come ordered by plot id, which is the order the visitor sees them in.
			List<Plot> plots = queryForTrial(Plot.class, trialId, Plot.COLNAME_PLOT_ID);
			Map<Integer, Plot> plotById = new HashMap<>();
			for (Plot plot : plots) {
				plot.setSampleManager(sampleManager);
				// Every plot shares the one manager; plotById lets specimens and attribute values
				// find their plot by id.
				plotById.put(plot.getPlotId(), plot);
			}

			// Without tags the map stays empty, so getSpecimens below sets no labels.
			Map<String, List<Tag>> tagsByKey = Collections.emptyMap();
			if (sampleGroupChoice.isWithTags()) {
				tagsByKey = getTagsByPlotAndSpecimen(trialId, sampleGroupChoice.getSampleGroupId());
				for (Plot plot : plots) {
					// A plot's own tags are keyed under the ORGANISM_NUMBER_IS_PLOT specimen
					// number, the same key tag uses are stored with.
					List<Tag> tags = tagsByKey.get(tagKey(plot.getPlotId(), PlotOrSpecimen.ORGANISM_NUMBER_IS_PLOT));
					if (tags != null) {
						// The map holds only this sample group, keyed by its id.
						plot.setTagsUsing(Collections.singletonMap(sampleGroupChoice.getSampleGroupId(), tags));
					}
				}
			}

			if (sampleGroupChoice.isWithSamples()) {
				// The same tag map is reused, so specimen labels come from the one query. A
				// specimen whose plot is not among the trial's plots is skipped.
				for (Specimen specimen : getSpecimens(trialId, tagsByKey)) {
					Plot plot = plotById.get(specimen.getPlotId());
					if (plot != null) {
						sampleManager.addSpecimen(plot, specimen, false);
					}
				}
			}

			// Attributes are mapped by id so that each value can be given its attribute's name.
			if (WithPlotAttributesOption.WITH_PLOT_ATTRIBUTES == withPlotAttributes) {
				Map<Integer, PlotAttribute> attributeById = new HashMap<>();
				for (PlotAttribute pa : getAllPlotAttributesForTrial(trialId)) {
					attributeById.put(pa.getPlotAttributeId(), pa);
				}
				Map<Integer, List<PlotAttributeValue>> valuesByPlotId = new HashMap<>();
				// Values are read in id order, so each plot's list keeps the order in which they
				// were stored.
				for (PlotAttributeValue pav : queryForTrial(PlotAttributeValue.class, trialId, PlotAttributeValue.COLNAME_PLOT_ATTRIBUTE_VALUE_ID)) {
					List<PlotAttributeValue> list = valuesByPlotId.get(pav.getPlotId());
					if (list == null) {
						list = new ArrayList<>();
						valuesByPlotId.put(pav.getPlotId(), list);
					}
					list.add(pav);
				}
				// A plot without values keeps a null list.
				for (Map.Entry<Integer, List<PlotAttributeValue>> entry : valuesByPlotId.entrySet()) {
					Plot plot = plotById.get(entry.getKey());
					if (plot != null) {
						// The names are set on the values in place, before the list is handed to
						// the plot.
						addPlotAttributeNamesToValues(entry.getValue(), attributeById);
						PackageHelper.setPlotAttributeValues(plot, entry.getValue());
					}
				}
			}

			// The visit starts only after every plot has been filled in, so the visitor never sees
			// a half-built plot.
			return visitAll(plots, plotVisitor);
		}
		catch (SQLException | IOException | IllegalStateException | IllegalArgumentException e) {
			// These two runtime exceptions become a Left along with the checked ones, including
			// any thrown while the visitor consumes a plot.
			return Either.left(e);
		}
	}

	private static String tagKey(int plotId, int specimenNumber) {
		// Plot 12 with specimen 3 gives "3@12"; the plot itself uses the ORGANISM_NUMBER_IS_PLOT
		// number in place of a specimen number.
		return specimenNumber + "@" + plotId;
	}

	/**
	 * The tags on the trial's plots and specimens in the sample group, by tagKey, each list in the
	 * order the tags were put there.
	 */
	private Map<String, List<Tag>> getTagsByPlotAndSpecimen(int trialId, int sampleGroupId) throws SQLException {
		// Every tag is loaded once; a tag use whose tag id has no Tag row is dropped below.
		Map<Integer, Tag> tagById = new HashMap<>();
		for (Tag tag : dao(Tag.class).queryForAll()) {
			tagById.put(tag.getTagId(), tag);
		}
		QueryBuilder<TagPlotUse, Integer> qb = dao(TagPlotUse.class).queryBuilder();
		// Ordering by the use id is what keeps each list in the order the tags were put on.
		qb.orderBy(TagPlotUse.COLNAME_TAG_PLOT_USE_ID, true)
			.where().eq(TagPlotUse.COLNAME_TRIAL_ID, trialId)
			.and().eq(TagPlotUse.COLNAME_SAMPLE_GROUP_ID, sampleGroupId);
		Map<String, List<Tag>> result = new HashMap<>();
		for (TagPlotUse use : qb.query()) {
			Tag tag = tagById.get(use.getTagId());
			if (tag != null) {
				String key = tagKey(use.getPlotId(), use.getSpecimenNumber());
				List<Tag> list = result.get(key);
				if (list == null) {
					list = new ArrayList<>();
					result.put(key, list);
				}
				list.add(tag);
			}
		}
		return result;
	}

	/**
	 * The trial's specimens by plot and specimen number, with the labels of their tags.
	 */
	private List<Specimen> getSpecimens(int trialId, Map<String, List<Tag>> tagsByKey) throws SQLException {
		QueryBuilder<Specimen, Integer> qb = dao(Specimen.class).queryBuilder();
		qb.orderBy(Specimen.COLNAME_PLOT_ID, true)
			.orderBy(Specimen.COLNAME_SPECIMEN_NUMBER, true)
			.where().eq(Specimen.COLNAME_TRIAL_ID, trialId);
		List<Specimen> specimens = qb.query();
		for (Specimen specimen : specimens) {
			// Labels are set only when tags are found; a specimen without tags keeps the labels
			// its row was loaded with.
			List<Tag> tags = tagsByKey.get(tagKey(specimen.getPlotId(), specimen.getSpecimenNumber()));
			if (tags != null) {
				List<String> labels = new ArrayList<>();
				for (Tag tag : tags) {
					labels.add(tag.getLabel());
				}
				specimen.setTagLabels(labels);
			}
		}
		return specimens;
	}

	@Override
	public void savePlot(Plot plot, boolean update) throws IOException {
		try {
			// Here the caller's flag picks create or update, unlike saveTrial, which goes by the
			// id.
			if (update) {
				dao(Plot.class).update(plot);
			}
			else {
				dao(Plot.class).create(plot);
			}
		}
		catch (SQLException e) {
			throw new IOException("Unable to save " + plot, e);
		}
	}

	@Override
	public int getPlotCount(Trial trial) throws IOException {
		try {
			QueryBuilder<Plot, Integer> qb = dao(Plot.class).queryBuilder();
			qb.where().eq(Plot.COLNAME_TRIAL_ID, trial.getTrialId());
			// ORMLite gives the count as a long; it is cast to int.
			return (int) qb.countOf();
		}
		catch (SQLException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Plots belong to the trial, whatever the sample group.
	 */
	@Override
	public void visitPlotPositions(int trialId, SampleGroupChoice sampleGroupChoice, Closure<PlotPosition> visitor)
			throws IOException
	{
		try {
			QueryBuilder<Plot, Integer> qb = dao(Plot.class).queryBuilder();
			// Only the column and row are selected, so the other fields of these Plot objects are
			// left unset; just the positions are passed on.
			qb.selectColumns(Plot.COLNAME_PLOT_COLUMN, Plot.COLNAME_PLOT_ROW)
				.where().eq(Plot.COLNAME_TRIAL_ID, trialId);
			for (Plot plot : qb.query()) {
				visitor.execute(new PlotPosition(plot.getPlotColumn(), plot.getPlotRow()));
			}
		}
		catch (SQLException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void setPlotTags(Plot plot, int specimenNumber, PlotOrSpecimen plotOrSpecimen,
			int sampleGroupId, List<Tag> tags, Set<Tag> removedTags)
			throws IOException
	{
		try {
			Dao<TagPlotUse, Integer> useDao = dao(TagPlotUse.class);
			QueryBuilder<TagPlotUse, Integer> qb = useDao.queryBuilder();
			qb.where().eq(TagPlotUse.COLNAME_PLOT_ID, plot.getPlotId())
				.and().eq(TagPlotUse.COLNAME_SPECIMEN_NUMBER, specimenNumber)
				.and().eq(TagPlotUse.COLNAME_SAMPLE_GROUP_ID, sampleGroupId);
			// Set.add returns false for an id already present, so a tag that is already stored or
			// repeated in the list gets only one row. With {2} stored and tags [2, 5, 5], only one
			// row, for 5, is created.
			Set<Integer> tagIds = new HashSet<>();
			for (TagPlotUse use : qb.query()) {
				tagIds.add(use.getTagId());
			}
			for (Tag tag : tags) {
				if (tagIds.add(tag.getTagId())) {
					// The use takes its trial id from the plot.
					useDao.create(new TagPlotUse(plot.getTrialId(), plot.getPlotId(), specimenNumber, sampleGroupId, tag.getTagId()));
				}
			}
			// A null or empty set skips the delete. Removal runs after the adds, so a tag in both
			// tags and removedTags ends up removed.
			if (removedTags != null && ! removedTags.isEmpty()) {
				List<Integer> removedIds = new ArrayList<>();
				for (Tag tag : removedTags) {
					removedIds.add(tag.getTagId());
				}
				DeleteBuilder<TagPlotUse, Integer> db = useDao.deleteBuilder();
				db.where().eq(TagPlotUse.COLNAME_PLOT_ID, plot.getPlotId())
					.and().eq(TagPlotUse.COLNAME_SPECIMEN_NUMBER, specimenNumber)
					.and().eq(TagPlotUse.COLNAME_SAMPLE_GROUP_ID, sampleGroupId)
					.and().in(TagPlotUse.COLNAME_TAG_ID, removedIds);
				db.delete();
			}
		}
		catch (SQLException e) {
			throw new IOException("Unable to set the tags of " + plot, e);
		}
	}

	@Override
	public List<PlotAttribute> getAllPlotAttributesForTrial(int trialId) throws IOException {
		try {
			return queryForTrial(PlotAttribute.class, trialId, PlotAttribute.COLNAME_PLOT_ATTRIBUTE_ID);
		}
		catch (SQLException e) {
			throw new IOException(e);
		}
	}

	@Override
	public Either<? extends Throwable, Boolean> visitPlotAttributesForTrial(int trialId,
			TrialItemVisitor<PlotAttribute> visitor)
	{
		try {
			return visitAll(getAllPlotAttributesForTrial(trialId), visitor);
		}
		catch (IOException e) {
			return Either.left(e);
		}
	}

	@Override
	public List<PlotAttributeValue> getPlotAttributeValues(int trialId, int plotId) throws IOException {
		try {
			QueryBuilder<PlotAttributeValue, Integer> qb = dao(PlotAttributeValue.class).queryBuilder();
			qb.where().eq(PlotAttributeValue.COLNAME_TRIAL_ID, trialId)
				.and().eq(PlotAttributeValue.COLNAME_PLOT_ID, plotId);
			return qb.query();
		}
		catch (SQLException e) {
			throw new IOException(e);
		}
	}

	/**
	 * The values come by plot id, so those of one plot arrive together.
	 */
	@Override
	public Either<? extends Throwable, Boolean> visitPlotAttributeValuesForTrial(int trialId,
			TrialItemVisitor<PlotAttributeValue> visitor)
	{
		try {
			QueryBuilder<PlotAttributeValue, Integer> qb = dao(PlotAttributeValue.class).queryBuilder();
			qb.orderBy(PlotAttributeValue.COLNAME_PLOT_ID, true)
				.orderBy(PlotAttributeValue.COLNAME_PLOT_ATTRIBUTE_VALUE_ID, true)
				.where().eq(PlotAttributeValue.COLNAME_TRIAL_ID, trialId);
			return visitAll(qb.query(), visitor);
		}
		catch (SQLException | IOException e) {
			return Either.left(e);
		}
	}

	@Override
	public void deletePlotAttributeAndPlotAttributeValue(List<PlotAttribute> plotAttributes,
			List<PlotAttributeValue> plotAttributeValues)
			throws IOException
	{
		try {
			// Empty lists are skipped, and values are deleted before the attributes they belong
			// to. Each row is deleted by its id.
			if (! plotAttributeValues.isEmpty()) {
				dao(PlotAttributeValue.class).delete(plotAttributeValues);
			}
			if (! plotAttributes.isEmpty()) {
				dao(PlotAttribute.class).delete(plotAttributes);
			}
		}
		catch (SQLException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Specimens come by plot and specimen number, with the labels of their tags in the KDSmart
	 * sample group.
	 */
	@Override
	public void visitSpecimensForTrial(int trialId, Predicate<Specimen> visitor) throws IOException {
		try {
			// Specimen tags are always read from the KDSmart sample group here, with no choice
			// passed in.
			Map<String, List<Tag>> tagsByKey = getTagsByPlotAndSpecimen(trialId,
					SampleGroupChoice.KDSMART_SAMPLE_GROUP.getSampleGroupId());
			for (Specimen specimen : getSpecimens(trialId, tagsByKey)) {
				// A false from the predicate ends the visit; the rest of the specimens are not
				// offered.
				if (! visitor.evaluate(specimen)) {
					break;
				}
			}
		}
		catch (SQLException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void saveSpecimen(Specimen specimen, boolean update) throws IOException {
		try {
			if (update) {
				dao(Specimen.class).update(specimen);
			}
			else {
				dao(Specimen.class).create(specimen);
			}
		}
		catch (SQLException e) {
			throw new IOException("Unable to save " + specimen, e);
		}
	}

	// ////////////////////////////////////////////////////////////////////
	// Traits and trait instances

	@Override
	public List<Trait> getTraits() throws IOException {
		try {
			return new ArrayList<>(dao(Trait.class).queryForAll());
		}
		catch (SQLException e) {
			throw new IOException(e);
		}
	}

	@Override
	public Map<Integer, Trait> getTraitMap() throws IOException {
		Map<Integer, Trait> result = new HashMap<>();
		for (Trait trait : getTraits()) {
			// Keyed by trait id, which is how trait instances refer to their trait.
			result.put(trait.getTraitId(), trait);
		}
		return result;
	}

	@Override
	public Trait getTrait(int traitId) throws IOException {
		try {
			return dao(Trait.class).queryForId(traitId);
		}
		catch (SQLException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void saveTrait(Trait trait, boolean update, boolean notify) throws IOException {
		try {
			if (update) {
				dao(Trait.class).update(trait);
			}
			else {
				dao(Trait.class).create(trait);
			}
		}
		catch (SQLException e) {
			throw new IOException("Unable to save Trait " + trait.getTraitName(), e);
		}
		if (notify) {
			if (update) {
				notifyTraitChanged(trait);
			}
			else {
				notifyTraitAdded(trait);
			}
		}
	}

	@Override
	public void deleteTraits(final int[] traitIds) throws IOException {
		Either<Exception, Void> either = doBatch(new BatchHandler<Void>() {
			@Override
			public Void call() throws Exception {
				// Memberships are removed before the trait rows, and both steps are in one batch,
				// so they stand or fall together.
				traitBundleFunctions.removeItemsFromBundlesById(traitIds);
				deleteWhereIn(Trait.class, Trait.COLNAME_TRAIT_ID, asList(traitIds));
				return null;
			}

			@Override
			public boolean checkSuccess(Void result) {
				return true;
			}
		});
		if (either.isLeft()) {
			throw new IOException("Unable to delete traits", either.left());
		}
		// Removal is announced only once the batch has returned without error.
		notifyTraitsRemoved(traitIds);
	}

	@Override
	public void visitTraitInstancesForTrial(int trialId, WithTraitOption withTraitOption,
			Predicate<TraitInstance> visitor)
			throws IOException
	{
		// A trait map is built only when the option asks for traits; otherwise null is passed, and
		// the method below reads the traits itself only when CALC traits have to be left out.
		visitTraitInstancesForTrial(trialId,
				withTraitOption.shouldReturnTraits() ? getTraitMap() : null,
				withTraitOption.includesCALC(),
				visitor);
	}

	/**
	 * Instances come in the order they were stored. Leaving out CALC traits needs the traits, so
	 * they are read when no map is given.
	 */
	@Override
	protected void visitTraitInstancesForTrial(int trialId, Map<Integer, Trait> traitMap,
			boolean includeCalcTraits, Predicate<TraitInstance> traitInstanceVisitor)
			throws IOException
	{
		Map<Integer, Trait> traitById = traitMap;
		// Traits read here serve only to filter: ti.trait is set below only when the caller
		// supplied traitMap.
		if (traitById == null && ! includeCalcTraits) {
			traitById = getTraitMap();
		}
		List<TraitInstance> traitInstances;
		try {
			traitInstances = queryForTrial(TraitInstance.class, trialId, TraitInstance.COLNAME_TRAIT_INSTANCE_ID);
		}
		catch (SQLException e) {
			throw new IOException(e);
		}
		for (TraitInstance ti : traitInstances) {
			Trait trait = traitById == null ? null : traitById.get(ti.getTraitId());
			// An instance whose trait is not in the map has a null trait, so it is kept even when
			// CALC traits are left out.
			if (! includeCalcTraits && trait != null && TraitDataType.CALC == trait.getTraitDataType()) {
				continue;
			}
			if (traitMap != null) {
				ti.trait = trait;
			}
			// A false from the visitor ends the loop, so the later instances are not offered.
			if (! traitInstanceVisitor.evaluate(ti)) {
				break;
			}
		}
	}

	@Override
	public List<TraitInstance> getTraitInstances(int trialId, WithTraitOption withTraitOption) throws IOException {
		// The visitor always returns true, so every instance the option admits is collected.
		final List<TraitInstance> result = new ArrayList<>();
		visitTraitInstancesForTrial(trialId, withTraitOption, new Predicate<TraitInstance>() {
			@Override
			public boolean evaluate(TraitInstance ti) {
				result.add(ti);
				return true;
			}
		});
		return result;
	}

	// ////////////////////////////////////////////////////////////////////
	// Samples and media files

	/**
	 * Samples are all in the KDSmart sample group (0).
	 */
	@Override
	public void visitSamplesForTrial(SampleGroupChoice sampleGroupChoice, int trialId,
			SampleOrder sampleOrder, TrialItemVisitor<Sample> visitor)
			throws IOException
	{
		// A choice without samples still sets the expected count, to 0, so the visitor learns that
		// no items are coming.
		if (! sampleGroupChoice.isWithSamples()) {
			visitor.setExpectedItemCount(0);
			return;
		}
		try {
			QueryBuilder<SampleImpl, Integer> qb = dao(SampleImpl.class).queryBuilder();
			// Any other order adds no ORDER BY, so the order is whatever SQLite returns.
			if (SampleOrder.ALL_GROUPED_BY_PLOT == sampleOrder) {
				qb.orderBy(SampleImpl.COLNAME_PLOT_ID, true)
					.orderBy(SampleImpl.COLNAME_SPECIMEN_NUMBER, true)
					.orderBy(SampleImpl.COLNAME_TRAIT_ID, true)
					.orderBy(SampleImpl.COLNAME_TRAIT_INSTANCE_NUMBER, true);
			}
			qb.where().eq(SampleImpl.COLNAME_TRIAL_ID, trialId);
			// The Either from visitAll is dropped, so the caller is not told whether the visitor
			// stopped early.
			visitAll(new ArrayList<Sample>(qb.query()), visitor);
		}
		catch (SQLException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void addMediaFileRecord(MediaFileRecord mediaFileRecord) throws IOException {
		try {
			dao(MediaFileRecord.class).create(mediaFileRecord);
		}
		catch (SQLException e) {
			throw new IOException("Unable to record " + mediaFileRecord.filePath, e);
		}
	}

	/**
	 * A choice without a sample group visits none.
	 */
	@Override
	public void visitMediaFileRecords(SampleGroupChoice sampleGroupChoice, int trialId, Integer plotId,
			Closure<MediaFileRecord> visitor)
			throws IOException
	{
		if (! sampleGroupChoice.isWithSamples()) {
			return;
		}
		try {
			QueryBuilder<MediaFileRecord, Integer> qb = dao(MediaFileRecord.class).queryBuilder();
			// The Where is kept in a variable so that the optional plot clause can be added after
			// it.
			Where<MediaFileRecord, Integer> where = qb.where();
			where.eq(MediaFileRecord.COLNAME_TRIAL_ID, trialId)
				.and().eq(MediaFileRecord.COLNAME_SAMPLE_GROUP_ID, sampleGroupChoice.getSampleGroupId());
			// A null plotId means media files of every plot in the trial.
			if (plotId != null) {
				where.and().eq(MediaFileRecord.COLNAME_PLOT_ID, plotId);
			}
			for (MediaFileRecord mfr : qb.query()) {
				visitor.execute(mfr);
			}
		}
		catch (SQLException e) {
			throw new IOException(e);
		}
	}

	// ////////////////////////////////////////////////////////////////////
	// Tags

	@Override
	public List<Tag> getTags() throws IOException {
		try {
			return new ArrayList<>(dao(Tag.class).queryForAll());
		}
		catch (SQLException e) {
			throw new IOException(e);
		}
	}

	@Override
	public List<Tag> getAllTags() throws IOException {
		// Gives the same result as getTags: every stored tag.
		return getTags();
	}

	@Override
	public void addOrSaveTag(Tag tag) throws IOException {
		// create writes the new id into the tag, so the id from before the write (not positive for
		// a new tag) is kept for the notification, which uses it to tell an add from a change.
		int origTagId = tag.getTagId();
		try {
			if (origTagId <= 0) {
				dao(Tag.class).create(tag);
			}
			else {
				dao(Tag.class).update(tag);
			}
		}
		catch (SQLException e) {
			throw new IOException("Unable to save Tag " + tag.getLabel(), e);
		}
		notifyTagAddedOrChanged(origTagId, tag);
	}

	@Override
	public void deleteTags(final int[] tagIds) throws IOException {
		Either<Exception, Void> either = doBatch(new BatchHandler<Void>() {
			@Override
			public Void call() throws Exception {
				// Memberships go first, then the tag rows, both in one batch.
				tagBundleFunctions.removeItemsFromBundlesById(tagIds);
				deleteWhereIn(Tag.class, Tag.COLNAME_TAG_ID, asList(tagIds));
				return null;
			}

			@Override
			public boolean checkSuccess(Void result) {
				return true;
			}
		});
		if (either.isLeft()) {
			throw new IOException("Unable to delete tags", either.left());
		}
		notifyTagsRemoved(tagIds);
	}

	@Override
	public void visitTagsForTrial(int trialId, Predicate<TagPlotUse> visitor) throws IOException {
		try {
			// Uses come in the order they were stored, by their own id.
			for (TagPlotUse use : queryForTrial(TagPlotUse.class, trialId, TagPlotUse.COLNAME_TAG_PLOT_USE_ID)) {
				if (! visitor.evaluate(use)) {
					break;
				}
			}
		}
		catch (SQLException e) {
			throw new IOException(e);
		}
	}

	// ////////////////////////////////////////////////////////////////////
	// Bundles

	@Override
	public List<TrialBundle> getTrialBundles(String allTrialsBundleNameOrNull) throws IOException {
		// The bundle methods hand their work to the matching BundleFunctions; the ones that add
		// something also notify.
		return trialBundleFunctions.getBundles(allTrialsBundleNameOrNull);
	}

	@Override
	public TrialBundle getTrialBundleByName(String bundleName) throws IOException {
		return trialBundleFunctions.getBundleByName(bundleName);
	}

	@Override
	public TrialBundle addTrialBundle(String bundleName, List<Trial> trials) throws IOException {
		TrialBundle bundle = trialBundleFunctions.addBundle(bundleName, trials);
		notifyTrialBundleAdded(bundle);
		return bundle;
	}

	@Override
	public List<Trial> addTrialsToBundle(List<Trial> trials, TrialBundle bundle) throws IOException {
		List<Trial> added = trialBundleFunctions.addItemsToBundle(bundle, trials);
		// An empty result sends no notification.
		if (! added.isEmpty()) {
			notifyEntitiesAddedToTrialBundle(bundle, added);
		}
		return added;
	}

	@Override
	public List<TagBundle> getTagBundles(String allTagsBundleNameOrNull) throws IOException {
		return tagBundleFunctions.getBundles(allTagsBundleNameOrNull);
	}

	@Override
	public List<TagBundle> getTagBundlesContaining(Tag tag) throws IOException {
		return tagBundleFunctions.getBundlesContaining(tag);
	}

	@Override
	public TagBundle addTagBundle(String bundleName, List<Tag> tags) throws IOException {
		TagBundle bundle = tagBundleFunctions.addBundle(bundleName, tags);
		notifyTagBundleAdded(bundle);
		return bundle;
	}

	@Override
	public TagBundle addTagBundleOutsideBatch(String bundleName, List<Tag> tags) throws IOException {
		// It notifies the same way as addTagBundle; only the BundleFunctions call differs.
		TagBundle bundle = tagBundleFunctions.addBundleWithoutBatch(bundleName, tags);
		notifyTagBundleAdded(bundle);
		return bundle;
	}

	@Override
	public List<Tag> addTagsToBundle(List<Tag> tags, TagBundle bundle) throws IOException {
		List<Tag> added = tagBundleFunctions.addItemsToBundle(bundle, tags);
		if (! added.isEmpty()) {
			notifyEntitiesAddedToTagBundle(bundle, added);
		}
		return added;
	}

	@Override
	public List<TraitBundle> getTraitBundles(String allTraitsBundleNameOrNull) throws IOException {
		return traitBundleFunctions.getBundles(allTraitsBundleNameOrNull);
	}

	@Override
	public List<TraitBundle> getTraitBundlesContaining(Trait trait) throws IOException {
		return traitBundleFunctions.getBundlesContaining(trait);
	}

	@Override
	public TraitBundle addTraitBundle(String bundleName, List<Trait> traits) throws IOException {
		TraitBundle bundle = traitBundleFunctions.addBundle(bundleName, traits);
		notifyTraitBundleAdded(bundle);
		return bundle;
	}

	@Override
	public TraitBundle addTraitBundleWithoutBatch(String bundleName, List<Trait> traits) throws IOException {
		TraitBundle bundle = traitBundleFunctions.addBundleWithoutBatch(bundleName, traits);
		notifyTraitBundleAdded(bundle);
		return bundle;
	}

	@Override
	public List<Trait> addTraitsToBundle(List<Trait> traits, TraitBundle bundle) throws IOException {
		List<Trait> added = traitBundleFunctions.addItemsToBundle(bundle, traits);
		if (! added.isEmpty()) {
			notifyEntitiesAddedToTraitBundle(bundle, added);
		}
		return added;
	}

	// ////////////////////////////////////////////////////////////////////
	// Demo data and import data

	/**
	 * Empties every table and removes the plot visit lists.
	 */
	@Override
	protected void clearOutAllDatabaseTables() throws DatabaseConstructionException {
		try {
			// The tables are emptied in one transaction; if that fails, the exception is thrown
			// before the plot visit lists are touched.
			KDSmartDatabaseUpgrader.clearAllTables(sqliteHelper);
		}
		catch (SQLException e) {
			throw new DatabaseConstructionException("Unable to clear the tables of " + databaseName, e);
		}
		removeAllPlotVisitListInfos();
	}

	@Override
	protected DemoEntityFactory createDemoEntityFactory() {
		return new DemoEntityFactory() {
			// Each entity goes through create, so its table follows its runtime class, and a
			// failure names the entity in the IOException.
			private void add(Object entity) throws IOException {
				try {
					create(entity);
				}
				catch (SQLException e) {
					throw new IOException("Unable to create " + entity, e);
				}
			}

			@Override
			public void addTag(Tag tag) throws IOException {
				add(tag);
			}

			@Override
			public void addTrait(Trait trait) throws IOException {
				add(trait);
			}

			@Override
			public void addTrial(Trial trial) throws IOException {
				add(trial);
			}

			@Override
			public void addTrialAttribute(TrialAttribute trialAttribute) throws IOException {
				add(trialAttribute);
			}

			@Override
			public void addPlotAttribute(PlotAttribute plotAttribute) throws IOException {
				add(plotAttribute);
			}

			@Override
			public void addPlot(Plot plot) throws IOException {
				add(plot);
			}

			@Override
			public void addPlotAttributeValue(PlotAttributeValue plotAttributeValue) throws IOException {
				add(plotAttributeValue);
			}

			@Override
			public void addSpecimen(Specimen specimen) throws IOException {
				add(specimen);
			}

			@Override
			public void addTraitInstance(TraitInstance traitInstance) throws IOException {
				add(traitInstance);
			}

			@Override
			public void addSample(Sample sample) throws IOException {
				// The Sample is stored in the table of its runtime class.
				add(sample);
			}
		};
	}

	@Override
	protected ImportDataProviderFactory getImportDataProviderFactory() {
		// Nothing is overridden, so this factory offers only what ImportDataProviderFactory itself
		// provides.
		return new ImportDataProviderFactory() {
		};
	}

	// ////////////////////////////////////////////////////////////////////
	// Change notification: logged only

	private void logChange(String what, Object detail) {
		// Logged at debug level under the database name; the detail is joined in by string
		// concatenation, so lists show their toString.
		logProvider.d(databaseName, what + ": " + detail);
	}

	@Override
	public void notifyTrialChanged(Trial trial) {
		logChange("Trial changed", trial.getTrialName());
	}

	@Override
	public void notifyTrialAdded(Trial trial) {
		logChange("Trial added", trial.getTrialName());
	}

	@Override
	public void notifyTraitChanged(Trait trait) {
		logChange("Trait changed", trait.getTraitName());
	}

	@Override
	public void notifyTraitAdded(Trait trait) {
		logChange("Trait added", trait.getTraitName());
	}

	@Override
	public void notifyTraitListChanged(int selectedTraitId) {
		logChange("Trait list changed, selected", selectedTraitId);
	}

	@Override
	public void notifyTagListChanged(int selectedTagId) {
		logChange("Tag list changed, selected", selectedTagId);
	}

	@Override
	protected void notifyTrialsRemoved(Set<Integer> checked) {
		logChange("Trials removed", checked);
	}

	@Override
	protected void notifyTrialListChanged(int selectedTrialId) {
		logChange("Trial list changed, selected", selectedTrialId);
	}

	@Override
	protected void notifyTraitsRemoved(int[] ids) {
		// The int array is boxed into a list so that the log shows the ids and not an array
		// reference.
		logChange("Traits removed", asList(ids));
	}

	@Override
	protected void notifyTagChanged(Tag entity) {
		logChange("Tag changed", entity.getLabel());
	}

	@Override
	protected void notifyTagAdded(Tag entity) {
		logChange("Tag added", entity.getLabel());
	}

	@Override
	protected void notifySampleAdded(Sample s) {
		logChange("Sample added", s);
	}

	@Override
	protected void notifySampleChanged(Sample s) {
		logChange("Sample changed", s);
	}

	@Override
	protected void notifyTagsRemoved(int[] checked) {
		// Boxed for the log for the same reason as notifyTraitsRemoved.
		logChange("Tags removed", asList(checked));
	}

	@Override
	protected void notifyEntitiesAddedToTagBundle(TagBundle bundle, List<Tag> entities) {
		// The bundle name goes in the message text; the tags are shown by the list's toString.
		logChange("Added to TagBundle " + bundle.getBundleName(), entities);
	}

	@Override
	protected void notifyEntitiesRemovedFromTagBundle(TagBundle bundle, List<Tag> entities) {
		logChange("Removed from TagBundle " + bundle.getBundleName(), entities);
	}

	@Override
	protected void notifyEntitiesAddedToTraitBundle(TraitBundle bundle, List<Trait> entities) {
		logChange("Added to TraitBundle " + bundle.getBundleName(), entities);
	}

	@Override
	protected void notifyEntitiesRemovedFromTraitBundle(TraitBundle bundle, List<Trait> entities) {
		logChange("Removed from TraitBundle " + bundle.getBundleName(), entities);
	}

	@Override
	protected void notifyEntitiesAddedToTrialBundle(TrialBundle bundle, List<Trial> entities) {
		logChange("Added to TrialBundle " + bundle.getBundleName(), entities);
	}

	@Override
	protected void notifyEntitiesRemovedFromTrialBundle(TrialBundle bundle, List<Trial> entities) {
		logChange("Removed from TrialBundle " + bundle.getBundleName(), entities);
	}

	@Override
	protected void notifyTagBundleAdded(TagBundle bundle) {
		logChange("TagBundle added", bundle.getBundleName());
	}

	@Override
	protected void notifyTagBundleRemoved(TagBundle bundle) {
		logChange("TagBundle removed", bundle.getBundleName());
	}

	@Override
	protected void notifyTraitBundleAdded(TraitBundle bundle) {
		logChange("TraitBundle added", bundle.getBundleName());
	}

	@Override
	protected void notifyTraitBundleRemoved(TraitBundle bundle) {
		logChange("TraitBundle removed", bundle.getBundleName());
	}

	@Override
	protected void notifyTrialBundleAdded(TrialBundle bundle) {
		logChange("TrialBundle added", bundle.getBundleName());
	}

	@Override
	protected void notifyTrialBundleRemoved(TrialBundle bundle) {
		logChange("TrialBundle removed", bundle.getBundleName());
	}
}
