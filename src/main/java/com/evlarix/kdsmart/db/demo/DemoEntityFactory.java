package com.evlarix.kdsmart.db.demo;

import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotAttribute;
import com.evlarix.kdsmart.db.entities.PlotAttributeValue;
import com.evlarix.kdsmart.db.entities.Sample;
import com.evlarix.kdsmart.db.entities.Specimen;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.entities.TrialAttribute;

import java.io.IOException;

/**
 * Stores the demo entities. Each database supplies its own (AbstractKDSmartDatabase's
 * createDemoEntityFactory); the demo data is written inside one batch, so a failure undoes all of
 * it.
 * <p>
 * Every add creates a new row and writes the generated id back into the entity, so that the
 * entities created later can refer to it.
 */
public interface DemoEntityFactory {

	void addTag(Tag tag) throws IOException;

	void addTrait(Trait trait) throws IOException;

	void addTrial(Trial trial) throws IOException;

	void addTrialAttribute(TrialAttribute trialAttribute) throws IOException;

	void addPlotAttribute(PlotAttribute plotAttribute) throws IOException;

	void addPlot(Plot plot) throws IOException;

	void addPlotAttributeValue(PlotAttributeValue plotAttributeValue) throws IOException;

	void addSpecimen(Specimen specimen) throws IOException;

	void addTraitInstance(TraitInstance traitInstance) throws IOException;

	void addSample(Sample sample) throws IOException;
}
