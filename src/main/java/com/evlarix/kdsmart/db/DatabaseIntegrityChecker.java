/*
 * Repairs the sample table of a KDSmart database, aiming at one sample per plot-level trait
 * instance and plot, and one per specimen-level trait instance and specimen. performIntegrityCheck
 * may first run the old bundle removals, then vacuums the database and walks every trial. For each
 * plot, doPlot trims duplicate empty samples, creates missing ones and records the ids to keep.
 * Afterwards, empty samples of the trial outside that record are deleted. A cancel predicate is
 * consulted throughout and aborts with CancellationException; a state it cannot repair is
 * returned, not thrown, as an IntegrityCheckException.
 */
package com.evlarix.kdsmart.db;

import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotOrSpecimen;
import com.evlarix.kdsmart.db.entities.Sample;
import com.evlarix.kdsmart.db.entities.SampleImpl;
import com.evlarix.kdsmart.db.entities.Specimen;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.kdsmart.db.entities.TraitLevel;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.ormlite.KDSmartDatabaseUpgrader;
import com.evlarix.util.LogProvider;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;

import org.apache.commons.collections15.Predicate;

public class DatabaseIntegrityChecker {
    /**
     * Messages take the form "Trial#<id>: <msg>", e.g. trial 7 gives "Trial#7: Duplicate
     * Samples..."; the constructors are package-private.
     */
    public static class IntegrityCheckException extends Exception {
        IntegrityCheckException(int trialId, String msg) {
            super("Trial#"+trialId+": "+msg);
        }
        IntegrityCheckException(Exception cause) {
            super(cause);
        }
    }
    
    private static final String TAG = "DbIntegrityChecker";

    final LogProvider logProvider;
    /**
     * Called with a progress string (a trial id, a "Trial#t/Plot#p" label or a plot id); a true
     * answer aborts the check with CancellationException.
     */
    final Predicate<String> cancelPred;
    final SqliteHelper sqliteHelper;
    final KDSmartDatabase db;

    /**
     * False by default; call setRemoveOldAllItemBundles before performIntegrityCheck to have the
     * removals run first.
     */
    private boolean doRemoveOldBundles;
    
    
    public DatabaseIntegrityChecker(KDSmartDatabase db, SqliteHelper sh, LogProvider lp, Predicate<String> cp) {
        this.db = db;
        this.sqliteHelper = sh;
        this.logProvider = lp;
        this.cancelPred = cp;
    }
    
    public void setRemoveOldAllItemBundles(boolean b) {
        doRemoveOldBundles = b;
    }
    
    /**
     * Returns null when every trial passes; otherwise it returns the first IntegrityCheckException
     * found and stops, leaving later trials unchecked. Deletions and created samples made before
     * that point are not undone by this method.
     */
    public DatabaseIntegrityChecker.IntegrityCheckException performIntegrityCheck() throws SQLException, IOException {
        
        if (doRemoveOldBundles) {
            removeOldAllItemBundles();
        }
        
        
        Dao<Trial,?> trialDao = sqliteHelper.getDao(Trial.class);
        
        // A failed VACUUM is only logged at debug level, and the check goes on without it.
        try {
            trialDao.executeRaw("VACUUM");
            logProvider.i(TAG, "Database VACUUM succesful");
        } catch (SQLException e) {
            logProvider.d(TAG, "Database VACUUM failed: "+e.getMessage());
        }
        
        List<Trial> trials = trialDao.queryBuilder().query();
        
        Dao<SampleImpl,?> sampleDao = sqliteHelper.getDao(SampleImpl.class);

        for (Trial trial : trials)
        {
            int trialId = trial.getTrialId();

            // The trial id is passed as a string, e.g. "12"; a true answer throws the unchecked
            // CancellationException instead of returning.
            boolean userCancelled = cancelPred.evaluate(String.valueOf(trialId));
            if (userCancelled)
                throw new CancellationException("Trial#"+trialId+": User cancelled");

            // Nominate a Sample that is the ONLY Sample to represent 
            // all Samples which can be made for TraitLevel=SPECIMEN
            // & Specimen=0
            // or TraitLevel=PLOT.
            List<Integer> usefulSampleIdsForTrial = new ArrayList<Integer>();

            // Fetched once per trial and reused by doPlot for every plot.
            List<TraitInstance> tISOfTrial
                = db.getTraitInstances(trialId, KDSmartDatabase.WithTraitOption.ALL_WITHOUT_TRAITS);
            
            List<Plot> plots = new ArrayList<Plot>();

            // All plots of the trial are gathered into a list first, so the per-plot repairs run
            // only after the visit has finished.
            db.visitPlotsForTrial(trialId, 
                    SampleGroupChoice.KDSMART_SAMPLE_GROUP, 
                    KDSmartDatabase.WithPlotAttributesOption.WITHOUT_PLOT_ATTRIBUTES, 
                    new TrialItemVisitor<Plot>() {

                        @Override
                        public void setExpectedItemCount(int count) {}

                        @Override
                        public boolean consumeItem(Plot item) throws IOException {
                            plots.add(item);
                            return true;
                        }
                
            });
            // One query builder is shared by every doPlot call for this trial; each use resets it
            // first so that where clauses from the previous query do not pile up.
            QueryBuilder<SampleImpl,?> qb = sampleDao.queryBuilder();

            for (Plot plot : plots) {
                // The first non-null result ends the whole check, not just this trial.
                IntegrityCheckException ice = doPlot(trialId, plot, tISOfTrial, qb, usefulSampleIdsForTrial);
                if (ice!=null) {
                    return ice;
                }
            }
            

            // Clears the last where clause left by doPlot before the trial-wide query.
            qb.reset();
            List<SampleImpl> allSamplesInTrial 
                = qb.where().eq("TrialId", trialId).query();

            // Equal counts are taken to mean that no sample lies outside the useful list, so the
            // per-sample scan is skipped.
            if (allSamplesInTrial.size() != usefulSampleIdsForTrial.size()) {
                for (SampleImpl sample : allSamplesInTrial) {
                    // This scan checks cancellation per sample, passing the sample's plot id as a
                    // string.
                    boolean userCanc = cancelPred.evaluate(String.valueOf(sample.getPlotId()));
                    if (userCanc)
                        throw new CancellationException("Cancelled while processing Samples of Trial#"+trialId);

                    // A sample not recorded as useful is deleted when its trait value is null; one
                    // holding a value ends the check with an exception instead, so its data is not
                    // lost.
                    if (!usefulSampleIdsForTrial.contains(sample.getSampleId())) {
                        if (sample.getTraitValue()==null) {
                            sqliteHelper.deleteObject(SampleImpl.class, sample);
                        }
                        else {
                            return new IntegrityCheckException(trialId, 
                            "unused Samples with null value\n" +
                                  "Please contact Diversity Arrays and send them your Database");
                        }
                    }
                }
            }
        }
        
        return null;
    }

    /**
     * Runs each removal in KDSmartDatabaseUpgrader.ALL_ITEM_REMOVALS in turn; an SQLException from
     * one is logged as a warning with its bundle name, and the remaining removals still run.
     */
    private void removeOldAllItemBundles() {
        
        for (KDSmartDatabaseUpgrader.AllItemRemoval<?,?> air : KDSmartDatabaseUpgrader.ALL_ITEM_REMOVALS) {
            try {
                air.execute(sqliteHelper);
            }
            catch (SQLException e) {
                logProvider.w(TAG, "Remove "+air.bundleName, e);
            }
        }
    }


    /**
     * Repairs the samples of one plot for every trait instance of the trial and adds the ids to
     * keep to usefulSampleIdsForTrial. Plot-level traits get one sample with specimen number
     * ORGANISM_NUMBER_IS_PLOT; specimen-level traits get one per specimen of the plot; other trait
     * levels are skipped. Returns an IntegrityCheckException when duplicates holding values
     * remain, else null.
     */
    private IntegrityCheckException doPlot(final int trialId, 
            Plot plot, 
            List<TraitInstance> traitInstances, QueryBuilder<SampleImpl, ?> queryBuilder,
            List<Integer> usefulSampleIdsForTrial)
            throws SQLException, IOException {
        
        String msg = "Trial#" + trialId + "/Plot#" + plot.getPlotId();
        // The label, e.g. "Trial#3/Plot#41", serves both as the cancel-predicate argument and as
        // the CancellationException message.
        if (cancelPred.evaluate(msg)) {
            throw new CancellationException(msg);
        }
        
        for (TraitInstance traitInstance : traitInstances) {
            Trait trait = db.getTrait(traitInstance.getTraitId());
            
            if (trait.getTraitLevel() == TraitLevel.PLOT) {
                
                queryBuilder.reset();
                
                // Matches on trial, instance number, plot, trait and the plot marker as specimen
                // number, so every result is a candidate for the single plot-level sample.
                List<SampleImpl> samples = queryBuilder.where()
                        .eq("TrialId", trialId)
                        .and().eq("TraitInstanceNumber", traitInstance.getInstanceNumber())
                        .and().eq("PlotId", plot.getPlotId())
                        .and().eq("SpecimenNumber", PlotOrSpecimen.ORGANISM_NUMBER_IS_PLOT)
                        .and().eq("TraitId", trait.getTraitId()).query(); 
                
                int sampleCount = samples.size();
                // Starts with every found id; ids are removed as their samples are deleted, so the
                // set ends up holding only the survivors.
                Set<Integer> finalSetSampleId = new HashSet<>();
                for (Sample sample : samples) { 
                    finalSetSampleId.add(sample.getSampleId()); 
                }
                // Keeps one sample by deleting empty ones in list order until only one remains.
                // E.g. values null, "5", null: deleteSize is 2, both nulls are deleted and "5" is
                // kept. Values "5", "7", null: only the null goes, deleteSize stays at 1 and an
                // exception is returned. All null: the last one in the list survives.
                if (sampleCount > 1) {
                    int deleteSize = samples.size() - 1;
                    for (SampleImpl s : samples) {
                        if (deleteSize > 0) {
                        String val = s.getTraitValue();
                        if (val == null) {
                            sqliteHelper.deleteObject(SampleImpl.class, s);
                            finalSetSampleId.remove(s.getSampleId()) ;
                            deleteSize--;
                            } 
                        }
                    } 
                    if (deleteSize >0) { return new IntegrityCheckException(trialId, 
                                     "Duplicate Samples with a value\n" +
                                           "Please contact Diversity Arrays and send them your Database");
                    }
                }
                else if (samples.size() == 0) { 
                    // With no sample yet, an empty one is created with the plot marker as its
                    // specimen number, and its id is recorded as useful.
                    SampleImpl newSample = new SampleImpl();
                    newSample.setPlotId(plot.getPlotId());
                    newSample.setSpecimenNumber(PlotOrSpecimen.ORGANISM_NUMBER_IS_PLOT);
                    newSample.setTraitId(trait.getTraitId());
                    newSample.setTraitInstanceNumber(traitInstance.getInstanceNumber());
                    newSample.setTrialId(trialId);
                    sqliteHelper.createDataEntry(newSample, SampleImpl.class);
                    finalSetSampleId.add(newSample.getSampleId());
                        
                }
                // Both surviving and newly created ids are recorded, so the trial-wide scan in
                // performIntegrityCheck keeps them.
                usefulSampleIdsForTrial.addAll(finalSetSampleId);
            }
            else if (trait.getTraitLevel() == TraitLevel.SPECIMEN) {
                // Applies the same trim-or-create rule as the plot-level branch, once per
                // specimen, using that specimen's number.
                List<Specimen> specimens = plot.getSpecimens();
                
                for (Specimen sp : specimens) {
                    // Reset for each specimen, since the shared builder still holds the previous
                    // specimen's where clause.
                    queryBuilder.reset();
                    
                    List<SampleImpl> samples = queryBuilder.where()
                            .eq("TrialId", trialId)
                            .and().eq("TraitInstanceNumber", traitInstance.getInstanceNumber())
                            .and().eq("PlotId", plot.getPlotId())
                            .and().eq("SpecimenNumber", sp.getSpecimenNumber())
                            .and().eq("TraitId", trait.getTraitId()).query(); 
                    
                    int sampleCount = samples.size();
                    Set<Integer> finalSetSampleId = new HashSet<>();
                    for (Sample sample : samples) { 
                        finalSetSampleId.add(sample.getSampleId()); 
                    }
                    if (sampleCount > 1) {
                        int deleteSize = samples.size() - 1;
                        for (SampleImpl s : samples) {
                            if (deleteSize > 0) {
                            String val = s.getTraitValue();
                            if (val == null) {
                                sqliteHelper.deleteObject(SampleImpl.class, s);
                                deleteSize--;
                                finalSetSampleId.remove(s.getSampleId());
                                }
                            }
                        } 
                        if (deleteSize > 0) {
                            return new IntegrityCheckException(trialId, 
                                    "Duplicate Samples with a value\n" +
                                          "Please contact Diversity Arrays and send them your Database");
                        }
                    }
                    else if (samples.size() == 0) { 
                        SampleImpl newSample = new SampleImpl();
                        newSample.setPlotId(plot.getPlotId());
                        newSample.setSpecimenNumber(sp.getSpecimenNumber());
                        newSample.setTraitId(trait.getTraitId());
                        newSample.setTraitInstanceNumber(traitInstance.getInstanceNumber());
                        newSample.setTrialId(trialId);
                        sqliteHelper.createDataEntry(newSample, SampleImpl.class);
                        finalSetSampleId.add(newSample.getSampleId());
                    }
                    
                    usefulSampleIdsForTrial.addAll(finalSetSampleId);
                }
            }
        }
        return null;
    }
}
