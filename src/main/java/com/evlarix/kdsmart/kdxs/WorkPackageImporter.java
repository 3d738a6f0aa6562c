/*
 * Imports a work package into the local database: a trial with its attributes, plots, specimens,
 * trait instances and samples, plus traits, tags and trait, tag and trial bundles.
 * importWorkPackage and importFile each run processWorkPackage inside kdsmartDatabase.doBatch,
 * copy attachments only when no errors were collected, and then print a report. processWorkPackage
 * calls doImportTrial first and then the trait, tag and bundle imports. doImportTrial works in a
 * fixed order: trial info, tags, traits, trait instances, plots, specimens, samples, plot
 * attribute values, elapsed-days conversion and finally one bulk write of the samples. Problems
 * are collected in the WorkPackage's errors and warnings lists, and most database writes only
 * happen while errors is still empty. The nested stores match import items to database items by
 * name, lowercased for traits and plot attributes, never by import id.
 */
package com.evlarix.kdsmart.kdxs;

import com.evlarix.daldb.InvalidRuleException;
import com.evlarix.daldb.ValidationRule;
import com.evlarix.kdsmart.db.BatchHandler;
import com.evlarix.kdsmart.db.EnvironmentProvider;
import com.evlarix.kdsmart.db.KDSmartDatabase;
import com.evlarix.kdsmart.db.csvio.KDSmartUriDocFileProvider;
import com.evlarix.kdsmart.db.entities.KDSmartDbEntity;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotAttribute;
import com.evlarix.kdsmart.db.entities.PlotAttributeValue;
import com.evlarix.kdsmart.db.entities.PlotIdentOption;
import com.evlarix.kdsmart.db.entities.PlotIdentSummary;
import com.evlarix.kdsmart.db.entities.Sample;
import com.evlarix.kdsmart.db.entities.Specimen;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitDataType;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.kdsmart.db.entities.TraitValue;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.entities.TrialAttribute;
import com.evlarix.kdsmart.db.util.CopyOnImport;
import com.evlarix.kdsmart.db.util.CreateItemException;
import com.evlarix.kdsmart.db.util.ElapsedDaysException;
import com.evlarix.kdsmart.db.util.ItemConsumerHelper;
import com.evlarix.kdsmart.db.util.Util;
import com.evlarix.kdsmart.kdxs.wpsupp.CombinedPlotStore;
import com.evlarix.kdsmart.kdxs.wpsupp.TagBundleStore;
import com.evlarix.kdsmart.kdxs.wpsupp.TagStore;
import com.evlarix.kdsmart.kdxs.wpsupp.TraitBundleStore;
import com.evlarix.kdsmart.kdxs.wpsupp.TrialBundleStore;
import com.evlarix.kdsmart.scoring.IntRange;
import com.evlarix.util.Check;
import com.evlarix.util.Either;
import com.evlarix.util.LogProvider;
import com.evlarix.util.Pair;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections15.Bag;
import org.apache.commons.collections15.Closure;
import org.apache.commons.collections15.Predicate;
import org.apache.commons.collections15.bag.HashBag;

/**
 * Subclasses supply the platform-specific parts: whether elapsed-days values must be integers, how
 * the import helper is prepared for a trial id, and whether the code runs on KDSmart itself, which
 * changes how existing trials and plot attribute values are handled.
 */
public abstract class WorkPackageImporter {

	/** Same for entire import of a single WorkPackage */
	protected final Date importDate = new Date();

	/**
	 * Used for every lookup and write in the nested stores and process methods, so all of them
	 * work against the same database that doBatch wraps.
	 */
	private final KDSmartDatabase kdsmartDatabase;
	/**
	 * Supplies output (println, printError), attachment folders, bulk adds of traits and samples,
	 * empty Sample instances and the flag that turns differing trial attribute values into
	 * warnings instead of errors.
	 */
	protected final WorkPackageImportHelper importHelper;
	/**
	 * Taken from the database once at construction; createNewItemInDatabase and
	 * updateItemInDatabase on it are the single-item write path used throughout the import.
	 */
	protected final ItemConsumerHelper itemConsumerHelper;

	/**
	 * Passed straight to TraitValue.ensureTraitValueOkForElapsedDays when sample values of
	 * ELAPSED_DAYS traits are checked in convertElapsedDaysSampleValues.
	 */
	protected abstract boolean elapsedDaysShouldBeInteger();

	/**
	 * The item helper is read from kdsdb here, so kdsdb must be non-null.
	 */
	public WorkPackageImporter(KDSmartDatabase kdsdb, WorkPackageImportHelper helper) {
		this.kdsmartDatabase = kdsdb;
		this.importHelper = helper;
		this.itemConsumerHelper = kdsmartDatabase.getItemConsumerHelper();
	}

	/**
	 * Imports an already-read package. The report is printed only when the batch returns TRUE,
	 * that is when no errors were collected; a package with errors comes back as FALSE and prints
	 * nothing.
	 */
	public void importWorkPackage(final WorkPackage workPackage,
			final EnvironmentProvider environmentProvider) 
	throws PackageImportException 
	{
		// One-element array so the anonymous BatchHandler can pass the attachment count back to
		// this method, which a plain local variable cannot do.
		final int []attachmentCount = new int[1];
		
		BatchHandler<Boolean> callable = new BatchHandler<Boolean>() {
			
			@Override
			public Boolean call() throws Exception {
				// Exceptions from processing escape call(); doBatch then hands them back as the
				// left side of the Either that is checked below.
				if (! processWorkPackage(workPackage)) {
					return Boolean.FALSE;
				}
				
				// only if no errors have occurred...do we try to copy the attachments
				if (workPackage.errors.isEmpty()) {
					attachmentCount[0] = extractAttachments(workPackage, environmentProvider);
					
					// Reached only after a clean import and attachment copy, so listeners hear
					// about created items only for a successful package.
					itemConsumerHelper.notifyCreatedTTT();
				}
				
				// Errors collected during processing yield FALSE, which checkSuccess below treats
				// as failure.
				return Boolean.valueOf(workPackage.errors.isEmpty());
			}
			
			@Override
			public boolean checkSuccess(Boolean result) {
				// A null result counts as failure, just like FALSE.
				return result != null && result.booleanValue();
			}
		};
		
		// doBatch runs the handler and returns either the exception raised inside it (left) or the
		// handler's result (right).
		Either<Exception,Boolean> either = kdsmartDatabase.doBatch(callable);
		if (! either.isRight()) {
			Exception err = either.left();
			// A PackageImportException is rethrown unchanged so its message reaches the caller;
			// any other exception is wrapped in one.
			if (err instanceof PackageImportException) {
				throw (PackageImportException) err;
			}
			throw new PackageImportException(err);
		}
		
		Boolean result = either.right();
		// Report only on success; a FALSE result means errors were collected and the method
		// returns quietly, leaving them in workPackage.errors.
		if (result != null && result.booleanValue()) {
			report(workPackage, attachmentCount[0]);
		}
	}
	
	/**
	 * Reads a package from a plain file (left) or from a URI document provider (right), imports it
	 * inside one batch and returns it with its errors and warnings filled in. Unlike
	 * importWorkPackage, the report is printed whenever doBatch returns a package, whatever its
	 * error list holds.
	 */
	public WorkPackage importFile(Either<File,KDSmartUriDocFileProvider> workPackageFile,
			LogProvider logProvider, 
			final EnvironmentProvider environmentProvider) 
	throws PackageImportException
	{
		final int []attachmentCount = new int[1];

		BatchHandler<WorkPackage> callable = new BatchHandler<WorkPackage>() {
			public WorkPackage call() throws Exception {
				// processData returns a read failure as the left side; throwing it here makes
				// doBatch report it, and it is then wrapped in a PackageImportException below.
				Either<IOException,WorkPackage> wp = processData(workPackageFile, logProvider);
				if (wp.isLeft()) {
					throw wp.left();
				}
				// Attachments are copied only for an error-free package, so a failed import leaves
				// no attachment files behind.
				if (wp.isRight() && wp.right().errors.isEmpty()) {
					attachmentCount[0] = extractAttachments(wp.right(), environmentProvider);
				}
				return wp.right();
			}
			
			// Success means the returned package has an empty error list.
			public boolean checkSuccess(WorkPackage wp) {
				return wp.errors.isEmpty();
			}
		};
		
		Either<Exception,WorkPackage> either = kdsmartDatabase.doBatch(callable);

		if (! either.isRight()) {
			Exception err = either.left();
			if (err instanceof PackageImportException) {
				throw (PackageImportException) err;
			}
			throw new PackageImportException(err);
		}
		
		WorkPackage workPackage = either.right();
		

		// Printed for both clean and erroneous packages returned by doBatch; the attachment count
		// stays 0 if extraction was skipped.
		report(workPackage, attachmentCount[0]);
		return workPackage;
	}

	/**
	 * Copies picture and audio attachments into folders that belong to the database trial and
	 * returns how many were copied. Packages without a trial, or whose trial import failed, give 0
	 * because databaseTrial is only set at the very end of a successful doImportTrial.
	 */
	private int extractAttachments(WorkPackage workPackage,
			EnvironmentProvider environmentProvider) throws PackageImportException {
		int result = 0;

		if (workPackage.databaseTrial!=null) {  // no trial was created
			File picturesAttachmentFolder = importHelper.getPicturesAttachmentFolder(workPackage.databaseTrial.getTrialId(), environmentProvider);
			File audioAttachmentFolder = importHelper.getMusicAttachmentFolder(workPackage.databaseTrial.getTrialId(), environmentProvider);

			// Problems found while copying are added to workPackage.warnings, not errors, so they
			// never turn a finished import into a failure.
			result = WorkPackageReader.copyAttachments(
					kdsmartDatabase,
					workPackage,
					importHelper,
					picturesAttachmentFolder,
					audioAttachmentFolder,
					workPackage.warnings);
		}


		return result;
	}

	/**
	 * Prints the trial name (or "NO TRIAL"), the attachment count, then the warnings and errors,
	 * each numbered from 1. For example two warnings and no errors print "Import Warnings: 2", "1:
	 * …", "2: …" and then the separator line.
	 */
	public void report(WorkPackage workPackage, int attachmentCount) throws PackageImportException {
		Trial dbTrial = workPackage.databaseTrial;

		importHelper.println("Imported: " + (dbTrial == null ? "NO TRIAL" : dbTrial.getTrialName()));
		importHelper.println("Attachment Count: " + attachmentCount);
		// Set when either list is non-empty, so the closing separator appears only after at least
		// one warning or error.
		boolean warnOrError = false;
		
		int n;
		if (! workPackage.warnings.isEmpty()) {
			warnOrError = true;
			importHelper.printError("Import Warnings: " + workPackage.warnings.size());
			n = 0;
			for (String w : workPackage.warnings) {
				importHelper.printError((++n) + ": " + w);
			}
		}
		
		if (! workPackage.errors.isEmpty()) {
			warnOrError = true;
			importHelper.printError("Import Errors: " + workPackage.errors.size());
			n = 0;
			for (String e : workPackage.errors) {
				importHelper.printError((++n) + ": " + e);
			}
		}
		
		if (warnOrError) {
			importHelper.printError("- - - - - -");
		}
	}

	/**
	 * Called once the database trial id is known and before any tags, traits or samples are
	 * handled, so the helper can use that trial id for the work that follows.
	 */
	protected abstract void prepareImportHelper(int trialId) throws IOException;

	/**
	 * When true an existing trial with the same name aborts the import, and existing plot
	 * attribute values are not read from the database.
	 */
	protected abstract boolean isRunningOnKDSmart();
	
	/**
	 * If imported Traits already exist in the database we don't care what TraitId they have there.
	 * What's important is that the samples are written out with the "correct" value.
	 */
	class TraitStore {
		/**
		 * Built from the package's traits (or from the bundle traits when the package has none),
		 * keyed by lowercased name and by the id they carry in the import.
		 */
		public final Map<String,Trait> importTraitByName = new HashMap<String,Trait>();
		public final Map<Integer,Trait> importTraitById = new HashMap<Integer,Trait>();

		/**
		 * Built from every trait currently in the database and refreshed after new or changed
		 * traits are bulk-added, so later lookups by name see them.
		 */
		public final Map<String,Trait> dbTraitByName = new HashMap<String,Trait>();
		public final Map<Integer,Trait> dbTraitById = new HashMap<Integer,Trait>();
		
		/**
		 * doImportTrial passes null for allTraits; this works because
		 * checkWorkPackageAndCreateDatabaseTrialInfo has already thrown if the package has no
		 * traits.
		 */
		public TraitStore(
				WorkPackage workPackage,
				List<Trait> allTraits) throws IOException 
		{
			
			
			// if the WorkPackage has no traits of its own then allTraits is used
			List<Trait> incomingTraits = new ArrayList<Trait>();
			if(workPackage.traits==null) {
				incomingTraits = allTraits;
			} else {
				incomingTraits = workPackage.traits;
			}
			
			
			// Database traits are loaded first so each import trait can be matched against them by
			// lowercased name.
			init(kdsmartDatabase.getTraits(),dbTraitByName,dbTraitById);
			init(incomingTraits,importTraitByName,importTraitById);
			
		}
		
		/**
		 * Traits whose names differ only in case share one name entry; the last one in the list
		 * wins.
		 */
		private void init(List<Trait> traits, Map<String, Trait> traitByName, Map<Integer, Trait> traitById) {
			for (Trait t : traits) {
				traitByName.put(t.getTraitName().toLowerCase(), t);
				traitById.put(t.getTraitId(), t);
			}
		}
		
		/**
		 * Maps an import trait id to the database trait with the same name, ignoring case. For
		 * example import trait 7 named "Height" resolves to the database trait "height" even if
		 * that trait has id 42. Returns null when the id is unknown to the import or no database
		 * trait has that name.
		 */
		public Trait getDatabaseTraitForImport(int importTraitId) {
			Trait result = null;
			Trait importTrait = importTraitById.get(importTraitId);
			if (importTrait != null) {
				result = dbTraitByName.get(importTrait.getTraitName().toLowerCase());
			}
			return result;
		}

		public Trait getImportTraitById(int traitId) {
			return importTraitById.get(traitId);
		}

		public Trait getDatabaseTraitByName(String importTraitName) {
			return dbTraitByName.get(importTraitName.toLowerCase());
		}
				
		/**
		 * For every import trait, creates a new database trait when none has its name, or checks
		 * an existing one for a compatible data type and validation rule, collecting warnings and
		 * errors. Only when the shared errors list is empty, which includes errors added by
		 * earlier steps, are the new and changed traits bulk-added and put into the database maps.
		 * Returns that new-or-changed list.
		 */
		public List<Trait> checkAndCreateMissingTraits(
				List<String> warnings,
				List<String> errors) throws IOException, CreateItemException 
		{
			List<Trait> newOrChangedTraits = new ArrayList<Trait>();
			List<Trait> onlyNewTraits = new ArrayList<Trait>();
			
			// Iterates the id map, so each distinct import id is checked once.
			for (Trait importTrait : importTraitById.values()) {
				Trait dbTrait = getDatabaseTraitByName(importTrait.getTraitName());
				
				if(dbTrait==null) {
					dbTrait = new Trait();
					dbTrait.setBarcode(importTrait.getBarcode());
					dbTrait.setDateChangedInKDS(importTrait.getDateChangedInKDS());
					dbTrait.setDateDownloaded(importDate);
					Integer idDownloaded = importTrait.getIdDownloaded();
					// An id of 0 or less is not copied.
					if(idDownloaded!=null && idDownloaded.intValue()>0) {
						dbTrait.setIdDownloaded(idDownloaded);
					}
					dbTrait.setTraitAlias(importTrait.getTraitAlias());
					dbTrait.setTraitDataType(importTrait.getTraitDataType());
					
					String desc = importTrait.getTraitDescription();
					// A description longer than 1023 characters is cut to its first 1024; for
					// example a 2000-character description is stored as 1024 characters.
					if (desc != null && desc.length() > 1023) {
						desc = desc.substring(0, 1024);
					}
					dbTrait.setTraitDescription(desc);
					
					dbTrait.setTraitName(importTrait.getTraitName());
					dbTrait.setTraitLevel(importTrait.getTraitLevel());
					dbTrait.setTraitUnit(importTrait.getTraitUnit());
					dbTrait.setTraitValRule(importTrait.getTraitValRule());
					dbTrait.setOrigTraitValRule(importTrait.getOrigTraitValRule());
										
					onlyNewTraits.add(dbTrait);
					newOrChangedTraits.add(dbTrait);
				} else {					
					// Different data types go through the compatibility check, which may rewrite
					// the database trait's validation rule and ask for it to be saved.
					if (! dbTrait.getTraitDataType().equals(importTrait.getTraitDataType())) {
						if(checkForCompatibleTraitDataTypes(dbTrait,importTrait, warnings, errors)) {
							newOrChangedTraits.add(dbTrait);
						}
					} else {
						switch (dbTrait.getTraitDataType()) {
						// For ELAPSED_DAYS only the ranges of the two validation rules are
						// compared; nothing is saved.
						case ELAPSED_DAYS:
							addErrorIfElapsedDaysRulesDiffer(dbTrait,importTrait,errors);
							break;
						// DATE and TEXT traits of the same type are accepted as they are and not
						// re-saved.
						case DATE: case TEXT:
							break;
						case CALC:
						case CATEGORICAL:
						case INTEGER:
						case DECIMAL:
							// isCompatibleWith returns null when the import trait may be merged;
							// the database trait then takes the import's validation rule (via
							// updateTraitValRule) and unit and is queued for saving.
							String errmsg = dbTrait.isCompatibleWith(importTrait, false);
							if (errmsg == null) {
								Trait.updateTraitValRule(dbTrait, importTrait);
								dbTrait.setTraitUnit(importTrait.getTraitUnit());
								newOrChangedTraits.add(dbTrait);
							} else {
								errors.add(dbTrait.getTraitName() + ": " + errmsg);
							}
							break;
						default:
							
							errors.add("Unknown TraitDataType="+dbTrait.getTraitDataType());
							break;
						}
					}
					
				}
			}
			
			// The errors list is shared with the caller, so errors from any earlier step also stop
			// the bulk add.
			if (errors.isEmpty()) {
				if (! newOrChangedTraits.isEmpty()) {
					// The maps are refreshed after bulkAddTraits so the trait ids and names read
					// here are the ones held once the traits are stored.
					importHelper.bulkAddTraits(newOrChangedTraits);
					for (Trait dbTrait : newOrChangedTraits) {
						dbTraitById.put(dbTrait.getTraitId(), dbTrait);
						dbTraitByName.put(dbTrait.getTraitName().toLowerCase(), dbTrait);
					}
				}
				
				if (onlyNewTraits.size() > 0) {
				}
			}
			return newOrChangedTraits;
		}
		
		/**
		 * Adds an error when exactly one of the two rules is empty, when either rule cannot be
		 * parsed, when either has no inclusive range limits, or when the limits differ. Two empty
		 * rules are accepted. For example database limits [0,100] against import limits [0,120]
		 * give an error.
		 */
		private void addErrorIfElapsedDaysRulesDiffer(Trait dbTrait,Trait importTrait, List<String> errors) {
			String dbrule_s = dbTrait.getTraitValRule();
			String imrule_s = importTrait.getTraitValRule();
			
			boolean error = false;
			if (Check.isEmpty(dbrule_s)) {
				if (! Check.isEmpty(imrule_s)) {
					error = true;
				}
			}
			else if (Check.isEmpty(imrule_s)) {
				error = true;
			}
			else {
				try {
					ValidationRule dbrule = ValidationRule.create(dbrule_s);
					double[] dblimits = dbrule.getInclusiveRangeLimits();
					
					ValidationRule imrule = ValidationRule.create(imrule_s);
					double[] imlimits = imrule.getInclusiveRangeLimits();
					
					// A rule without inclusive range limits cannot be compared, so it counts as a
					// difference.
					if (dblimits == null || imlimits == null || dblimits[0] != imlimits[0] || dblimits[1] != imlimits[1]) {
						error = true;
					}
				}
				catch (InvalidRuleException e) {
					error = true;
				}
			}
			if (error){
				errors.add("Elapsed Days ranges differ: db=>>" + dbrule_s + "<<  import=>>" + imrule_s + "<<");
			}
		}

		/**
		 * Called only when the two data types differ. An import of type TEXT keeps the database
		 * trait with a warning. A database trait of type TEXT is adapted to the import's type
		 * through its validation rule. When neither type is TEXT nothing is added and false is
		 * returned. Returns true when the database trait's rule was changed and it must be saved;
		 * its data type is never changed here.
		 */
		private boolean checkForCompatibleTraitDataTypes(Trait dbTrait, 
				Trait importTrait,
				List<String> warnings,
				List<String> errors)
		{
			boolean dbTraitSaveRequired = false;
			
			String valRuleFromNewTrait = importTrait.getTraitValRule();
			TraitDataType dataTypeFromNewTrait = importTrait.getTraitDataType();
			
			if (TraitDataType.TEXT == dataTypeFromNewTrait) {
				warnings.add("Trait '" + importTrait.getTraitName() + "' already defined as " + dbTrait.getTraitDataType());
				
			} else if (TraitDataType.TEXT == dbTrait.getTraitDataType()) {
				// With no validation rule supplied, only DATE and ELAPSED_DAYS can be adopted, by
				// giving the database trait the matching CHOICE rule.
				if (Check.isEmpty(valRuleFromNewTrait)) {
					switch (dataTypeFromNewTrait) {
					case DATE:
						dbTraitSaveRequired = true;
						dbTrait.setTraitValRule("CHOICE(date)");
						warnings.add("Trait '" + dbTrait.getTraitName() + "' set to " + dataTypeFromNewTrait.name());
						return dbTraitSaveRequired;
						
					case ELAPSED_DAYS:
						dbTraitSaveRequired = true;
						dbTrait.setTraitValRule("CHOICE(elapsed_days)");
						warnings.add("Trait '" + dbTrait.getTraitName() + "' set to " + dataTypeFromNewTrait.name());
						return dbTraitSaveRequired;
						
					// Numeric and categorical types cannot be adopted without a rule to take their
					// limits or choices from.
					case CALC:
					case CATEGORICAL:
					case DECIMAL:
					case INTEGER:
						errors.add("No ValidationRule provided for '" + importTrait.getTraitName() + "'");
						break;
					case TEXT:
						
						break;
					}
					
					// Reached for every import type other than DATE and ELAPSED_DAYS, because
					// those two return from inside the switch.
					errors.add("Unchecked TraitDataType " + dataTypeFromNewTrait.name() + " for '" + importTrait.getTraitName() + "'");
					
				} else {
					// The left side carries a parse error message; the right side pairs the data
					// type implied by the rule with an optional rewritten rule text.
					Either<String,Pair<TraitDataType,String>> either = TraitDataType.computeTraitDataTypeFromValidationRule(valRuleFromNewTrait);
					if (! either.isRight()) {
						String msg = either.left();
						errors.add(msg);
						
					} else {
						Pair<TraitDataType,String> pair = either.right();
						// A non-null second value replaces the database trait's rule and asks for
						// it to be saved.
						if (pair.second != null) {
							dbTraitSaveRequired = true;
							dbTrait.setTraitValRule(pair.second);
							warnings.add("ValidationRule for '" + dbTrait.getTraitName() + "' set to '" + dbTrait.getTraitValRule() + "'");
						}
						
						// compare the importTrait.getTraitDataType() with pair.first
						// NOT the dbTrait.getTraitDataType() !!!
						TraitDataType dataTypeFromRule = pair.first;
						if (dataTypeFromNewTrait == null) {
							errors.add("Internal error: null data type for incoming trait '" + importTrait.getTraitName() + "'");
						} 
						// ELAPSED_DAYS with an INTEGER ValidationRule is accepted here
						else if (! ((TraitDataType.ELAPSED_DAYS == dataTypeFromNewTrait)
								&& (TraitDataType.INTEGER == dataTypeFromRule))) {
							// For example an import trait declared DECIMAL with a rule that
							// implies INTEGER gives this error; ELAPSED_DAYS with an INTEGER rule
							// is exempt.
							if (dataTypeFromNewTrait != dataTypeFromRule) {
								errors.add("DataType " + dataTypeFromNewTrait.name() + " is not consistent with ValidationRule '"  + valRuleFromNewTrait + "'");
							}
						}
					}
				}
			}
			return dbTraitSaveRequired;
		}

	}
	
	/**
	 * Matches trait instances by the key "traitId/instanceNumber". Import keys use the import
	 * trait ids and database keys use the database trait ids, so lookups between the two go
	 * through TraitStore's name-based mapping. Instances created here are cached in the database
	 * map and listed in newTraitInstances.
	 */
	public static class TraitInstanceStore {
		// This will get appended by nested visitor for database instances for this trial.
		public final List<TraitInstance> newTraitInstances = new ArrayList<TraitInstance>();
		
		/**
		 * Same list object as the package's traitInstances.
		 */
		public final List<TraitInstance> importTraitInstances;
		
		/**
		 * Grows during checkAndCreateDatabaseTraitInstances with generated instances for samples
		 * whose trait instance was missing from the package.
		 */
		public final Map<String,TraitInstance> importInstanceByTraitAndInstance = new HashMap<String,TraitInstance>();
		public final Map<String,TraitInstance> dbInstanceByTraitAndInstance = new HashMap<String,TraitInstance>();
		private final ItemConsumerHelper itemConsumerHelper;
		private final Date importDate;

		/**
		 * Loads every database trait instance of the trial through a visitor; instances with the
		 * same key overwrite each other, last one wins.
		 */
		public TraitInstanceStore(KDSmartDatabase kdsdb,ItemConsumerHelper itemHelper,WorkPackage workPackage,Trial dbTrial,Date importDate) 
		throws IOException 
		{
		
			this.itemConsumerHelper = itemHelper;
			this.importDate = importDate;
			
			
			importTraitInstances = workPackage.traitInstances;
			
			// Later import instances with the same key replace earlier ones.
			for (TraitInstance ti : importTraitInstances) {
				importInstanceByTraitAndInstance.put(makeKey(ti), ti);
			}
			
			Predicate<TraitInstance> dbTraitInstanceVisitor = new Predicate<TraitInstance>() {
				@Override
				public boolean evaluate(TraitInstance ti) {
					dbInstanceByTraitAndInstance.put(makeKey(ti), ti);
					// Always return true to keep iterating
					return true;
				}
			};
			kdsdb.visitTraitInstancesForTrial(
					dbTrial.getTrialId(),
					KDSmartDatabase.WithTraitOption.ALL_WITH_TRAITS, 
					dbTraitInstanceVisitor);
		}
		
		private String makeKey(TraitInstance ti) {
			return makeKey(ti.getTraitId(), ti.getInstanceNumber());
		}
		
		/**
		 * For example trait 12, instance 2 gives "12/2".
		 */
		private String makeKey(int traitId, int instanceNumber) {
			return traitId + "/" + instanceNumber;
		}

		/**
		 * Returns the database instance for a sample's trait and instance number, creating and
		 * caching it when missing. The sample's import trait id picks the import instance whose
		 * description, dates and scoring settings are copied; the database trait's id is used for
		 * the new instance.
		 */
		public TraitInstance getDatabaseInstanceViaImportSample(
				int dbTrialId,
				Trait dbTrait, 
				Sample importSample) 
		throws CreateItemException, PackageImportException {
			int importSampleInstanceNumber = importSample.getTraitInstanceNumber();
			String tikey = makeKey(importSample.getTraitId(), importSampleInstanceNumber);
			
			TraitInstance importInstance = importInstanceByTraitAndInstance.get(tikey);
			// checkAndCreateDatabaseTraitInstances has already added generated import instances
			// for samples that lacked one.
			if (importInstance == null) {
				throw new PackageImportException("Missing ImportInstance TraitId#" + tikey);
			}
			
			TraitInstance result = dbInstanceByTraitAndInstance.get(makeKey(dbTrait.getTraitId(), importSampleInstanceNumber));
			if (result == null) {
				result = new TraitInstance();
				
				result.setDateChangedInKDS(importInstance.getDateChangedInKDS());
				result.setDateDownloaded(importDate);
				result.setDescription(importInstance.getDescription());
				result.setIdDownloaded(importInstance.getIdDownloaded());
				result.setInstanceNumber(importSampleInstanceNumber);
				result.setTraitId(dbTrait.getTraitId());
				result.setTrialId(dbTrialId);
				
				result.setUsedForScoring(importInstance.isUsedForScoring());
				result.setScoringSortOrder(importInstance.getScoringSortOrder());
				// Cached under the database key so later samples for the same trait and instance
				// reuse it instead of creating another.
				itemConsumerHelper.createNewItemInDatabase(TraitInstance.class, result);
				newTraitInstances.add(result);
				dbInstanceByTraitAndInstance.put(makeKey(result), result);
			}
			
			return result;
		}
		
		/**
		 * Runs in two passes. The first creates database instances for import instances whose
		 * trait maps to a database trait; existing ones are only checked for a different scoring
		 * sort order. The second generates instances for samples whose trait and instance number
		 * have no import instance. Each missing trait id is reported once, and creation stops
		 * after the first error while the checks go on.
		 */
		public void checkAndCreateDatabaseTraitInstances(
				int dbTrialId,
				TraitStore traitStore,
				WorkPackage w) 
		throws CreateItemException
		{
			boolean anyErrors = false;
			
			Set<Integer> traitIdWarnedDifferentScoringOrder = new HashSet<Integer>();
			
			// Just add those which don't already exist in the database...
			
			Set<Integer> missingTraitIds = new HashSet<Integer>();
			
			for (TraitInstance importInstance : importTraitInstances) {
				Trait dbTrait = traitStore.getDatabaseTraitForImport(importInstance.getTraitId());
				if (dbTrait == null) {
					anyErrors = true;
					// Set.add returns false for an id already reported, so each missing trait
					// gives one error message.
					if (missingTraitIds.add(importInstance.getTraitId())) {
						w.errors.add("Missing Import Trait#" + importInstance.getTraitId());
					}
				} else {
				
					String importId = makeKey(dbTrait.getTraitId(), importInstance.getInstanceNumber());
					TraitInstance dbInstance = dbInstanceByTraitAndInstance.get(importId);
					if (dbInstance == null) {
						dbInstance = new TraitInstance();
						dbInstance.setTrialId(dbTrialId);
						dbInstance.setTraitId(dbTrait.getTraitId());
						dbInstance.setInstanceNumber(importInstance.getInstanceNumber());
						
						dbInstance.setDescription(importInstance.getDescription());
						dbInstance.setDateDownloaded(importDate);
						dbInstance.setDateChangedInKDS(importInstance.getDateChangedInKDS());
						Integer idDownloaded = importInstance.getIdDownloaded();
						if(idDownloaded!=null && idDownloaded.intValue()>0) {
							dbInstance.setIdDownloaded(idDownloaded);
						}
						
						dbInstance.setUsedForScoring(importInstance.isUsedForScoring());
						dbInstance.setScoringSortOrder(importInstance.getScoringSortOrder());
						
						// Once any error has been seen no more instances are created; instances
						// created before it remain.
						if (! anyErrors) {
							itemConsumerHelper.createNewItemInDatabase(TraitInstance.class, dbInstance);
							newTraitInstances.add(dbInstance);
							dbInstanceByTraitAndInstance.put(makeKey(dbInstance), dbInstance);
						}
					}
					else {
						// Existing database instances are never updated; a differing scoring sort
						// order only produces one warning per trait.
						if (dbInstance.getScoringSortOrder() != importInstance.getScoringSortOrder()) {
							if (traitIdWarnedDifferentScoringOrder.add(dbInstance.getTraitId())) {
								w.warnings.add(dbTrait.getTraitName() + ".ScoringSortOrder is different");
							}
						}
					}
				}
			}
			
			for (Sample s : w.samples) {
				Trait dbTrait = traitStore.getDatabaseTraitForImport(s.getTraitId());
				if (dbTrait == null) {
					anyErrors = true;
					if (missingTraitIds.add(s.getTraitId())) {
						w.errors.add("Missing Database Trait for Sample Trait#" + s.getTraitId());
					}
				}
				else {
					// Uses the sample's import trait id because it looks in the import map.
					String importId = makeKey(s.getTraitId(), s.getTraitInstanceNumber());
					TraitInstance importInstance = importInstanceByTraitAndInstance.get(importId);
					if (importInstance == null) {
						TraitInstance createdInstance = new TraitInstance();
						
						createdInstance.setTraitId(s.getTraitId());
						createdInstance.setTrialId(dbTrialId);
						createdInstance.setInstanceNumber(s.getTraitInstanceNumber());
						// The generated instance is used for scoring and placed after the
						// instances already created with the same instance number.
						int scoringOrder = getGeneratedScoringSortOrderNumber(createdInstance);
						createdInstance.setScoringSortOrder(scoringOrder);
						createdInstance.setUsedForScoring(true);
						// Registered in the import map so later samples with the same key do not
						// generate another instance, and getDatabaseInstanceViaImportSample can
						// find it.
						importInstanceByTraitAndInstance.put(makeKey(s.getTraitId(),s.getTraitInstanceNumber()), createdInstance);
						
						TraitInstance dbTraitInstance = new TraitInstance();
						copyTraitInstance(createdInstance,dbTraitInstance);
						// The copy keeps everything from the generated instance except the trait
						// id, which is switched to the database trait's.
						dbTraitInstance.setTraitId(dbTrait.getTraitId());
						
						if (! anyErrors) {
							itemConsumerHelper.createNewItemInDatabase(TraitInstance.class, dbTraitInstance);
							newTraitInstances.add(dbTraitInstance);
							dbInstanceByTraitAndInstance.put(makeKey(dbTraitInstance), dbTraitInstance);
						}
					}
				}
			}

		}
		
		
		/**
		 * Field-by-field copy; the caller then overrides the trait id.
		 */
		private void copyTraitInstance(TraitInstance createdInstance, TraitInstance dbTraitInstance) {
			
			dbTraitInstance.setDescription(createdInstance.getDescription());
			dbTraitInstance.setUsedForScoring(createdInstance.isUsedForScoring());
			dbTraitInstance.setTraitId(createdInstance.getTraitId());
			dbTraitInstance.setScoringSortOrder(createdInstance.getScoringSortOrder());
			dbTraitInstance.setInstanceNumber(createdInstance.getInstanceNumber());
			
			dbTraitInstance.setTrialId(createdInstance.getTrialId());
			dbTraitInstance.setDateChangedInKDS(createdInstance.getDateChangedInKDS());
			dbTraitInstance.setIdDownloaded(createdInstance.getIdDownloaded());
			dbTraitInstance.setDateDownloaded(createdInstance.getDateDownloaded());
			
		}
		
		/**
		 * Called only when the scoringsortordernumber doesn't exist in imported tinstance array
		 * @param tr
		 * @return scoringOrderNumber  	The highest number among instances with the same instance number + 1
		 */
		private int getGeneratedScoringSortOrderNumber(TraitInstance tr) {
			// For example, if newTraitInstances holds instance number 1 with sort orders 0 and 3,
			// an instance numbered 1 gets 4; with no instance of that number it gets 0.
			int scoringOrder = -1;
			for (TraitInstance tnew : newTraitInstances) {
				if (tnew.getInstanceNumber() == tr.getInstanceNumber() && tnew.getScoringSortOrder() > scoringOrder)
					scoringOrder = tnew.getScoringSortOrder();
			}
			scoringOrder++;
			return scoringOrder;
		}
	}
	
	/**
	 * Holds the trial's database specimens by specimen id and by plot and specimen number, and
	 * adds specimens created during the import to the same maps.
	 */
	class DatabaseSpecimenStore {
		final Map<Integer,Specimen> specimenById = new HashMap<Integer,Specimen>();
		/**
		 * Key is "specimenNumber@plotId".
		 */
		final Map<String,Specimen> specimenByPlotAndNumber = new HashMap<String,Specimen>();
		
		private final int dbTrialId;

		/**
		 * Fills both maps from every specimen of the trial before any import specimen is
		 * processed.
		 */
		DatabaseSpecimenStore(int trialId) throws IOException {
			this.dbTrialId = trialId;
			
			Predicate<Specimen> visitor = new Predicate<Specimen>() {

				@Override
				public boolean evaluate(Specimen specimen) {
					addDbSpecimenToStore(specimen);
					return true;
				}
			};
			kdsmartDatabase.visitSpecimensForTrial(trialId, visitor);
		}

		/**
		 * For example specimen 3 on plot 15 gives "3@15".
		 */
		private String makeKey(int plotId,int specNumber) {
			return specNumber + "@" + plotId;
		}

		private void addDbSpecimenToStore(Specimen specimen) {
			specimenById.put(specimen.getSpecimenId(),specimen);
			String key = makeKey(specimen.getPlotId(), specimen.getSpecimenNumber());
			specimenByPlotAndNumber.put(key, specimen);
		}

		public Specimen getByPlotAndNumber(int plotId, int specimenNumber) {
			String key = makeKey(plotId, specimenNumber);
			return specimenByPlotAndNumber.get(key);
		}
		
		/**
		 * Copies the import specimen's fields onto a new specimen for the database plot and trial,
		 * saves it and adds it to the maps, so a later import specimen with the same plot and
		 * number finds it. Its tags are set separately by processSpecimens.
		 */
		public Specimen createSpecimenInDatabase(Specimen in, Plot dbPlot, TagStore tagStore) throws IOException {
			Specimen dbSpecimen = new Specimen();
			dbSpecimen.setPlotId(dbPlot.getPlotId());
			dbSpecimen.setSpecimenNumber(in.getSpecimenNumber());
			dbSpecimen.setDateDownloaded(importDate);
			dbSpecimen.setDateChangedInKDS(in.getDateChangedInKDS());
			dbSpecimen.setIdDownloaded(in.getIdDownloaded());
			dbSpecimen.setBarcode(in.getBarcode());
			dbSpecimen.setTagLabels(in.getTagLabels());
			dbSpecimen.setNote(in.getNote());
			dbSpecimen.setPlantingDate(in.getPlantingDate());
			dbSpecimen.setPlotColumn(in.getPlotColumn());
			dbSpecimen.setPlotRow(in.getPlotRow());
			dbSpecimen.setTrialId(dbTrialId);
			dbSpecimen.setWhenDeactivated(in.getWhenDeactivated());
			
			kdsmartDatabase.saveSpecimen(dbSpecimen, false);
			addDbSpecimenToStore(dbSpecimen);
			return dbSpecimen;
		}
	}

	
	/**
	 * Trial attributes keyed by their exact name (unlike plot attributes, case is not ignored).
	 * The database map gains every attribute created here, so a repeated name in the import is not
	 * created twice.
	 */
	class TrialAttributeStore {
		public final Map<Integer,TrialAttribute> importTrialAttributeById = new HashMap<Integer,TrialAttribute>();
		public final Map<String,TrialAttribute>  importTrialAttributeByName = new HashMap<String,TrialAttribute>();
		public final Map<String,TrialAttribute>  dbTrialAttributeByName = new HashMap<String,TrialAttribute>();
		private final int dbTrialId;
		
		TrialAttributeStore(
				WorkPackage w,
				TrialInfo dbTrialInfo) {
			this.dbTrialId = dbTrialInfo.trial.getTrialId();
			for (TrialAttribute ta : w.trialInfo.trialAttributes) {
				importTrialAttributeById.put(ta.getTrialAttributeId(), ta);
				importTrialAttributeByName.put(ta.getTrialAttributeName(), ta);
			}
			
			for (TrialAttribute ta : dbTrialInfo.trialAttributes) {
				dbTrialAttributeByName.put(ta.getTrialAttributeName(), ta);
			}
		}
		
		/**
		 * Creates a database attribute with the import's name, value and, when present, entity
		 * reference for this trial.
		 */
		public TrialAttribute addDatabaseTrialAttributeFromImport(TrialAttribute import_ta) throws CreateItemException {
			TrialAttribute db_ta = new TrialAttribute();
			db_ta.setTrialId(dbTrialId);
			db_ta.setTrialAttributeName(import_ta.getTrialAttributeName());
			db_ta.setTrialAttributeValue(import_ta.getTrialAttributeValue());
			if(import_ta.getKddartEntityReference()!=null) {
				db_ta.setKddartEntityReference(import_ta.getKddartEntityReference());
			}
			itemConsumerHelper.createNewItemInDatabase(TrialAttribute.class, db_ta);

			dbTrialAttributeByName.put(db_ta.getTrialAttributeName(), db_ta);
			return db_ta;
		}
	}

	/**
	 * Plot attributes keyed by id and by lowercased name, from either a trial's attributes or the
	 * import's list, so import and database attributes can be matched regardless of case.
	 */
	class PlotAttributeStore {
		public final Map<Integer,PlotAttribute> plotAttributeById = new HashMap<Integer,PlotAttribute>();
		public final Map<String,PlotAttribute>  plotAttributeByName = new HashMap<String,PlotAttribute>();
		
		PlotAttributeStore(TrialInfo trialInfo) {
			for (PlotAttribute pa : trialInfo.plotAttributes) {
				plotAttributeById.put(pa.getPlotAttributeId(),pa);
				plotAttributeByName.put(pa.getPlotAttributeName().toLowerCase(),pa);
			}
		}
		
		PlotAttributeStore(List<PlotAttribute> importPlotAttributes) {
			for (PlotAttribute pa : importPlotAttributes) {
				plotAttributeById.put(pa.getPlotAttributeId(),pa);
				plotAttributeByName.put(pa.getPlotAttributeName().toLowerCase(),pa);
			}
		}
	}
	
	/**
	 * Groups the package's plot attribute values by their import plot id, keeping the package
	 * order within each group.
	 */
	class PlotAttributeValueStore {
		private Map<Integer, List<PlotAttributeValue>> plotAttributeMap = new HashMap<Integer,List<PlotAttributeValue>>();
		
		PlotAttributeValueStore(WorkPackage w){
			
			
			plotAttributeMap.clear();
			
			List<PlotAttributeValue> values = w.plotAttributeValues;
			
			
			for (PlotAttributeValue pAV : values) {
				Integer id = pAV.getPlotId();
				List<PlotAttributeValue> pAVs = plotAttributeMap.get(id);
				
				if(pAVs==null) {
					pAVs = new ArrayList<PlotAttributeValue>();
					pAVs.add(pAV);
					plotAttributeMap.put(id, pAVs);
				} else {
					pAVs.add(pAV);
				}
				
			}
		}
		
		/**
		 * Returns the live map.
		 */
		protected Map<Integer, List<PlotAttributeValue>> getBuildMap() {
			return plotAttributeMap;
		}
	}
	
	/**
	 * Rejects a package that lacks trait ids for the trial, traits, trait instances or samples by
	 * throwing with all those messages. Otherwise finds the database trial by name and either
	 * creates it from the import or merges into it. A different trait name style then becomes an
	 * error; a missing planting date or a different layout only gives a warning.
	 */
	private TrialInfo checkWorkPackageAndCreateDatabaseTrialInfo(
			WorkPackage w, 
			List<TrialAttribute> newTrialAttributes, 
			List<PlotAttribute> newPlotAttributes) 
	throws IOException, PackageImportException, CreateItemException {
		
		Trial importTrial = w.trialInfo.trial;
					if (w.trialInfo.trialTraitIds == null || w.trialInfo.trialTraitIds.isEmpty()) {
						w.errors.add("No Traits for Trial");
					}
					if (w.traits == null || w.traits.isEmpty()) { 
						w.errors.add("No Traits");
					}
					if (w.traitInstances == null || w.traitInstances.isEmpty()) {
						w.errors.add("No Trait Instances");
					}
					if (w.samples == null || w.samples.isEmpty()) {
						w.errors.add("No Samples");
					}
					
					// Message example: two problems give "Errors: 2" followed by each message on
					// its own line.
					if (!w.errors.isEmpty()) {
						StringBuilder sb = new StringBuilder("Errors: ");
						sb.append(w.errors.size());
						for (String e : w.errors) {
							sb.append('\n').append(e);
						}
						throw new PackageImportException(sb.toString());
					}
					
					// Trials are matched by name only.
					Trial db_trial = kdsmartDatabase.findTrialByName(importTrial.getTrialName());
					TrialInfo dbTrialInfo;
					if (db_trial == null) {
						dbTrialInfo = createNewTrialInfo(w, newTrialAttributes, newPlotAttributes);
						// Remembered so doImportTrial can delete this newly created trial if tag
						// or trait checks fail.
						w.newTrialId = dbTrialInfo.trial.getTrialId();
						
					} else {
						// On KDSmart an existing trial is never merged into.
						if (isRunningOnKDSmart()) {
							throw new PackageImportException("Trial already exists: " + w.trialInfo.trial.getTrialName());
						}
						dbTrialInfo = addImportDataToExistingTrial(db_trial,
								 										w, 
								 										newTrialAttributes, 
								 										newPlotAttributes);
					}
					
					if (importTrial.getTrialPlantingDate() == null) {
							w.warnings.add("No Planting Date");
					}
					// Checked after the trial is created or merged; doImportTrial's error check
					// then deletes a newly created trial.
					if (!dbTrialInfo.trial.getTraitNameStyle().equals(importTrial.getTraitNameStyle())) {
						w.errors.add("Different Trait Name Style: db ='" + dbTrialInfo.trial.getTraitNameStyle() + "' <> '" + importTrial.getTraitNameStyle() + "'");
					}
					if (!dbTrialInfo.trial.getTrialLayout().equals(importTrial.getTrialLayout())) {
						w.warnings.add("Different Trial Layout: db ='" + dbTrialInfo.trial.getTrialLayout() + "' <> '" + importTrial.getTrialLayout() + "'");
					}
					
					return dbTrialInfo;
	}

	/**
	 * Merges an import into an existing trial: adds missing plot attributes and trial attributes,
	 * fills empty CopyOnImport fields of the trial, and widens its plot identity ranges. The trial
	 * is updated only when no errors have been collected.
	 */
	private TrialInfo addImportDataToExistingTrial(
			Trial dbTrial,
			WorkPackage w, 
			List<TrialAttribute> newTrialAttributes, 
			List<PlotAttribute> newPlotAttributes)
	throws CreateItemException, IOException 
	{
		TrialInfo importTrialInfo = w.trialInfo;
		Trial importTrial = importTrialInfo.trial;
		TrialInfo dbTrialInfo = kdsmartDatabase.getTrialInfo(dbTrial.getTrialId());
		
		/*
		 * Compare field values in the dbTrial with those from importTrial.
		 * If there is a difference, then use the one from the dbTrial
		 * (and record that in a warning).
		 * If the dbTrial's value is NULL or empty then we
		 * copy the value from importTrial.
		 */
		addNewTrialPlotAttributes(importTrialInfo,dbTrialInfo,newPlotAttributes);
		
		addTrialAttributesFromImportToExistingTrial(
						w,
						dbTrialInfo,
						newTrialAttributes);
		
		
		copyFieldTaggedWithCopyOnImport(w, Trial.class, importTrial, dbTrial);
		
		PlotIdentSummary importSummary = importTrial.getPlotIdentSummary();
		PlotIdentSummary dbSummary = dbTrial.getPlotIdentSummary();
		
		// Each range must be empty on both sides or non-empty on both; the result is the union, or
		// the database range when both are empty.
		IntRange piNew = checkRange(importSummary.plotIdentRange,dbSummary.plotIdentRange,"Incompatible Plot Id ranges",w.errors);
		IntRange xNew = checkRange(importSummary.xColumnRange,dbSummary.xColumnRange,"Incompatible X range",w.errors);
		IntRange yNew = checkRange(importSummary.yRowRange,dbSummary.yRowRange,"Incompatible Y range",w.errors);
		IntRange blockNew = checkRange(importSummary.blockRange,dbSummary.blockRange,"Incompatible Block range",w.errors);
			
		if (w.errors.isEmpty()) {
			PlotIdentSummary pis;
			// An empty block range means the plots are identified by X and Y, so an XY summary is
			// built; otherwise a block summary.
			if (blockNew.isEmpty()) {
				pis = PlotIdentSummary.createForXY(piNew, xNew, yNew);
			}
			else {
				pis = PlotIdentSummary.createForBlock(piNew, blockNew);
			}
			dbTrial.setPlotIdentSummary(pis);
			itemConsumerHelper.updateItemInDatabase(Trial.class, dbTrial);
		}
		
		return dbTrialInfo;
	}
	
	/**
	 * Walks the class and its superclasses up to Object, collecting non-static fields annotated
	 * with CopyOnImport. For each, an empty database value takes a non-empty import value, while
	 * two differing non-empty values keep the database value and give a warning. The annotation's
	 * value is used as the field's label in messages.
	 */
	private static <T> void copyFieldTaggedWithCopyOnImport(
			WorkPackage w,
			Class<T> tclass, 
			T imObject,
			T dbObject) 
	{
		List<Pair<Field,CopyOnImport>> pairs = new ArrayList<Pair<Field,CopyOnImport>>();
		for (Class<?> clz = tclass; (Object.class != clz); clz = clz.getSuperclass()) {
			for (Field field : clz.getDeclaredFields() ) {
				if (! Modifier.isStatic(field.getModifiers())) {
					CopyOnImport copy = field.getAnnotation(CopyOnImport.class);
					if (copy != null) {
						// Makes private fields readable and writable through reflection.
						field.setAccessible(true);
						pairs.add(new Pair<Field, CopyOnImport>(field, copy));
					}
				}
			}
		}
		
		for (Pair<Field,CopyOnImport> pair : pairs) {
			Field field = pair.first;
			CopyOnImport copy = pair.second;

			try {
				// The outer try covers reading the database object and the inner one covers the
				// import object, so the error message names the side that failed.
				Object dbValue = field.get(dbObject);
				
				try {
					Object imValue = field.get(imObject);
					if (isNullOrEmpty(dbValue)) {
						if (! isNullOrEmpty(imValue)) {
							// Use the import value...
							field.set(dbObject, imValue);
						}
						// else leave it alone!!!
					}
					
					else if (! isNullOrEmpty(imValue)) {
						if (! dbValue.equals(imValue)) {
							w.warnings.add(copy.value() + " NOT overridden by imported value: " + imValue);
						}
					}
					
				} catch (IllegalArgumentException | IllegalAccessException e) {
					w.errors.add("Unable to access Import " + tclass.getSimpleName() + "." + copy.value());
				}
			} catch (IllegalArgumentException | IllegalAccessException e) {
				w.errors.add("Unable to access Database " + tclass.getSimpleName() + "." + copy.value());
			}
		}
	}
	
	/**
	 * Treats null, the empty string and a Date at time 0 (the epoch) as empty; any other value,
	 * including a zero number, counts as set.
	 */
	private static boolean isNullOrEmpty(Object value) {
		if (value == null) {
			return true;
		}
		
		if (value instanceof String) {
			return ((String) value).isEmpty();
		}
		
		if (value instanceof Date) {
			return 0L == ((Date) value).getTime();
		}
		
		return false;
	}

	/**
	 * Matches attributes by exact name: a missing one is created, an equal value is left alone,
	 * and a different value gives a warning when the helper ignores differing attributes or an
	 * error otherwise.
	 */
	private void addTrialAttributesFromImportToExistingTrial(
			WorkPackage w, 
			TrialInfo dbTrialInfo, 
			List<TrialAttribute> newTrialAttributes) 
	throws CreateItemException {
		TrialAttributeStore taStore = new TrialAttributeStore(w, dbTrialInfo);
		
		boolean anyErrors = false;
				
		for (TrialAttribute import_ta : w.trialInfo.trialAttributes) {
			
			String import_taName = import_ta.getTrialAttributeName();
			
			TrialAttribute db_ta = taStore.dbTrialAttributeByName.get(import_taName);
			if (db_ta == null) {
				// anyErrors is set only by a value mismatch; after one, missing attributes later
				// in the list are neither created nor reported.
				if (! anyErrors) {
					db_ta = taStore.addDatabaseTrialAttributeFromImport(import_ta);
					newTrialAttributes.add(db_ta);
				}
			}
			
			else {
				String db_taValue = db_ta.getTrialAttributeValue();
				String import_taValue = import_ta.getTrialAttributeValue();
				
				// Values are compared as exact strings, case included.
				if (! import_taValue.equals(db_taValue)) {
					if (importHelper.getIgnoreDifferentAttributes()) {
						w.warnings.add("Trial Attribute: " + import_taName + " db='" + db_ta.getTrialAttributeValue() 
								+ "' <> import='" + import_ta.getTrialAttributeValue() + "'");
					}
					else {
						w.errors.add("Trial Attribute: " + import_taName + " db='" + db_ta.getTrialAttributeValue() 
							+ "' <> import='" + import_ta.getTrialAttributeValue() + "'");
						anyErrors = true;
					}
				}
			}
		}
	}

	/**
	 * Creates a new database Trial from the imported one and adds
	 * the imported Plot Attributes and Trial Attributes to it.
	 * 
	 * @param w
	 * @param newTrialAttributes
	 * @param newPlotAttributes
	 * @return
	 * @throws CreateItemException
	 * @throws IOException
	 * @throws PackageImportException
	 */
	private TrialInfo createNewTrialInfo(
			WorkPackage w,
			List<TrialAttribute> newTrialAttributes,
			List<PlotAttribute> newPlotAttributes) throws IOException, CreateItemException, PackageImportException {
		TrialInfo importTrialInfo = w.trialInfo;
		// The new trial takes the import trial's fields before its attributes are added under the
		// new trial id.
		Trial dbTrial = createNewTrialFrom(importTrialInfo.trial);
		TrialInfo dbTrialInfo = kdsmartDatabase.getTrialInfo(dbTrial.getTrialId(), false);
		
		addNewTrialPlotAttributes(importTrialInfo,dbTrialInfo,newPlotAttributes);
		
		addNewTrialTrialAttributesFromImport(
						importTrialInfo,
						dbTrialInfo,
						newTrialAttributes);
		
		return dbTrialInfo;
	}

	/**
	 * Creates every import trial attribute for the newly created trial without checking for
	 * existing ones, records each in newTrialAttributes and appends it to dbTrialInfo.
	 */
	private void addNewTrialTrialAttributesFromImport(
			TrialInfo importTrialInfo, 
			TrialInfo dbTrialInfo, 
			List<TrialAttribute> newTrialAttributes) 
					throws CreateItemException {
		for (TrialAttribute ta : importTrialInfo.trialAttributes) {
			TrialAttribute new_ta = new TrialAttribute();
			new_ta.setTrialId(dbTrialInfo.trial.getTrialId());
			new_ta.setTrialAttributeName(ta.getTrialAttributeName());
			new_ta.setTrialAttributeValue(ta.getTrialAttributeValue());
			if(ta.getKddartEntityReference()!=null) {
				new_ta.setKddartEntityReference(ta.getKddartEntityReference());
			}
			itemConsumerHelper.createNewItemInDatabase(TrialAttribute.class, new_ta);
			newTrialAttributes.add(new_ta);
			dbTrialInfo.trialAttributes.add(new_ta);
		}
	}

	/**
	 * Decides, one import value at a time, whether a plot attribute value should be created. It
	 * keeps the database values of only the most recently seen plot, which works efficiently
	 * because addPlotAttributesFromImport sorts the values by plot id first. It shares the
	 * anyErrors flag array with its caller.
	 */
	private class PlotAttributeExistenceChecker {
		/**
		 * Cache of the database values for one plot: the plot id and its values.
		 */
		private Pair<Integer,List<PlotAttributeValue>> plotIdAndDbPlotAttributeValues = null;

		private final WorkPackage workPackage;
		private final int dbTrialId;
		private final PlotIdentOption plotIdentOption;
		private final boolean[] anyErrors;
		
		PlotAttributeExistenceChecker(
				WorkPackage workPackage, 
				int dbTrialId,
				PlotIdentOption pio, 
				boolean [] anyErrors) {
			this.workPackage = workPackage;
			this.dbTrialId = dbTrialId;
			this.plotIdentOption = pio;
			this.anyErrors = anyErrors;
		}
		
		/**
		 * Determine whether the import's PlotAttributeValue shouild be
		 * added to the database.
		 * @param db_plot
		 * @param db_pa
		 * @param import_pav
		 * @return
		 * @throws IOException 
		 * @throws CreateItemException 
		 */
		public boolean 
		shouldAddNewPlotAttributeValue(
				Plot db_plot, 
				PlotAttribute db_pa, 
				PlotAttributeValue import_pav) throws IOException, CreateItemException {
			
					// On KDSmart no database values are read, so the answer is true unless an
					// error has been seen. Otherwise an existing value for the same attribute is
					// never updated: an equal value gives false, a different one adds an error and
					// sets anyErrors. A missing value gives true unless anyErrors is already set.
					boolean result = false;
			
					PlotAttributeValue foundDbPav = null;
					if (! isRunningOnKDSmart()) {
						// Reloads only when the plot changes; values for plots 5, 5, 9 cause two
						// database reads.
						if (plotIdAndDbPlotAttributeValues == null || ! plotIdAndDbPlotAttributeValues.first.equals(db_plot.getPlotId())) {
							// Cache the values for this Plot
							List<PlotAttributeValue> list = kdsmartDatabase.getPlotAttributeValues(dbTrialId, db_plot.getPlotId());
							plotIdAndDbPlotAttributeValues = new Pair<Integer,List<PlotAttributeValue>>(db_plot.getPlotId(), list);
						}
						for (PlotAttributeValue dbPav : plotIdAndDbPlotAttributeValues.second) {
							if (dbPav.getAttributeId() == db_pa.getPlotAttributeId()) {
								foundDbPav = dbPav;
								break;
							}
						}
					}
					
					if (foundDbPav != null) {
						// Does not update it!!
						if (! foundDbPav.getAttributeValue().equals(import_pav.getAttributeValue())) {
							String plotIdent = plotIdentOption.createPlotIdentString(db_plot, "/");
							String errmsg = String.format(
									"Diff PlotAttributeValue for Plot[%s]: PlotAttribute[%s] db='%s' import='%s'",
									plotIdent,
									db_pa.getPlotAttributeName(),
									foundDbPav.getAttributeValue(),
									import_pav.getAttributeValue());
							workPackage.errors.add(errmsg);
							anyErrors[0] = true;
						}
					}
					else if (! anyErrors[0]) {
						result = true;
					}
					
			return result;
		}
	};
	
	/**
	 * For each import plot attribute value, resolves the import attribute by id, the database
	 * attribute by lowercased name and the database plot from the import plot id, reporting each
	 * kind of miss once per id or name. Values that pass the existence check are created in the
	 * database for the trial and collected in newPlotAttributeValues.
	 */
	private void addPlotAttributesFromImport(
			WorkPackage w,
			TrialInfo importTrialInfo,
			TrialInfo dbTrialInfo,
			CombinedPlotStore combinedPlotStore,
			List<PlotAttributeValue> newPlotAttributeValues) throws CreateItemException, IOException {
		
		PlotAttributeStore dbPlotAttributeStore = new PlotAttributeStore(dbTrialInfo);
		PlotAttributeStore importPlotAttributeStore = new PlotAttributeStore(importTrialInfo.plotAttributes);
		
		int dbTrialId = dbTrialInfo.trial.getTrialId();
		
		final boolean[] anyErrors = new boolean[1];
		Set<Integer> missingImportPavIds = new HashSet<Integer>();
		Set<String> missingImportPaNames = new HashSet<String>();
		Set<Integer> missingDbPlotIds = new HashSet<Integer>();
		
		// Sorts the package's own list in place by plot id so the existence checker's one-plot
		// cache is refilled only when the plot changes.
		Collections.sort(w.plotAttributeValues, new Comparator<PlotAttributeValue>(){
			@Override
			public int compare(PlotAttributeValue o1, PlotAttributeValue o2) {
				int p1 = o1.getPlotId();
				int p2 = o2.getPlotId();
				if (p1 < p2) return -1;
				if (p1 > p2) return 1;
				return 0;
			}} );
		PlotAttributeExistenceChecker existenceChecker = 
				new PlotAttributeExistenceChecker(
						w,
						dbTrialId, 
						dbTrialInfo.trial.getPlotIdentOption(),
						anyErrors);
		
		for (PlotAttributeValue import_pav : w.plotAttributeValues) {
			PlotAttribute import_pa = importPlotAttributeStore.plotAttributeById.get(import_pav.getAttributeId());
			if (import_pa == null) {
				anyErrors[0] = true;
				if (missingImportPavIds.add(import_pav.getAttributeId())) {
					w.errors.add("Missing PlotAttributeValue for import: " + import_pav.getAttributeId());
				}
			}
			else {
				String import_pa_loname = import_pa.getPlotAttributeName().toLowerCase();
				PlotAttribute db_pa = dbPlotAttributeStore.plotAttributeByName.get(import_pa_loname);
				if (db_pa == null) {
					anyErrors[0] = true;
					if (missingImportPaNames.add(import_pa_loname)) {
						w.errors.add("Missing Database Plot Attribute '" + import_pa.getPlotAttributeName() + "'");
					}
				}
				else {
					Plot db_plot = combinedPlotStore.getDbPlotFromImportPlotId(import_pav.getPlotId(), importHelper);
					if (db_plot == null) {
						anyErrors[0] = true;
						if (missingDbPlotIds.add(import_pav.getPlotId())) {
							w.errors.add("Missing Database Plot for import plotId=" + import_pav.getPlotId());
						}
					}
					else {
						if (existenceChecker.shouldAddNewPlotAttributeValue(db_plot, db_pa, import_pav)) {
							
							PlotAttributeValue pav = new PlotAttributeValue();
							pav.setAttributeId(db_pa.getPlotAttributeId());
							pav.setPlotId(db_plot.getPlotId());
							pav.setTrialId(dbTrialId);
							String value = import_pav.getAttributeValue();
							// A null import value is stored as the empty string.
							pav.setAttributeValue(value == null ? "" : value);
							itemConsumerHelper.createNewItemInDatabase(PlotAttributeValue.class, pav);
							newPlotAttributeValues.add(pav);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Reads the package from the document provider (right) or the file (left) and imports it only
	 * when reading succeeded. The read result is returned as it is, so the caller sees a read
	 * failure on the left and import problems in the package's error list.
	 */
	private Either<IOException,WorkPackage> processData(
			Either<File, KDSmartUriDocFileProvider> either,
			LogProvider logProvider) 
			throws PackageImportException, IOException, CreateItemException
	{
		WorkPackageReader wpreader = new WorkPackageReader();
		
		Either<IOException, WorkPackage> workPackage = null;
		if (either.isRight()) {
			workPackage = wpreader.readKDSmartUriDocFile(either.right(), logProvider);
		}
		else {
			workPackage = wpreader.read(either.left(), logProvider);
		}
		
		if(workPackage!=null && workPackage.isRight()) {
			
			processWorkPackage(workPackage.right());
		}
		
		return workPackage;
	}
	
	/**
	 * Runs each section present in the package in a fixed order, trial first, so the
	 * trial-specific work happens before the standalone trait, tag and bundle imports. The
	 * doImport methods' return values are ignored here; their results are in w.errors, or they
	 * throw. The emptiness check runs after the sections, so an empty package still goes through
	 * the checks above before being rejected.
	 */
	private boolean processWorkPackage(WorkPackage w)
	throws IOException, PackageImportException, CreateItemException 
	{
		if (w.trialInfo != null) {
			doImportTrial(w);
		}
		
		if(w.traits!=null) {
			doImportTraits(w,null);
		}
		
		if(w.tags!=null) {
			doImportTags(w,null);
		}
		
		if(w.tagBundleMap!=null) {
			doImportTagBundles(w);
		}
		
		if(w.traitBundleMap!=null) {
			doImportTraitBundles(w);
		}
		
		if(w.trialBundleMap!=null) {
			doImportTrialBundle(w);
		}
		
		if (w.isEmpty()) {
			throw new PackageImportException("No TrialInfo, Traits or Tags or Trait Bundles or Tag Bundles to import");
		}
		
		return true;
	}
	
	/**
	 * TraitStore prefers the package's own traits and uses incomingTraits only when the package
	 * has none.
	 */
	private boolean doImportTraits(WorkPackage w,List<Trait> incomingTraits) throws IOException, PackageImportException, CreateItemException {

		//Checking if the incoming traits exist
		TraitStore traitStore = new TraitStore(w,incomingTraits);

		//		New or changed traits are bulk-added.
		traitStore.checkAndCreateMissingTraits(w.warnings, w.errors);
		return w.errors.isEmpty();
	}
	
	/**
	 * addNewTagsToDatabase uses the package's own tags when present, otherwise incomingTags.
	 */
	private boolean doImportTags(WorkPackage w,List<Tag> incomingTags) throws IOException, PackageImportException, CreateItemException {
		
		//Checking if the incoming tags exist
		TagStore tagStore  = new TagStore(kdsmartDatabase);
		
		//		Tags not yet in the database are added.
		addNewTagsToDatabase(tagStore,w,incomingTags);
		return w.errors.isEmpty();
	}
	
	/**
	 * Takes the union of the traits of all bundles (duplicates removed by Trait equality), imports
	 * them as traits and then stores the bundles. The union only takes effect when the package has
	 * no trait list of its own.
	 */
	private boolean doImportTraitBundles(WorkPackage w) throws IOException, CreateItemException, PackageImportException {
		Map<String,List<Trait>> listOfTraitsByTraitBundle = w.traitBundleMap;
		Set<String> traitBundleSet = listOfTraitsByTraitBundle.keySet();
		Set<Trait> traitSet = new HashSet<Trait>();
		List<Trait> allTraits = new ArrayList<Trait>();
		
		for (String tb : traitBundleSet) {
			traitSet.addAll(listOfTraitsByTraitBundle.get(tb));
		}
		
		allTraits.addAll(traitSet);
		
		doImportTraits(w,allTraits);
		// Bundles are stored whatever errors the trait import collected.
		addTraitsAndTraitBundles(w);
		return w.errors.isEmpty();
	}
	
	/**
	 * Every bundle in the map must name the package's own trial, otherwise an IOException is
	 * thrown; each bundle name is then mapped to that trial. Requires trialInfo to be present.
	 */
	private boolean doImportTrialBundle(WorkPackage w) throws IOException, CreateItemException, PackageImportException {
		
		Collection<String> trialNameSet = w.trialBundleMap.values();
		
		for (String t : trialNameSet) {
			if(!t.equals(w.trialInfo.trial.getTrialName())) {
				throw(new IOException("Cannot send different trial in bundle"));
			}
		}
		
		Map<String,Trial> map = new HashMap<String,Trial> ();
		
		for (String t : w.trialBundleMap.keySet()) {
			map.put(t, w.trialInfo.trial);
		}
		
		TrialBundleStore trialBundleStore = new TrialBundleStore(kdsmartDatabase);
		
		trialBundleStore.addNewTrialBundlesOrTrialsInBundle(map);
		
		return true;
	}

	private void addTraitsAndTraitBundles(WorkPackage w) throws IOException {
		
		TraitBundleStore traitBundleStore = new TraitBundleStore(kdsmartDatabase);
		
		traitBundleStore.addNewTraitBundlesOrTraitsInBundleOutsideBatch(w.traitBundleMap);
	}

	/**
	 * Takes the union of the tags of all bundles (duplicates removed by Tag equality), imports
	 * them as tags and then stores the bundles.
	 */
	private boolean doImportTagBundles(WorkPackage w) throws PackageImportException, IOException, CreateItemException {
		Map<String,List<Tag>> listOfTagsByTagBundle = w.tagBundleMap;
		Set<String> tagBundleSet = listOfTagsByTagBundle.keySet();
		Set<Tag> tags = new HashSet<Tag>();
		
		for (String tb: tagBundleSet) {
			tags.addAll(listOfTagsByTagBundle.get(tb));
		}
		
		List <Tag> allTags = new ArrayList<Tag> ();
		allTags.addAll(tags);
		
		doImportTags(w,allTags);
		addTagsAndTagBundles(w);
		return w.errors.isEmpty();
	}

	private void addTagsAndTagBundles(WorkPackage w) throws IOException {
		
		TagBundleStore tagBundleStore = new TagBundleStore(kdsmartDatabase);
		
		tagBundleStore.addNewTagBundlesOrTagsInBundleOutsideBatch(w.tagBundleMap);		
	}

	/**
	 * Imports a package's trial in the order the later steps depend on: database trial, helper
	 * setup, tags, traits, trait instances, plots, specimens, samples, plot attribute values,
	 * elapsed-days conversion and a single bulk write of the samples. Any error before the trait
	 * instances deletes a newly created trial and throws. Later errors leave w.databaseTrial
	 * unset, so no attachments are copied.
	 */
	private boolean doImportTrial(WorkPackage w)
	throws IOException, PackageImportException, CreateItemException 
	{
		List<PlotAttribute> newPlotAttributes = new ArrayList<PlotAttribute>();
		List<TrialAttribute> newTrialAttributes = new ArrayList<TrialAttribute>();
		List<PlotAttributeValue> newPlotAttributeValues = new ArrayList<PlotAttributeValue>();
		
		TrialInfo dbTrialInfo = checkWorkPackageAndCreateDatabaseTrialInfo(w,newTrialAttributes,newPlotAttributes);
		
		Trial dbTrial = dbTrialInfo.trial;
		
		// Once we know the database trialId we can...
		prepareImportHelper(dbTrial.getTrialId());
		
		//Checking if the incoming tags exist
		TagStore tagStore = new TagStore(kdsmartDatabase);
		// Null makes addNewTagsToDatabase use the package's own tags.
		addNewTagsToDatabase(tagStore,w, null);
		
		//Checking if the incoming traits exist
		TraitStore traitStore = new TraitStore(w, null);
		traitStore.checkAndCreateMissingTraits(w.warnings, w.errors);
		
		// Tag or trait problems abort the import; a trial created for this package is deleted
		// first, and a failure to delete it is ignored so the original errors are what get
		// reported.
		if (! w.errors.isEmpty()) {
			if (w.newTrialId != null) {
				try {
					kdsmartDatabase.deleteTrials(new int[]{ w.newTrialId });
				} catch (IOException ignore) {
					// ignore
				}
			}
			StringBuilder sb = new StringBuilder("Errors: ");
			sb.append(w.errors.size());
			for (String e : w.errors) {
				sb.append('\n').append(e);
			}
			throw new PackageImportException(sb.toString());
		}
		
		//Checking if the incoming trait instances exist
		TraitInstanceStore instanceStore = new TraitInstanceStore(
				kdsmartDatabase,
				itemConsumerHelper,
				w,
				dbTrial,importDate);
		instanceStore.checkAndCreateDatabaseTraitInstances(dbTrial.getTrialId(),traitStore,w);
		
		PlotAttributeValueStore valueStore = new PlotAttributeValueStore(w);
		valueStore.getBuildMap();
				
		//Passing in our Plot Store
		CombinedPlotStore combinedPlotStore = new CombinedPlotStore(
				kdsmartDatabase,
				dbTrialInfo,w,tagStore);
		
		//Here we add the plots
		processPlots(w,tagStore,combinedPlotStore);
		// Kept on the package so callers can reach the plot mapping after the import.
		w.combinedPlotStore = combinedPlotStore;
		
		//Here're add the specimens
		DatabaseSpecimenStore dbSpecimenStore = new DatabaseSpecimenStore(dbTrial.getTrialId());
		processSpecimens(w,tagStore, combinedPlotStore, dbSpecimenStore, w.specimens);
		
		//Here we add the samples
		SampleTracker sampleTracker = new SampleTracker(w);
		
		// Samples are only built when plots and specimens produced no errors.
		if (w.errors.isEmpty()) {
			processSamples(dbTrial.getTrialId(), tagStore, traitStore, instanceStore, w, combinedPlotStore, sampleTracker);
		}
		
		// Filled with all database traits plus any traits created for samples, so each sample's
		// trait id can be resolved during elapsed-days conversion.
		Map<Integer,Trait> traitById = new HashMap<Integer,Trait>();
		
		if (w.errors.isEmpty())
		{
			addPlotAttributesFromImport(
					w,
					w.trialInfo,
					dbTrialInfo,
					combinedPlotStore,
					newPlotAttributeValues
					);
			
			if (w.errors.isEmpty()) {
				traitById.putAll(traitStore.dbTraitById);
				sampleTracker.addTraitIdsForNewImportTraits(traitById);
			}
		}
		
		if (w.errors.isEmpty()) {
			// Run through samplesToAdd checking the Trait measurementDateTime strings
			// against the dbTrial.getTrialPlantingDate()
			// to convert any EDAYS values into integers.
			Bag<String> invalidDateSampleValues = convertElapsedDaysSampleValues(
					w,
					dbTrial,
					traitById,
					sampleTracker.samplesToAddForExistingTraits);

			// One error per distinct invalid value with its count; a value seen 3 times gives "...
			// (3 occurrences)".
			if (! invalidDateSampleValues.isEmpty()) {
				for (String traitValue : invalidDateSampleValues.uniqueSet()) {
					w.errors.add("Invalid EDAYS value: '" + traitValue + "'  (" + invalidDateSampleValues.getCount(traitValue) + " occurrences)");
				}
			}
			
			// Finally write the samples to the database!!!
			if (w.errors.isEmpty()) {	
				// The only place samples are written. Setting databaseTrial here marks the trial
				// import as complete, which extractAttachments relies on.
				importHelper.bulkAddSamples(sampleTracker.samplesToAddForExistingTraits);
				w.databaseTrial = dbTrial;
			}
		}
		return w.errors.isEmpty();
	}

	/**
	 * Sets the tags of each import plot that has a database plot; plots without one are skipped
	 * here, and the missing plots are reported by the specimen, sample and attribute steps.
	 */
	private void processPlots(WorkPackage w,TagStore tagStore,CombinedPlotStore combinedPlotStore) throws IOException {
		for (Plot importPlot : w.plots) {
			Plot dbPlot = combinedPlotStore.getDbPlotFromImportPlotId(importPlot.getPlotId(), importHelper);
			if(dbPlot!=null) {
				List<Tag> newDbTags = tagStore.collectOrCreateNewDbTags(importPlot);
				// The plot itself is passed as the tagged item with its own specimen number, and
				// null for specimen tags.
				kdsmartDatabase.setPlotTags(
						dbPlot,
						dbPlot.getSpecimenNumber(),
						dbPlot,
						importHelper.getSampleGroupId(),
						newDbTags,
						null); // Specimen Tags
			}
		}
	}

	/**
	 * Collects the samples to write and finds duplicates. Samples whose trait is in the database
	 * go straight into samplesToAddForExistingTraits. Samples whose trait is not are held by
	 * import trait until addTraitIdsForNewImportTraits creates that trait and gives them its id.
	 * Duplicates are checked on import keys and again on database keys.
	 */
	class SampleTracker {
		final WorkPackage workPackage;
		
		final List<Sample> samplesToAddForExistingTraits = new ArrayList<Sample>();

		/**
		 * Keyed by the import Trait object, so Trait's equality decides the grouping.
		 */
		final Map<Trait,List<Sample>> samplesByImportTrait = new HashMap<Trait,List<Sample>>();
		/**
		 * For each duplicated import key, every position in the package's sample list that
		 * produced it.
		 */
		final Map<String,Set<Integer>> errorImportSeqnumsByKey = new HashMap<String,Set<Integer>>();
		/**
		 * The last position seen for each import sample key.
		 */
		final Map<String,Integer> importSampleSeqByKey = new HashMap<String,Integer>();
		/**
		 * Catches samples that collide only after trait ids are mapped to the database, for
		 * example two import traits that resolve to one database trait.
		 */
		final Map<String,Sample> newSamplesByKey = new HashMap<String,Sample>(); 
		
		SampleTracker(WorkPackage wp) {
			this.workPackage = wp;
		}
		
		/**
		 * For each held import trait, saves a new trait with the import's fields and the import
		 * date, records it in traitById, gives its samples the new id, checks them for duplicates
		 * and queues them for writing.
		 */
		public void addTraitIdsForNewImportTraits(Map<Integer,Trait> traitById) throws IOException {
			
			for (Trait importTrait : samplesByImportTrait.keySet()) {
				Trait newTrait = new Trait();
				newTrait.setBarcode(importTrait.getBarcode());
				newTrait.setDateChangedInKDS(importTrait.getDateChangedInKDS());
				newTrait.setDateDownloaded(importDate);
				newTrait.setIdDownloaded(importTrait.getIdDownloaded());
				newTrait.setTraitAlias(importTrait.getTraitAlias());
				newTrait.setTraitDataType(importTrait.getTraitDataType());
				newTrait.setTraitDescription(importTrait.getTraitDescription());
				newTrait.setTraitName(importTrait.getTraitName());
				newTrait.setTraitLevel(importTrait.getTraitLevel());
				newTrait.setTraitUnit(importTrait.getTraitUnit());
				newTrait.setTraitValRule(importTrait.getTraitValRule());
				
				kdsmartDatabase.saveTrait(newTrait, false, false);

				
				traitById.put(newTrait.getTraitId(), newTrait);
				
				// Update the samples associated with this new Trait
				List<Sample> newSamples = samplesByImportTrait.get(importTrait);
				int newTraitId = newTrait.getTraitId();
				for (Sample s : newSamples) {
					s.setTraitId(newTraitId);
					addNewSample(s);
				}
				
				samplesToAddForExistingTraits.addAll(newSamples);
			}
		}
		
		/**
		 * The trait id is set before the duplicate check so the key is built from the database
		 * trait.
		 */
		public void addNewSampleForDatabaseTrait(Trait dbTrait, Sample newSample) {
			newSample.setTraitId(dbTrait.getTraitId());
			samplesToAddForExistingTraits.add(newSample);
			
			addNewSample(newSample);
		}
		
		public void addNewSampleForImportTrait(Trait importTrait, Sample newSample) {
			List<Sample> list = samplesByImportTrait.get(importTrait);
			if (list == null) {
				list = new ArrayList<Sample>();
				samplesByImportTrait.put(importTrait, list);
			}
			list.add(newSample);
		}
		

		/**
		 * A second sample with the same database key adds an error; the later sample replaces the
		 * earlier one in the map, but both stay queued for writing.
		 */
		private void addNewSample(Sample s) {
			String key = Util.createUniqueSampleKey(s);
			Sample old = newSamplesByKey.put(key, s);
			if (old != null) {
				StringBuilder sb = new StringBuilder();
				sb.append("Duplicate database Sample detected: key=").append(key);
				workPackage.errors.add(sb.toString());
			}
		}

		/**
		 * 
		 * @param sample
		 * @param sampleSequenceNumber
		 * @return true if this is a duplicate
		 */
		public boolean addImportSample(Sample sample, int sampleSequenceNumber) {
			// For example samples at positions 3 and 8 with the same key: at 8 the previous
			// position 3 is returned, the set {3,8} is created and true is returned; a third at 11
			// adds 11 to the same set.
			boolean error = false;
			String key = Util.createUniqueSampleKey(sample);
			Integer previousSeqno = importSampleSeqByKey.put(key, sampleSequenceNumber);
			if (previousSeqno != null) {
				error = true;
				Set<Integer> set = errorImportSeqnumsByKey.get(key);
				if (set == null) {
					set = new HashSet<Integer>();
					errorImportSeqnumsByKey.put(key, set);
					set.add(previousSeqno);
				}
				set.add(sampleSequenceNumber);
			}
			return error;
		}

		public void addWorkPackageErrors() {
			// Report these import duplicates...
			for (String key : errorImportSeqnumsByKey.keySet()) {
				Set<Integer> seqnums = errorImportSeqnumsByKey.get(key);
				StringBuilder sb = new StringBuilder();
				sb.append("Duplicate import Sample detected: key=").append(key);
				String sep = " @";
				for (Integer seqnum : seqnums) {
					sb.append(sep).append(seqnum);
					sep = ",";
				}
				workPackage.errors.add(sb.toString());
			}
		}
	}
	
	/**
	 * Deal with every Sample that was added for an existing Trait. Scan for sample values
	 * that start with a date value so then save those as a numberof ELAPSED DAYS!!
	 * 
	 * @param w
	 * @param dbTrial
	 * @param traitById
	 * @param samplesToAddForExistingTraits
	 * @return
	 */
	private Bag<String> convertElapsedDaysSampleValues(
			WorkPackage w,
			Trial dbTrial, 
			Map<Integer,Trait> traitById,
			List<Sample> samplesToAddForExistingTraits) {
		
		// Counts each invalid value, so repeated bad values are reported once with their count.
		final Bag<String> invalidDateSampleValues = new HashBag<String>();
		// Passed to TraitValue so it can report each value it cannot convert.
		final Closure<String> invalidDateSample = new Closure<String>() {
			public void execute(String traitValue) {
				invalidDateSampleValues.add(traitValue);
			}
		};

		DateFormat traitValueDateFormat = TraitValue.getTraitValueDateFormat();
		// Elapsed days are counted from the trial's planting date.
		Date trialPlantingDate = dbTrial.getTrialPlantingDate();

		for (Sample s : samplesToAddForExistingTraits) {
			Trait t = traitById.get(s.getTraitId());
			// The first sample whose trait cannot be found stops the whole scan after adding one
			// error.
			if (t == null) {
				w.errors.add("Missing Trait for ID=" + s.getTraitId());
				break;
			}
			// Unscored samples have no value to convert.
			if (s.hasBeenScored()) {
				if (TraitDataType.ELAPSED_DAYS == t.getTraitDataType()) {
					try {
						TraitValue.ensureTraitValueOkForElapsedDays(
								elapsedDaysShouldBeInteger(),
								traitValueDateFormat,
								trialPlantingDate, s, invalidDateSample);
					} catch (ElapsedDaysException e) {
						// Conversion failures raised as exceptions become errors, separately from
						// the invalid values counted through the closure.
						w.errors.add(e.getMessage());
					}
				}
			}
		}
		return invalidDateSampleValues;
	}

	/**
	 * For each import specimen, finds its database plot (reporting a missing plot once per import
	 * plot id), then finds the database specimen by plot and specimen number or creates it, and
	 * sets the specimen's tags from the import.
	 */
	private void processSpecimens(
			WorkPackage workPackage,
			TagStore tagStore, 
			CombinedPlotStore combinedPlotStore,
			DatabaseSpecimenStore dbSpecimenStore,
			List<Specimen> importSpecimens) 
			throws IOException {
		
		Set<Integer> missingImportPlotIds = new HashSet<Integer>();
		
		for (Specimen imSpecimen : importSpecimens) {
			Plot dbPlot = combinedPlotStore.getDbPlotFromImportPlotId(imSpecimen.getPlotId(), importHelper);
			if (dbPlot == null) {
				if (missingImportPlotIds.add(imSpecimen.getPlotId())) {
					workPackage.errors.add("Missing Database Plot for import plotId=" + imSpecimen.getPlotId());
				}
			}
			else {
				Specimen dbSpecimen = dbSpecimenStore.getByPlotAndNumber(dbPlot.getPlotId(),imSpecimen.getSpecimenNumber());
				if (dbSpecimen == null) {
					// Sorry it's going to be a new Specimen...
					dbSpecimen = dbSpecimenStore.createSpecimenInDatabase(imSpecimen, dbPlot, tagStore);
				}
					
				List<Tag> tagList = tagStore.collectOrCreateNewDbTags(imSpecimen);
				
				// Unlike processPlots, the specimen itself is the tagged item and an empty set,
				// not null, is passed as the last argument.
				kdsmartDatabase.setPlotTags(
						dbPlot,
						dbSpecimen.getSpecimenNumber(),
						dbSpecimen,
						importHelper.getSampleGroupId(),
						tagList,
						Collections.EMPTY_SET);
			}
		}
	}

	/**
	 * Builds one new sample per distinct import sample, using database plot and trial ids and only
	 * carrying value and measure time when scored. Samples whose trait exists in the database also
	 * get a database trait instance; the others wait in the tracker for a new trait. Problems are
	 * collected as errors, and duplicates are reported together at the end.
	 */
	private void processSamples(
			int dbTrialId,
			TagStore tagStore,
			TraitStore traitStore,
			TraitInstanceStore instanceStore,
			WorkPackage workPackage, 
			CombinedPlotStore combinedPlotStore, 
			SampleTracker sampleTracker
			) 
	throws IOException, CreateItemException, PackageImportException {
	
		Set<Integer> missingTraitIds = new HashSet<Integer>();
		Set<Integer> missingImportPlotIds = new HashSet<Integer>();
		
		// Starts at -1 so the first sample gets position 0, matching its index in
		// workPackage.samples.
		int sampleSequenceNumber = -1;
		for (Sample importSample : workPackage.samples) {
			sampleSequenceNumber++;
			
			// Done before the trait check, so a duplicate is detected even when its trait is
			// missing; only the first sample with a key is built.
			boolean duplicateFound = sampleTracker.addImportSample(importSample, sampleSequenceNumber);
			
			Trait importTrait = traitStore.getImportTraitById(importSample.getTraitId());
			// A sample with an unknown trait is still built, but it is not queued because the
			// branch below needs importTrait.
			if (importTrait == null) {
				if (missingTraitIds.add(importSample.getTraitId())) {
					workPackage.errors.add("Missing Trait#" + importSample.getTraitId());
				}				
			}
			if (! duplicateFound) {
				Sample newSample = importHelper.createEmptySample();
				newSample.setTrialId(dbTrialId);
				
				if (importSample.hasBeenScored()) {
					newSample.setMeasureDateTime(importSample.getMeasureDateTime());
					newSample.setTraitValue(importSample.getTraitValue());
					
				}

				newSample.setSpecimenNumber(importSample.getSpecimenNumber());
				newSample.setSampleLocation(importSample.getSampleLocation());
				newSample.setTraitInstanceNumber(importSample.getTraitInstanceNumber());
				
				// The dates are copied only when both samples are KDSmart entities, since the
				// helper may return a different Sample type.
				if (newSample instanceof KDSmartDbEntity && importSample instanceof KDSmartDbEntity) {
					Date date = ((KDSmartDbEntity)importSample).getDateChangedInKDS();
					((KDSmartDbEntity)newSample).setDateChangedInKDS(date);
				}
				
				Plot dbPlot = combinedPlotStore.getDbPlotFromImportPlotId(importSample.getPlotId(), importHelper);
				
				if (dbPlot == null) {
					if (missingImportPlotIds.add(importSample.getPlotId())) {
						workPackage.errors.add("Missing Database Plot for import plotId=" + importSample.getPlotId());
					}
				}
				else if (importTrait != null) {
					newSample.setPlotId(dbPlot.getPlotId());
					// Matched by name, ignoring case, as everywhere else in TraitStore.
					Trait dbTrait = traitStore.getDatabaseTraitByName(importTrait.getTraitName());
					
					if (dbTrait == null) {
						sampleTracker.addNewSampleForImportTrait(importTrait, newSample);
					}
					else {
						// Makes sure the database has a trait instance for this sample's trait and
						// instance number, and throws if the import has no such instance.
						instanceStore.getDatabaseInstanceViaImportSample(dbTrialId,dbTrait,importSample);
						sampleTracker.addNewSampleForDatabaseTrait(dbTrait, newSample);
					}
				}
			}
		}
		
		// If this import file had problems then we want to abort gracefully
		sampleTracker.addWorkPackageErrors();
	}
	
	/**
	 * Uses the package's tags when present, otherwise the tags argument. Labels not found in the
	 * database are added in one call, and only if the package has no errors yet; existing tags are
	 * never changed, and a different description only gives a warning.
	 */
	private void addNewTagsToDatabase(
			TagStore tagStore, 
			WorkPackage wp, 
			List<Tag> tags) throws IOException {
		
		List<Tag> tagsToAdd = new ArrayList<Tag>();
		List<Tag> incomingTags = new ArrayList<Tag>();
		if(wp.tags==null) {
			incomingTags = tags;
		} else {
			incomingTags = wp.tags;
		}
		
		for (Tag importTag : incomingTags) {
			Tag dbTag = tagStore.getDbTagByLabel(importTag.getLabel());
			if (dbTag == null) {
				tagsToAdd.add(importTag);
			}
			else if ( ! checkDescriptionsAreSame(dbTag.getDescription(),importTag.getDescription())) {
				wp.warnings.add("Tag[" + importTag.getLabel() + "].Description is '" + importTag.getDescription() + "'\ninstead of '" + dbTag.getDescription() + "'" );				
			}
				
		}
		
		if (wp.errors.isEmpty() && !tagsToAdd.isEmpty())
			tagStore.addTagsToDatabase(importHelper, tagsToAdd);
	}

	/**
	 * For example "Dry" and "dry" are the same; null matches only null.
	 */
	private boolean checkDescriptionsAreSame(String descOne, String descTwo) {
		if (descOne == descTwo) {
			return true;
		}
		
		if (descOne == null || descTwo == null) {
			// One of them is null
			// the other is not because if they were BOTH null then the
			// first part of the test would have returned TRUE
			return false;
		}
		
		if (descOne.equalsIgnoreCase(descTwo)) {
			return true;
		}
		return false;
	}

	/**
	 * Copies the import trial's fields onto a new trial and saves it; callers read getTrialId
	 * afterwards. The download date is taken from the import trial rather than importDate.
	 */
	private Trial createNewTrialFrom(Trial importTrial) throws IOException {
		Trial dbTrial = new Trial();

		dbTrial.setTrialName(importTrial.getTrialName());

		dbTrial.setNameForPlot(importTrial.getNameForPlot());
		dbTrial.setNameForColumn(importTrial.getNameForColumn());
		dbTrial.setNameForRow(importTrial.getNameForRow());
		dbTrial.setOrganismType(importTrial.getOrganismType());
		dbTrial.setPlotIdentOption(importTrial.getPlotIdentOption());
		dbTrial.setPlotIdentSummary(importTrial.getPlotIdentSummary());
		
		dbTrial.setTraitNameStyle(importTrial.getTraitNameStyle());
		dbTrial.setTrialAcronym(importTrial.getTrialAcronym());
		dbTrial.setTrialLayout(importTrial.getTrialLayout());
		dbTrial.setTrialNote(importTrial.getTrialNote());
		dbTrial.setTrialPlantingDate(importTrial.getTrialPlantingDate());
		
		dbTrial.setIdDownloaded(importTrial.getIdDownloaded());
		dbTrial.setDateDownloaded(importTrial.getDateDownloaded());
		
		kdsmartDatabase.saveTrial(dbTrial, null, false);
		
		return dbTrial;
	}
	
	/**
	 * Creates, for the database trial, each import plot attribute whose name does not already
	 * exist there, ignoring case; import names differing only in case produce one attribute. New
	 * attributes are recorded and also appended to dbTrialInfo so later lookups see them.
	 */
	private void addNewTrialPlotAttributes(
			TrialInfo importTrialInfo, 
			TrialInfo dbTrialInfo, 
			List<PlotAttribute> newPlotAttributes)
	throws CreateItemException 
	{
		Map<String,PlotAttribute> import_paByLowcaseName = new HashMap<String,PlotAttribute>();
		for (PlotAttribute pa : importTrialInfo.plotAttributes) {
			import_paByLowcaseName.put(pa.getPlotAttributeName().toLowerCase(), pa);
		}
				
		// Remove any that already exist for dbTrial
		for (PlotAttribute pa : dbTrialInfo.plotAttributes) {
			import_paByLowcaseName.remove(pa.getPlotAttributeName().toLowerCase());
		}
		
		for (PlotAttribute pa : import_paByLowcaseName.values()) {
			PlotAttribute newpa = new PlotAttribute();
			newpa.setTrialId(dbTrialInfo.trial.getTrialId());
			newpa.setPlotAttributeName(pa.getPlotAttributeName());
			newpa.setPlotAttributeAlias(pa.getPlotAttributeAlias());
			itemConsumerHelper.createNewItemInDatabase(PlotAttribute.class, newpa);
			newPlotAttributes.add(newpa);
			
			dbTrialInfo.plotAttributes.add(newpa);
		}
	}

	/**
	 * Both ranges empty (or null) returns the database range; exactly one empty adds errmsg and
	 * returns the database range; both non-empty returns their union. For example import [1,50]
	 * with database [20,80] gives [1,80].
	 */
	private IntRange checkRange(IntRange imRange, IntRange dbRange, String errmsg, List<String> errors) {
		IntRange result = dbRange;
		
		boolean imEmpty = imRange == null || imRange.isEmpty();
		boolean dbEmpty = dbRange == null || dbRange.isEmpty();
		
		if (imEmpty != dbEmpty) {
			errors.add(errmsg);
		}
		else if (! imEmpty) {
			result = combine(imRange, dbRange);
		}
			
		return result;
	}

	/**
	 * Builds a fresh IntRange from the lower of the two minima and the higher of the two maxima.
	 */
	private IntRange combine(IntRange r1, IntRange r2) {
		IntRange result = new IntRange();
		result.add(Math.min(r1.getMinimum(), r2.getMinimum()));
		result.add(Math.max(r1.getMaximum(), r2.getMaximum()));

		return result;
	}
	
	
}
