/*
 * Turns a stream of samples into CSV rows, writing one row per plot to a plot file and, unless
 * only plots are wanted, one wide row per plot to a specimen file that holds column groups for
 * specimen numbers 1 to the highest found. The constructor sorts attributes, groups trait
 * instances by level and builds ordered emitter lists, each of which adds headings and matching
 * data cells. consumeItem buffers samples by unique key and, when the plot id changes, writes the
 * previous plot's rows from that buffer and clears it. Samples must therefore come grouped by
 * plot: a plot whose samples are not contiguous gets more than one row. close must be called to
 * write the last plot's rows.
 */
package com.evlarix.kdsmart.db.csvio;

import com.evlarix.kdsmart.db.TrialItemVisitor;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotAttribute;
import com.evlarix.kdsmart.db.entities.PlotAttributeValue;
import com.evlarix.kdsmart.db.entities.PlotIdentOption;
import com.evlarix.kdsmart.db.entities.PlotOrSpecimen;
import com.evlarix.kdsmart.db.entities.Sample;
import com.evlarix.kdsmart.db.entities.Specimen;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.kdsmart.db.entities.TraitNameStyle;
import com.evlarix.kdsmart.db.entities.TraitValue;
import com.evlarix.kdsmart.db.entities.TraitValueTypeResourceProvider;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.util.CsvWriter;
import com.evlarix.kdsmart.db.util.Util;
import com.evlarix.util.LogProvider;

import java.io.Closeable;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CsvEmittingSampleVisitor
	implements TrialItemVisitor<Sample>, Closeable
{

	/**
	 * One heading and one cell per plot; subclasses only supply the cell text from the plot.
	 */
	abstract static class ColumnEmitter {
		private final String heading;
		
		public ColumnEmitter(String hdg) {
			this.heading = hdg;
		}
		public void addHeading(List<String> output) {
			output.add(heading);
		}
		public void addDataValue(Plot pos,List<String> output) {
			output.add(getDataValue(pos));
		}
		protected abstract String getDataValue(Plot pos);
	}
	
	/**
	 * The cell is the value of the first attribute value whose id matches this attribute, or ""
	 * when the plot has none or its list is null.
	 */
	static class PlotAttributeEmitter {
		private final PlotAttribute plotAttribute;
		
		public PlotAttributeEmitter(PlotAttribute pa) {
			this.plotAttribute = pa;
		}
		public void addHeading(List<String> output) {
			output.add(plotAttribute.getPlotAttributeName());
		}
		public void addDataValue(Plot plot,List<String> output) {
			List<PlotAttributeValue> pavList = plot.getPlotAttributeValues();
			String aval = "";
			if (pavList != null) {
				for (PlotAttributeValue pav : pavList) {
					if (pav.getAttributeId() == plotAttribute.getPlotAttributeId()) {
						aval = pav.getAttributeValue();
						break;
					}
				}
			}
			output.add(aval);
		}
	}

	
	/**
	 * Inner class because the cells need the enclosing visitor's trial, sample buffer, date
	 * formats and resource provider. Adds two columns per trait instance: the value and a
	 * "Date:"-prefixed timestamp.
	 */
	class PlotTraitInstanceEmitter {
		protected final String traitInstanceName;
		protected final Trait trait;
		protected final TraitInstance traitInstance;
		public PlotTraitInstanceEmitter(TraitNameStyle traitNameStyle, Trait trait, TraitInstance ti) {
			this.trait = trait;
			this.traitInstance = ti;
			int instanceNumber = traitInstance.getInstanceNumber();
			this.traitInstanceName = traitNameStyle.makeTraitInstanceName(trait.getTraitName(), instanceNumber);
		}
		
		public void addHeadings(List<String> output) {
			output.add(traitInstanceName);
			output.add("Date:"+traitInstanceName);
		}

		/**
		 * Rebuilds the sample key from trial id, plot and trait instance and looks it up in the
		 * buffer for the current plot. A missing or unscored sample gives two null cells, keeping
		 * the row aligned with the headings.
		 */
		public void addTraitValueAndTimestamp(Plot plot, List<String> output, LogProvider logProvider)
		{
			String traitValue = null;
			String timeStamp = null;
			
			final String sampleKey = Util.createUniqueSampleKey( 
					trial.getTrialId(), plot, traitInstance);
			final Sample sample = samplesByUniqueKey.get(sampleKey);
			if (sample!=null && sample.hasBeenScored()) {
				Date measureDateTime = sample.getMeasureDateTime();
				// Samples carrying the import sentinel date get a fixed all-zero timestamp instead
				// of a formatted date.
				if (TraitValue.MEASURED_DATE_TIME_FROM_IMPORT.equals(measureDateTime)) {
					timeStamp = "0000-00-00 00:00:00";
				}
				else {
					timeStamp = measuredDateFormat.format(measureDateTime);
				}

				traitValue = TraitValue.transformSampleToExportDisplayValue(
						logProvider,
						false,
						trait, sample, 
						plantingDate, plantingDateFormat,
						traitValueTypeResourceProvider);
			}
			output.add(traitValue);
			output.add(timeStamp);
		}
	}
	
	/**
	 * Unlike ColumnEmitter, an implementation may add several headings and cells, and it gets the
	 * sample buffer passed in.
	 */
	abstract static class SubPlotDataEmitter
	{
		public abstract void addHeading(List<String> output);
		public abstract void addDataValues(Plot plot,Map<String,Sample> sampleByKey, List<String> output);
	}
	
	/**
	 * The specimen number is fixed at construction; the anonymous subclasses in
	 * constructSubPlotLevelEmitters read it to pick the specimen.
	 */
	abstract static class SubPlotInfoEmitter extends SubPlotDataEmitter {
		private final String heading;
		protected int specimenNumber;
		
		SubPlotInfoEmitter(String hdg, int snum) {
			super();
			heading = hdg;
			specimenNumber = snum;
		}

		@Override
		public void addHeading(List<String> output) {
			output.add(heading);
		}
	}
	
	/**
	 * Headings carry the specimen number as a suffix: for trait instance name N and specimen 2
	 * they are "N#2" and "Date:N#2".
	 */
	class SubPlotTraitInstanceEmitter extends SubPlotDataEmitter
		{
		protected final int specimenNumber;
		protected final Trait trait;
		protected final TraitInstance traitInstance;
		protected final String traitInstanceName;
		protected final LogProvider logProvider;

		SubPlotTraitInstanceEmitter(int snum, Trait trait, TraitInstance ti, 
				LogProvider lp)
		{
			this.trait = trait;
			this.traitInstance = ti;
			this.specimenNumber = snum;
			this.logProvider = lp;
			int instanceNumber = traitInstance.getInstanceNumber();
			this.traitInstanceName = trial.getTraitNameStyle().makeTraitInstanceName(trait.getTraitName(), instanceNumber);
		}
		
		@Override
		public void addHeading(List<String> output) {
			output.add(traitInstanceName + "#" + specimenNumber);
			output.add("Date:"+traitInstanceName + "#" + specimenNumber);
		}

		@Override
		public void addDataValues(Plot plot, Map<String, Sample> samplesByUniqueKey, List<String> output)
		{
			String traitValue = null;
			String timeStamp = null;
			
			// Locate the plot or specimen for this specimen number
			final PlotOrSpecimen pos = plot.getPlotOrSpecimen(specimenNumber);
			// When the plot has nothing for this specimen number, both cells stay null, so plots
			// with fewer specimens still fill every column group.
			if (pos != null) {
				
				final String sampleKey = Util.createUniqueSampleKey( 
						trial.getTrialId(), pos, traitInstance);
				final Sample sample = samplesByUniqueKey.get(sampleKey);
				if (sample!=null && sample.hasBeenScored()) {
					Date measureDateTime = sample.getMeasureDateTime();
					if (TraitValue.MEASURED_DATE_TIME_FROM_IMPORT.equals(measureDateTime)) {
						timeStamp = "0000-00-00 00:00:00";
					}
					else {
						timeStamp = measuredDateFormat.format(measureDateTime);
					}
	
					traitValue = TraitValue.transformSampleToExportDisplayValue(
							logProvider,
							false,
							trait, sample, 
							plantingDate, plantingDateFormat,
							traitValueTypeResourceProvider);
				}
			}
			output.add(traitValue);
			output.add(timeStamp);
		}
	}

	/**
	 * Instance field rather than static because it is grouped with the plot emitters; the cell is
	 * the plot's tags joined with '|'.
	 */
	private final ColumnEmitter PLOT_TAGS_EMITTER = new ColumnEmitter("Tags") {
		public String getDataValue(Plot pos) {
			return getTagString(pos);
		}
	}; 
	
	
	/**
	 * Needs the instance's plotById, so it cannot be static; it looks the plot up again by its id.
	 */
	private final ColumnEmitter PLOT_TYPE_EMITTER = new ColumnEmitter("PlotType") {
		@Override
		public String getDataValue(Plot pos) {
			Plot plot = plotById.get(pos.getPlotId());
			return plot.getPlotType();
		}
	}; 

	/**
	 * The static emitters read only the plot passed in, so one instance serves every visitor.
	 */
	private static final ColumnEmitter PLOT_BARCODE_EMITTER = new ColumnEmitter("Barcode") {
		public String getDataValue(Plot plot) {
			return plot.getBarcode();
		}
	};

	private static final ColumnEmitter PLOT_ID = new ColumnEmitter("PlotId") {
		@Override
		public String getDataValue(Plot plot) {
			return String.valueOf(plot.getUserPlotId());
		}
	};

	private static final ColumnEmitter PLOT_ROW = new ColumnEmitter("PlotRow") {
		@Override
		public String getDataValue(Plot plot) {
			return String.valueOf(plot.getPlotRow());
		}
	};

	private static final ColumnEmitter PLOT_COLUMN = new ColumnEmitter("PlotColumn") {
		@Override
		public String getDataValue(Plot plot) {
			return String.valueOf(plot.getPlotColumn());
		}
	};

	private static final ColumnEmitter PLOT_BLOCK = new ColumnEmitter("Block") {
		public String getDataValue(Plot plot) {
			return String.valueOf(plot.getPlotBlock());
		}
	};

	private final CsvWriter plotCsvWriter;
	private final CsvWriter specimenCsvWriter;
	private final Trial trial;
	private final boolean onlyPlots;
	
	/**
	 * Used both to find the plot for each written row and to compute the highest specimen number.
	 */
	private final Map<Integer,Plot> plotById;
	
	private final PlotIdentOption plotIdentOption;
	
	private final DateFormat measuredDateFormat = TraitValue.getSampleMeasureDateTimeFormat();
	private final Date plantingDate;
	private final DateFormat plantingDateFormat = TraitValue.getPlantingDateFormat();
	
	/**
	 * -1 means no sample has been consumed yet.
	 */
	private int currentPlotId = -1;
	
	private boolean headerLineDone = false;

	/**
	 * Samples of the current plot only; emptied after each plot's rows are written.
	 */
	private final Map<String,Sample> samplesByUniqueKey = new HashMap<String,Sample>();
	
	/**
	 * Linked maps keep traits in first-seen order, which fixes the order of trait columns.
	 */
	private final Map<Trait,List<TraitInstance>> plotTraitInstancesByTrait = new LinkedHashMap<Trait, List<TraitInstance>>();
	private final Map<Trait,List<TraitInstance>> subPlotTraitInstancesByTrait = new LinkedHashMap<Trait, List<TraitInstance>>();

	private final List<PlotAttribute> plotAttributes;
	@SuppressWarnings("unused")
	private final Map<Integer,PlotAttribute> plotAttributeById = new HashMap<Integer,PlotAttribute>();
	
	/**
	 * Number of specimen column groups in every specimen row; zero when only plots are exported.
	 */
	private final int maximumSpecimenNumber;

	private final TraitValueTypeResourceProvider traitValueTypeResourceProvider;

	
	
	public CsvEmittingSampleVisitor(
			CsvWriter plotCsvWriter,
			CsvWriter specimenCsvWriter,
			Trial trial,
			boolean onlyPlots,
			Map<Integer,Plot> plotById,
			List<PlotAttribute> plotAttributes,
			List<TraitInstance> traitInstances,
			TraitValueTypeResourceProvider traitValueTypeResourceProvider,
			LogProvider logProvider)
	{
		this.plotCsvWriter = plotCsvWriter;
		this.specimenCsvWriter = specimenCsvWriter;
		this.trial = trial;
		this.onlyPlots = onlyPlots;
		this.plotById = plotById;
		this.traitValueTypeResourceProvider = traitValueTypeResourceProvider;
		this.logProvider = logProvider;
		
		plantingDate = trial.getTrialPlantingDate();
		PlotIdentOption pio = trial.getPlotIdentOption();
		// A trial without an ident option falls back to the default, so
		// addColumnEmittersForPlotIdent never switches on null.
		if (pio == null) {
			pio = PlotIdentOption.DEFAULT_IF_NULL;
		}
		this.plotIdentOption = pio;
		
		if (onlyPlots) {
			maximumSpecimenNumber = 0;
		}
		else {
			// Scans every plot's specimen numbers: plots with specimens {1,2} and {1,2,3,4} give
			// 4, so every specimen row gets four groups.
			int maxSnum = 0;
			for (Plot plot : plotById.values()) {
				for (Integer snum : plot.getSpecimenNumbers(false)) {
					maxSnum = Math.max(maxSnum, snum.intValue());
				}
			}
			maximumSpecimenNumber = maxSnum;
		}
		
		// Sorted into a copy, leaving the caller's list in its order; the sort uses
		// PlotAttribute's natural ordering.
		this.plotAttributes = new ArrayList<PlotAttribute>(plotAttributes);
		Collections.sort(this.plotAttributes);
		
		for (PlotAttribute pa : this.plotAttributes) {
			this.plotAttributeById.put(pa.getPlotAttributeId(), pa);
		}
		
		
		// Undecidable traits are exported as plot traits; specimen traits are kept only when
		// specimen rows are written. Levels not listed add no column.
		for (TraitInstance ti : traitInstances) {
			switch (ti.trait.getTraitLevel()) {
			case UNDECIDABLE:
			case PLOT:
				addTraitInstanceTo(ti, plotTraitInstancesByTrait);
				break;
				
			case SPECIMEN:
				if (!onlyPlots) {
					addTraitInstanceTo(ti, subPlotTraitInstancesByTrait);
				}
				break;
			}
		}
		
		// Must run after the attribute list and trait maps are filled, since the emitter builders
		// iterate them.
		this.plotLevelData = constructPlotLevelEmitters();
		this.subPlotLevelData = constructSubPlotLevelEmitters(logProvider);
	}

	/**
	 * Groups instances under their trait, keeping the order in which they arrive.
	 */
	private void addTraitInstanceTo(TraitInstance ti, 
			Map<Trait, List<TraitInstance>> tiListByTrait) {
		List<TraitInstance> list = tiListByTrait.get(ti.trait);
		if (list == null) {
			list =  new ArrayList<TraitInstance>();
			tiListByTrait.put(ti.trait,  list);
		}
		list.add(ti);
	}

	/**
	 * The header is written here too, so an export with no samples still has a heading line. The
	 * last plot's buffered samples are flushed before the writers are closed. Errors from close
	 * are swallowed; errors from writing the last line are not, though the writers are closed
	 * all the same.
	 */
	@Override
	public void close() throws IOException {
		try {
			if (!headerLineDone) {
				emitCsvHeaderLine();
			}
			// If nothing was consumed since the last flush, the buffer is empty and no data row is
			// written.
			emitCsvDataLine(logProvider);
		} finally {
			if (plotCsvWriter != null) {
				try { plotCsvWriter.close(); } catch (IOException ignore) { }
			}
			if (specimenCsvWriter != null) {
				try { specimenCsvWriter.close(); } catch (IOException ignore) { }
			}
		}
	}

	/**
	 * Specimen row layout: plot ident columns, PlotType and attributes, then for each specimen
	 * number Specimen#n, Barcode#n, Tags#n and a value/date pair per specimen trait instance. With
	 * maximum 2 and one instance that is 3+2 columns per group, 10 in all after the plot columns.
	 * Unlike the plot file it has no TrialName, PlantingDate, plot Barcode or plot Tags.
	 */
	private SubPlotData constructSubPlotLevelEmitters(LogProvider lp) {
		SubPlotData emitters = new SubPlotData();
		
		addColumnEmittersForPlotIdent(emitters.plotInfoColumnEmitters);
		
		emitters.plotInfoColumnEmitters.add(PLOT_TYPE_EMITTER);
		
		for (PlotAttribute pa : plotAttributes) {
			emitters.plotAttributeEmitters.add(new PlotAttributeEmitter(pa));
		}
		
		for (int snum=1; snum <= maximumSpecimenNumber; ++snum) {
			emitters.dataEmitters.add(new SubPlotInfoEmitter("Specimen#"+snum, snum) {
				@Override
				public void addDataValues(Plot plot, Map<String,Sample> sampleByKey, List<String> output) {
					// Writes the number even when the plot has no specimen with it.
					output.add(String.valueOf(specimenNumber));
				}
			});
			emitters.dataEmitters.add(new SubPlotInfoEmitter("Barcode#"+snum, snum) {
				@Override
				public void addDataValues(Plot plot, Map<String,Sample> sampleByKey, List<String> output) {
					PlotOrSpecimen pos = plot.getPlotOrSpecimen(specimenNumber);
					// Missing specimen gives a null barcode cell, while the tags cell below
					// becomes "".
					output.add(pos == null  ? null : pos.getBarcode());
				}
			});
			emitters.dataEmitters.add(new SubPlotInfoEmitter("Tags#"+snum, snum) {
				@Override
				public void addDataValues(Plot plot, Map<String,Sample> sampleByKey, List<String> output) {
					PlotOrSpecimen pos = plot.getPlotOrSpecimen(specimenNumber);
					output.add(getTagString(pos));
				}
			});

			for (Trait trait : subPlotTraitInstancesByTrait.keySet()) {
				List<TraitInstance> traitInstances = subPlotTraitInstancesByTrait.get(trait);
				for (TraitInstance ti : traitInstances) {
					emitters.dataEmitters.add(new SubPlotTraitInstanceEmitter(snum, trait, ti, lp));
				}
			}
		}
		return emitters;
	}
	
	/**
	 * Final fields are set in the constructor, after the data they are built from.
	 */
	private final PlotLevelData plotLevelData;
	private final SubPlotData subPlotLevelData;
	private final LogProvider logProvider;
	
	/**
	 * Plot row layout: TrialName, PlantingDate, ident columns, PlotType, Barcode, Tags,
	 * attributes, then a value/date pair per plot trait instance.
	 */
	private PlotLevelData constructPlotLevelEmitters() {
		
		PlotLevelData result = new PlotLevelData();		


		result.plotInfoColumnEmitters.add(new ColumnEmitter("TrialName") {
			
			@Override
			public String getDataValue(Plot pos) {
				return trial.getTrialName();
			}
		});
		result.plotInfoColumnEmitters.add(new ColumnEmitter("PlantingDate") {
			
			@Override
			public String getDataValue(Plot pos) {
				// A trial without a planting date gives an empty cell.
				return plantingDate == null ? "" : plantingDateFormat.format(plantingDate);
			}
		});
		
		addColumnEmittersForPlotIdent(result.plotInfoColumnEmitters);
		result.plotInfoColumnEmitters.add(PLOT_TYPE_EMITTER);
		result.plotInfoColumnEmitters.add(PLOT_BARCODE_EMITTER);
		result.plotInfoColumnEmitters.add(PLOT_TAGS_EMITTER);
		
		for (PlotAttribute pa : plotAttributes) {
			result.plotAttributeEmitters.add(new PlotAttributeEmitter(pa));
		}
		
		TraitNameStyle tns = trial.getTraitNameStyle();
		
		for (Trait trait : plotTraitInstancesByTrait.keySet()) {
			List<TraitInstance> traitInstances = plotTraitInstancesByTrait.get(trait);
			for (TraitInstance ti : traitInstances) {
				result.plotTraitInstanceEmitters.add(new PlotTraitInstanceEmitter(tns, trait, ti));
			}
		}
		
		return result;
	}

	/**
	 * Sets the flag first so consumeItem and close do not write the header again; calling this
	 * method directly again would write a second header.
	 */
	public void emitCsvHeaderLine() {
		headerLineDone = true;
		
		if (plotCsvWriter != null) {
			List<String> output = plotLevelData.collectHeadings();
			plotCsvWriter.writeNext(output.toArray(new String[output.size()]));
		}
		
		if (!onlyPlots && specimenCsvWriter != null) {
			List<String> output = subPlotLevelData.collectHeadings();
			specimenCsvWriter.writeNext(output.toArray(new String[output.size()]));
		}
	}
	

	/**
	 * X maps to PlotColumn and Y to PlotRow: PLOT_ID_THEN_YX gives PlotId, PlotRow, PlotColumn.
	 * All four block options give the same column, row, block columns.
	 */
	private void addColumnEmittersForPlotIdent(List<ColumnEmitter> list) 
	{
		switch (plotIdentOption) {
		case PLOT_ID:
			list.add(PLOT_ID);
			break;

		case PLOT_ID_THEN_X:
			list.add(PLOT_ID);
			list.add(PLOT_COLUMN);
			break;
		case PLOT_ID_THEN_Y:
			list.add(PLOT_ID);
			list.add(PLOT_ROW);
			break;

		case X_THEN_Y:
			list.add(PLOT_COLUMN);
			list.add(PLOT_ROW);
			break;

		case Y_THEN_X:
			list.add(PLOT_ROW);
			list.add(PLOT_COLUMN);
			break;

		case PLOT_ID_THEN_XY:
			list.add(PLOT_ID);
			list.add(PLOT_COLUMN);
			list.add(PLOT_ROW);
			break;

		case PLOT_ID_THEN_YX:
			list.add(PLOT_ID);
			list.add(PLOT_ROW);
			list.add(PLOT_COLUMN);
			break;

		case BLOCK_XY:
		case BLOCK_BXY:
		case BLOCK_YX:
		case BLOCK_BYX:
			list.add(PLOT_COLUMN);
			list.add(PLOT_ROW);
			list.add(PLOT_BLOCK);
			break;
		}
	}
	
	/**
	 * Writes the rows for currentPlotId from the buffered samples, so a plot with no samples gets
	 * no row.
	 */
	private void emitCsvDataLine(LogProvider logProvider) throws IOException 
	{
		if (samplesByUniqueKey.isEmpty()) {
			// No samples ready yet
			return;
		}

		Plot plot = plotById.get(currentPlotId);
		// Thrown before the buffer is cleared, so the samples stay buffered.
		if (plot == null) {
			throw new IOException("Missing Plot for plotId=" + currentPlotId);
		}

		if (plotCsvWriter != null) {
			List<String> output = plotLevelData.collectData(plot, logProvider);
			plotCsvWriter.writeNext(output.toArray(new String[output.size()]));
		}

		if (!onlyPlots && specimenCsvWriter != null) {
			List<String> output = subPlotLevelData.collectData(plot, maximumSpecimenNumber, samplesByUniqueKey);
			specimenCsvWriter.writeNext(output.toArray(new String[output.size()]));
		}

		// Cleared only after both rows are written, so the next plot starts with an empty buffer.
		samplesByUniqueKey.clear();    	
	}

	/**
	 * Each tag is prefixed with '|' and the first bar dropped: tags "a" and "b" give "|a|b" and
	 * then "a|b". A null or tagless item gives "".
	 */
	private static String getTagString(PlotOrSpecimen plotOrSpecimen) {
		StringBuilder tags = new StringBuilder();
		if (plotOrSpecimen != null) {
			for (String tag : plotOrSpecimen.getTagLabels()) {
				tags.append('|').append(tag);
			}
		}
		return tags.length() <= 0 ? "" : tags.substring(1);
	}

	@Override
	public boolean consumeItem(Sample sample) throws IOException 
	{
		// The header goes out before the first data row.
		if (!headerLineDone) {
			emitCsvHeaderLine();
		}

		int plotId = sample.getPlotId();

		// On the first call currentPlotId is -1 and the buffer is empty, so this flush writes
		// nothing.
		if (currentPlotId != plotId) {
			emitCsvDataLine(logProvider);
		}
		currentPlotId = plotId;
		// Remember this sample for later
		final String sampleKey = Util.createUniqueSampleKey(sample);
		// A later sample with the same key replaces the earlier one. Emitters find it only if the
		// key they rebuild from trial, plot or specimen and trait instance matches this one.
		// Always returns true.
		samplesByUniqueKey.put(sampleKey, sample);
		return true;
	}

	/**
	 * The count is not needed, since rows are written as plot ids change.
	 */
	@Override
	public void setExpectedItemCount(int count) {
	}
	
	/**
	 * Headings and data walk the same three lists in the same order, so each cell lines up with
	 * its heading; trait emitters add two entries to both.
	 */
	static class PlotLevelData {
		public final List<ColumnEmitter> plotInfoColumnEmitters = new ArrayList<>();
		public final List<PlotAttributeEmitter> plotAttributeEmitters = new ArrayList<>();
		public final List<PlotTraitInstanceEmitter> plotTraitInstanceEmitters = new ArrayList<>();
		
		public List<String> collectHeadings() {
			List<String> output = new ArrayList<>();
			for (ColumnEmitter ce : plotInfoColumnEmitters) {
				ce.addHeading(output);
			}
			for (PlotAttributeEmitter pae : plotAttributeEmitters) {
				pae.addHeading(output);
			}
			for (PlotTraitInstanceEmitter e : plotTraitInstanceEmitters) {
				e.addHeadings(output);
			}
			return output;
		}
		
		public List<String> collectData(Plot plot,LogProvider logProvider) {
			List<String> output = new ArrayList<>();
			for (ColumnEmitter e : plotInfoColumnEmitters) {
				e.addDataValue(plot, output);
			}
			for (PlotAttributeEmitter e : plotAttributeEmitters) {
				e.addDataValue(plot, output);
			}
			for (PlotTraitInstanceEmitter e : plotTraitInstanceEmitters) {
				e.addTraitValueAndTimestamp(plot, output, logProvider);
			}
			return output;
		}
	}
	
	abstract class SpecimenInfoEmitter {
		private final String heading;
		SpecimenInfoEmitter(String hdg) {
			heading = hdg;
		}
		public void addHeading(List<String> output) {
			output.add(heading);
		}
		public abstract void addInfoValue(Specimen specimen, List<String> output);
	}


	/**
	 * Same alignment rule as PlotLevelData: headings and data iterate the same lists in the same
	 * order.
	 */
	static class SubPlotData {
		public final List<ColumnEmitter> plotInfoColumnEmitters = new ArrayList<>();
		public final List<PlotAttributeEmitter> plotAttributeEmitters = new ArrayList<>();
		public final List<SubPlotDataEmitter> dataEmitters = new ArrayList<>();
		
		public List<String> collectHeadings() {
			List<String> output = new ArrayList<>();
			for (ColumnEmitter e : plotInfoColumnEmitters) {
				e.addHeading(output);
			}
			for (PlotAttributeEmitter e : plotAttributeEmitters) {
				e.addHeading(output);
			}
			for (SubPlotDataEmitter e : dataEmitters) {
				e.addHeading(output);
			}
			return output;
		}
		public List<String> collectData(Plot plot,int maxSpecimenNumber,Map<String,Sample> sampleByKey) {
			List<String> output = new ArrayList<>();
			for (ColumnEmitter e : plotInfoColumnEmitters) {
				e.addDataValue(plot, output);
			}
			for (PlotAttributeEmitter e : plotAttributeEmitters) {
				e.addDataValue(plot, output);
			}
			for (SubPlotDataEmitter e : dataEmitters) {
				e.addDataValues(plot, sampleByKey, output);
			}
			return output;
		}
	}
	
}
