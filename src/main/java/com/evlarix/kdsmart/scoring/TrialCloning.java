/*
 * Copies an existing trial into a new trial in the same database. cloneTrial first reads the old
 * trial, its plots with their plot attributes, its trial attributes and its trait instances into
 * memory. It then passes them to makeNewTrial, which runs inside a single doBatch call.
 * makeNewTrial saves a new Trial first and then creates, in this order, trial attributes, trait
 * instances, plot attributes and, for each plot, the plot, its plot-level samples, its attribute
 * values, its specimens and their specimen-level samples. Each of these rows points at the new
 * trial id, which is why the trial must be saved first. Read errors and batch failures are
 * returned as the left side of an Either.
 */
package com.evlarix.kdsmart.scoring;

import com.evlarix.kdsmart.db.BatchHandler;
import com.evlarix.kdsmart.db.KDSmartDatabase;
import com.evlarix.kdsmart.db.SampleGroupChoice;
import com.evlarix.kdsmart.db.TrialItemVisitor;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotAttribute;
import com.evlarix.kdsmart.db.entities.PlotAttributeValue;
import com.evlarix.kdsmart.db.entities.PlotOrSpecimen;
import com.evlarix.kdsmart.db.entities.Sample;
import com.evlarix.kdsmart.db.entities.SampleImpl;
import com.evlarix.kdsmart.db.entities.Specimen;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.kdsmart.db.entities.TraitLevel;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.entities.TrialAttribute;
import com.evlarix.kdsmart.db.util.CreateItemException;
import com.evlarix.kdsmart.db.util.ItemConsumerHelper;
import com.evlarix.util.Either;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections15.Predicate;

public class TrialCloning {

    /**
     * Set only by the constructor; a null database is not rejected here but reported by
     * cloneTrial.
     */
    private KDSmartDatabase database;

    public TrialCloning(KDSmartDatabase database) {
        
        this.database = database;
    }
    
    /**
     * Shorthand for cloneTrial that reads plots with the KDSMART_SAMPLE_GROUP choice.
     */
    public Either<? extends Exception,Trial> cloneTrialForKDSmart(int trialId, String newTrialName, String newTrialNote) {
        return cloneTrial(trialId, newTrialName, newTrialNote, SampleGroupChoice.KDSMART_SAMPLE_GROUP);
    }
    
    /**
     * Returns the new Trial on the right. On the left it returns an IOException for a null
     * database, an unknown trial id or a failed read, or otherwise the exception that doBatch
     * reports.
     */
    public Either<? extends Exception,Trial> cloneTrial(int trialId, String newTrialName, String newTrialNote, SampleGroupChoice sampleGroupChoice) {
        if (database==null) {
            return Either.left(new IOException("Null database"));
        }
        try {
            final Trial trial = database.getTrial(trialId);
            if (trial==null) {
                return Either.left(new IOException("Trial#"+trialId+" not found in database"));
            }

            // The anonymous visitors below append into these final lists. The lists are declared
            // before the visit calls because they are read later, inside the batch.
            final List<Plot> plots = new ArrayList<>();
            // Ignores the expected count and accepts each plot by returning true, so every visited
            // plot is collected.
            TrialItemVisitor<Plot> visitor = new TrialItemVisitor<Plot>() {
                
                @Override
                public void setExpectedItemCount(int count) {
                }
                
                @Override
                public boolean consumeItem(Plot item) throws IOException {
                    plots.add(item); return true;
                }
            };
            // Plots are visited with their plot attributes, which makeNewTrial later reads back
            // through getPlotAttributeValueStringForPlotAttribute.
            database.visitPlotsForTrial(trialId, sampleGroupChoice, KDSmartDatabase.WithPlotAttributesOption.WITH_PLOT_ATTRIBUTES, visitor);
            final List<TrialAttribute> trialAttributes = database.getAllTrialAttributes(trialId);
            final List<TraitInstance> traitInstancesInTrial = new ArrayList<>();
            // A Predicate used as a visitor: it records each trait instance and returns true.
            Predicate<TraitInstance> traitInstanceVisitor = new Predicate<TraitInstance>() {

                @Override
                public boolean evaluate(TraitInstance traitInstance) {
                    traitInstancesInTrial.add(traitInstance);
                      return true;
                }};
            
            database.visitTraitInstancesForTrial(trialId, KDSmartDatabase.WithTraitOption.ALL_WITH_TRAITS, traitInstanceVisitor);
                    
            // makeNewTrial runs as the batch body, and checkSuccess treats any non-null Trial as
            // success.
            BatchHandler<Trial> batchHandler = new BatchHandler<Trial>() {

                @Override
                public Trial call() throws Exception{

                    return makeNewTrial(trial, newTrialName, newTrialNote, trialAttributes, traitInstancesInTrial, plots);
                }

                @Override
                public boolean checkSuccess(Trial t) {
                     return t!=null;
                }};
            
             // All inserts for the clone happen within this one doBatch call.
             Either<Exception, Trial> ei = database.doBatch(batchHandler);
             if (ei.isLeft()) {
                 return Either.left(ei.left());
             }
             else {
                 // Listeners are told about the new trial only after the batch has returned it.
                 database.notifyTrialAdded(ei.right());
                 return Either.right(ei.right());
             }
        }
        catch (IOException e) {
            // Handles IOExceptions from the database reads above.
            return Either.left(e);
        }

    }
    
    /**
     * Builds the clone row by row and throws IOException or CreateItemException on the first
     * failure, which leaves the batch to report it.
     */
    private Trial makeNewTrial(Trial oldTrial, String newTrialName, String newTrialNote, 
            List<TrialAttribute> trialAttributes, List<TraitInstance> traitInstancesInTrial, 
            List<Plot> plots) throws IOException, CreateItemException 
    {
        ItemConsumerHelper helper = database.getItemConsumerHelper();

        // Descriptive and layout fields are copied from the old trial. The name and note come from
        // the caller, the acronym is blanked, and the download date is set to now.
        Trial trial = new Trial();
        trial.setTrialName(newTrialName);
        trial.setDateDownloaded(new Date());   
        trial.setKddartUrl(oldTrial.getKddartUrl());                
        trial.setKddartUsername(oldTrial.getKddartUsername());
        trial.setNameForBlock(oldTrial.getNameForBlock());
        trial.setNameForPlot(oldTrial.getNameForPlot());
        trial.setNameForColumn(oldTrial.getNameForColumn());
        trial.setNameForRow(oldTrial.getNameForRow());
        trial.setOrganismType(oldTrial.getOrganismType());
        trial.setPlotIdentOption(oldTrial.getPlotIdentOption());
        trial.setPlotIdentSummary(oldTrial.getPlotIdentSummary());
        trial.setTraitNameStyle(oldTrial.getTraitNameStyle());
        trial.setTrialAcronym("");
        trial.setTrialEndDate(oldTrial.getTrialEndDate());
        trial.setTrialLayout(oldTrial.getTrialLayout());
        // A null note becomes an empty string.
        trial.setTrialNote(newTrialNote==null ? "" : newTrialNote);
        trial.setTrialNumber(oldTrial.getTrialNumber());
        trial.setTrialPlantingDate(oldTrial.getTrialPlantingDate());
        trial.setTrialType(oldTrial.getTrialType());
        
        database.saveTrial(trial, null, false);
        
        // A negative id after saveTrial counts as a failed insert; every child row below needs a
        // valid id to point at.
        if (trial.getTrialId() < 0) {
            throw new IOException("New Trial Addition failed");
        }
        
        // Each attribute is recreated with the same name, value and entity reference, but with the
        // new trial id.
        for (TrialAttribute trialAttribute : trialAttributes) {
            TrialAttribute attribute = new TrialAttribute();
            attribute.setTrialAttributeName(trialAttribute.getTrialAttributeName());
            attribute.setTrialAttributeValue(trialAttribute.getTrialAttributeValue());
            attribute.setKddartEntityReference(trialAttribute.getKddartEntityReference());
            attribute.setTrialId(trial.getTrialId());
            
            helper.createNewItemInDatabase(TrialAttribute.class, attribute);
        }
        
        // The new trait instances are kept so that samples can be created for each plot and
        // specimen. Because this is a HashSet, the order in which those samples are created is not
        // fixed.
        Set<TraitInstance> newTraitInstances = new HashSet<>();
        for (TraitInstance tI : traitInstancesInTrial) {
            TraitInstance traitInstance = new TraitInstance();
            traitInstance.setDateDownloaded(new Date());
            // The trait object is shared with the old instance rather than copied, and its level
            // decides which samples are created below.
            traitInstance.trait=tI.trait;
            traitInstance.setDescription(tI.getDescription());
            traitInstance.setInstanceNumber(tI.getInstanceNumber());
            traitInstance.setScoringSortOrder(tI.getScoringSortOrder());
            traitInstance.setTraitId(tI.getTraitId());
            traitInstance.setTrialId(trial.getTrialId());
            traitInstance.setUsedForScoring(tI.isUsedForScoring());
            
            helper.createNewItemInDatabase(TraitInstance.class, traitInstance);
            newTraitInstances.add(traitInstance);
        }

        // Plot attributes are read again from the database for the old trial, not taken from the
        // visited plots.
        List<PlotAttribute> plotAttributes = database.getAllPlotAttributesForTrial(oldTrial.getTrialId());
        List<PlotAttribute> newPlotAttributes = new ArrayList<>();
        for(PlotAttribute pA : plotAttributes) {
            PlotAttribute newPA = new PlotAttribute();
            newPA.setPlotAttributeAlias(pA.getPlotAttributeAlias());
            newPA.setPlotAttributeName(pA.getPlotAttributeName());
            newPA.setTrialId(trial.getTrialId());
            // Creating the attribute is expected to fill in its new id; a negative id aborts the
            // clone.
            helper.createNewItemInDatabase(PlotAttribute.class, newPA);
            int plotAttributeId = newPA.getPlotAttributeId();
            if (plotAttributeId < 0) {
                throw new IOException("Could not create a Plot Attribute");
            }
            newPlotAttributes.add(newPA);
        }
        
        // For each old plot, the new plot is saved before anything that needs its id. Example: 2
        // plots, 3 plot-level trait instances, 1 specimen-level one and 2 specimens per plot give
        // 2×3=6 plot samples and 2×2×1=4 specimen samples.
        for (Plot oldPlot : plots) {
           
            Plot p = new Plot();
            p.setBarcode(oldPlot.getBarcode());
            p.setDateDownloaded(new Date());
            p.setFieldColumn(oldPlot.getFieldColumn());
            p.setFieldRow(oldPlot.getFieldRow());   
            p.setPlotRow(oldPlot.getPlotRow());
            p.setPlotColumn(oldPlot.getPlotColumn());
            p.setNote(oldPlot.getNote());
            p.setPlantedSpecimen(oldPlot.getPlantedSpecimen());
            p.setPlantingDate(oldPlot.getPlantingDate());
            p.setPlotBlock(oldPlot.getPlotBlock());
            p.setPlotOrSpecimenLocation(oldPlot.getPlotOrSpecimenLocation());
            p.setPlotType(oldPlot.getPlotType());
            p.setReplicateNumber(oldPlot.getReplicateNumber());
            p.setTrialId(trial.getTrialId());
            p.setUserPlotId(oldPlot.getUserPlotId());
            p.setWhenDeactivated(oldPlot.getWhenDeactivated());
            database.savePlot(p, false);
            
            int pId = p.getPlotId();
            // savePlot is expected to assign the plot id; a negative id stops the clone before any
            // sample, value or specimen refers to it.
            if (pId < 0 ) {
                throw new IOException("Could not create a Plot");
            }
            
            // For each plot-level trait instance, a sample is created for this plot, keyed by
            // trait id and instance number. No value is read from the old trial's samples.
            for (TraitInstance traitInstance : newTraitInstances) {
                if (traitInstance.trait.getTraitLevel()==TraitLevel.PLOT) {
                    Sample sample = new SampleImpl();
                    sample.setDateDownloaded(new Date());
                    sample.setPlotId(pId);
                    sample.setTrialId(trial.getTrialId());
                    // ORGANISM_NUMBER_IS_PLOT marks the sample as belonging to the plot itself, as
                    // opposed to the specimen numbers used further down.
                    sample.setSpecimenNumber(PlotOrSpecimen.ORGANISM_NUMBER_IS_PLOT);
                    sample.setTraitId(traitInstance.getTraitId());
                    sample.setTraitInstanceNumber(traitInstance.getInstanceNumber());
                    helper.createNewItemInDatabase(sample.getClass(), sample);
                }                
            }
            
            // Each new attribute takes the first value the old plot returns for it, so that lookup
            // must yield at least one value or get(0) throws.
            for (PlotAttribute pA : newPlotAttributes) {
                List<PlotAttributeValue> paV = oldPlot.getPlotAttributeValueStringForPlotAttribute(pA);
                PlotAttributeValue pAV = new PlotAttributeValue();
                pAV.setAttributeValue(paV.get(0).getAttributeValue());
                pAV.setAttributeId(pA.getPlotAttributeId());
                pAV.setPlotId(pId);
                pAV.setTrialId(trial.getTrialId());                
                helper.createNewItemInDatabase(PlotAttributeValue.class, pAV);                
            }
            
            // Specimens keep their old specimen numbers, so specimen-level samples can use the
            // same numbers under the new plot id.
            for (Specimen oldSpecimen : oldPlot.getSpecimens()) {
                Specimen newSpecimen = new Specimen();
                newSpecimen.setBarcode(oldSpecimen.getBarcode());
                newSpecimen.setDateDownloaded(new Date());
                newSpecimen.setFieldColumn(oldSpecimen.getFieldColumn());
                newSpecimen.setFieldRow(oldSpecimen.getFieldRow());
                newSpecimen.setNote(oldSpecimen.getNote());
                newSpecimen.setPlotBlock(oldSpecimen.getPlotBlock());
                newSpecimen.setPlotColumn(oldSpecimen.getPlotColumn());
                newSpecimen.setPlotOrSpecimenLocation(oldSpecimen.getPlotOrSpecimenLocation());
                newSpecimen.setPlotRow(oldSpecimen.getPlotRow());
                newSpecimen.setSpecimenNumber(oldSpecimen.getSpecimenNumber());
                newSpecimen.setTrialId(trial.getTrialId());
                // The specimen is attached to the new plot id, not the old plot's.
                newSpecimen.setPlotId(pId);
                helper.createNewItemInDatabase(Specimen.class, newSpecimen);
                
                // For each specimen-level trait instance, a sample is created, keyed by the new
                // plot id and this specimen's number.
                for (TraitInstance traitInstance : newTraitInstances) {
                    if (traitInstance.trait.getTraitLevel()==TraitLevel.SPECIMEN) {
                        Sample sample = new SampleImpl();
                        sample.setDateDownloaded(new Date());
                        sample.setPlotId(pId);
                        sample.setTrialId(trial.getTrialId());
                        sample.setSpecimenNumber(newSpecimen.getSpecimenNumber());
                        sample.setTraitId(traitInstance.getTraitId());
                        sample.setTraitInstanceNumber(traitInstance.getInstanceNumber());
                        helper.createNewItemInDatabase(Sample.class, sample);
                    }                
                }
            }

        }
        
        // Returned with the id that saveTrial assigned.
        return trial;
    }
    
}
