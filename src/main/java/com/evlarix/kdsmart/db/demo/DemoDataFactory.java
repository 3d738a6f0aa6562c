package com.evlarix.kdsmart.db.demo;

import com.evlarix.kdsmart.db.csvio.ImportDataProviderFactory;
import com.evlarix.kdsmart.db.entities.PackageHelper;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotAttribute;
import com.evlarix.kdsmart.db.entities.PlotAttributeValue;
import com.evlarix.kdsmart.db.entities.PlotIdentOption;
import com.evlarix.kdsmart.db.entities.PlotIdentSummary;
import com.evlarix.kdsmart.db.entities.PlotOrSpecimen;
import com.evlarix.kdsmart.db.entities.Sample;
import com.evlarix.kdsmart.db.entities.SampleImpl;
import com.evlarix.kdsmart.db.entities.SampleManager;
import com.evlarix.kdsmart.db.entities.Specimen;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitDataType;
import com.evlarix.kdsmart.db.entities.TraitLevel;
import com.evlarix.kdsmart.db.entities.TraitValue;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.db.entities.TrialAttribute;
import com.evlarix.kdsmart.scoring.IntRange;
import com.evlarix.util.LogProvider;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.commons.collections15.Transformer;

/**
 * Builds the demo content of a database: tags, one trait of each data type, and two trials. The
 * "Demo XY Trial" lays its plots out by column and row and gives every plot three specimens; the
 * "Demo Block Trial" places its plots in three blocks and scores plot-level traits only. Each
 * trial has trial attributes, the plot attributes Variety and Replicate with a value on every
 * plot, and trait instances for its traits. With generateTraitValues every sample except those of
 * the CALC trait gets a value and a measure time; otherwise the samples are left unscored.
 * <p>
 * The values come from a Random with a fixed seed, so every run builds the same data. The data is
 * built in code: the ImportDataProviderFactory is not read.
 * <p>
 * Call addTags, addTraits and then addTrials. This factory stores tags, traits, trials, plots,
 * specimens and samples through the DemoEntityFactory; the DemoDataTrialConsumer stores the rest
 * of each trial.
 */
public class DemoDataFactory {

	/**
	 * Receives each demo trial once its trial, plots, specimens and samples are stored, and stores
	 * the trial attributes, plot attributes, plot attribute values and trait instances.
	 */
	public interface DemoDataTrialConsumer {
		/**
		 * @param trial the stored trial
		 * @param trialAttributes not yet stored and without a trial id
		 * @param logProvider for reporting
		 * @param plotAttributes not yet stored; each carries a temporary plotAttributeId, or the
		 *            list is null when the trial has none
		 * @param traitInstanceNumbers the stored traits of the trial with the instance numbers of
		 *            each
		 * @param plots the stored plots; their plot attribute values are not yet stored, carry the
		 *            plot's id and trial id, and refer to a plot attribute by its temporary id
		 * @param descriptionsByLevel descriptions a trait instance of each level may be given
		 */
		void consumeTrialDetails(Trial trial, List<TrialAttribute> trialAttributes,
				LogProvider logProvider,
				List<PlotAttribute> plotAttributes,
				Map<Trait, Set<Integer>> traitInstanceNumbers,
				Set<Plot> plots, Map<TraitLevel, String[]> descriptionsByLevel)
		throws IOException;
	}

	private static final String TAG = DemoDataFactory.class.getSimpleName();

	private enum DemoTag {
		LODGED("Lodged", "Plants lodged"),
		DAMAGED("Damaged", "Animal or hail damage"),
		CHECK("Check", "Check plot"),
		MISSING("Missing", "Missing plants"),
		;
		final String label;
		final String description;

		DemoTag(String label, String description) {
			this.label = label;
			this.description = description;
		}
	}

	/**
	 * One trait of each data type. choices are the values of a CATEGORICAL or TEXT trait; min and
	 * max bound the generated numbers, or the days after planting of a DATE value.
	 */
	private enum DemoTrait {
		VIGOUR("Vigour", TraitDataType.CATEGORICAL, TraitLevel.PLOT, "CHOICE(1|2|3|4|5)", "",
				"Early vigour from 1 (poor) to 5 (excellent)", new String[] { "1", "2", "3", "4", "5" }, 0, 0),
		FLOWERING("Flowering", TraitDataType.DATE, TraitLevel.PLOT, "CHOICE(date)", "",
				"Date half the plants flowered", null, 60, 90),
		DAYS_TO_MATURITY("DaysToMaturity", TraitDataType.ELAPSED_DAYS, TraitLevel.PLOT, "CHOICE(elapsed_days)", "days",
				"Days from planting to maturity", null, 100, 140),
		PLANT_HEIGHT("PlantHeight", TraitDataType.INTEGER, TraitLevel.SPECIMEN, "RANGE(0..250)", "cm",
				"Height of the plant", null, 40, 120),
		GRAIN_WEIGHT("GrainWeight", TraitDataType.DECIMAL, TraitLevel.SPECIMEN, "RANGE(0.0..99.9)", "g",
				"Weight of 100 grains", null, 25, 45),
		PLOT_NOTE("PlotNote", TraitDataType.TEXT, TraitLevel.PLOT, "TEXT(.*)", "",
				"Remarks on the plot", new String[] { "Even stand", "Patchy emergence", "Weedy", "Waterlogged corner" }, 0, 0),
		MATURITY_WEEKS("MaturityWeeks", TraitDataType.CALC, TraitLevel.PLOT, "CALC(DaysToMaturity / 7)", "weeks",
				"Days to maturity in weeks", null, 0, 0),
		;
		final String name;
		final TraitDataType dataType;
		final TraitLevel level;
		final String rule;
		final String unit;
		final String description;
		final String[] choices;
		final int min;
		final int max;

		DemoTrait(String name, TraitDataType dataType, TraitLevel level, String rule, String unit,
				String description, String[] choices, int min, int max)
		{
			this.name = name;
			this.dataType = dataType;
			this.level = level;
			this.rule = rule;
			this.unit = unit;
			this.description = description;
			this.choices = choices;
			this.min = min;
			this.max = max;
		}
	}

	private static final Map<TraitLevel, String[]> DESCRIPTIONS_BY_LEVEL = new EnumMap<>(TraitLevel.class);
	static {
		DESCRIPTIONS_BY_LEVEL.put(TraitLevel.PLOT, new String[] { "Whole plot", "Centre rows only", "Border rows excluded" });
		DESCRIPTIONS_BY_LEVEL.put(TraitLevel.SPECIMEN, new String[] { "Main stem", "Tallest tiller", "Plant nearest the marker" });
		DESCRIPTIONS_BY_LEVEL.put(TraitLevel.UNDECIDABLE, new String[] { "As available" });
	}

	private static final int VARIETY_COUNT = 12;
	private static final int TMP_ID_VARIETY = 1;
	private static final int TMP_ID_REPLICATE = 2;

	private final DemoEntityFactory entityFactory;
	private final boolean generateTraitValues;
	private final Transformer<Map<Integer, Trait>, SampleManager> sampleManagerFactory;

	private final Random random = new Random(0L);
	private final Map<DemoTrait, Trait> traitByDemoTrait = new EnumMap<>(DemoTrait.class);
	private final Map<Integer, Trait> traitById = new LinkedHashMap<>();

	/**
	 * @param ef stores the entities
	 * @param idpf the database's import data; not read
	 * @param generateTraitValues whether the samples get values
	 * @param smFactory gives, for a map of traits by id, the SampleManager that puts each demo
	 *            plot's samples in order; the samples are stored in that order
	 */
	public DemoDataFactory(DemoEntityFactory ef,
			ImportDataProviderFactory idpf,
			boolean generateTraitValues,
			Transformer<Map<Integer, Trait>, SampleManager> smFactory)
	{
		this.entityFactory = ef;
		this.generateTraitValues = generateTraitValues;
		this.sampleManagerFactory = smFactory;
	}

	public void addTags() throws IOException {
		for (DemoTag dt : DemoTag.values()) {
			Tag tag = new Tag();
			tag.setLabel(dt.label);
			tag.setDescription(dt.description);
			entityFactory.addTag(tag);
		}
	}

	public void addTraits(LogProvider logProvider) throws IOException {
		for (DemoTrait dt : DemoTrait.values()) {
			Trait trait = new Trait();
			trait.setTraitName(dt.name);
			trait.setTraitDataType(dt.dataType);
			trait.setTraitLevel(dt.level);
			trait.setTraitValRule(dt.rule);
			trait.setTraitUnit(dt.unit);
			trait.setTraitDescription(dt.description);
			entityFactory.addTrait(trait);

			traitByDemoTrait.put(dt, trait);
			traitById.put(trait.getTraitId(), trait);
		}
		logProvider.i(TAG, "Created " + traitById.size() + " demo traits");
	}

	/**
	 * Needs the traits from addTraits.
	 */
	public void addTrials(DemoDataTrialConsumer consumer, LogProvider logProvider) throws IOException {
		Map<DemoTrait, Integer> xyInstances = new EnumMap<>(DemoTrait.class);
		for (DemoTrait dt : DemoTrait.values()) {
			xyInstances.put(dt, 1);
		}
		// Vigour is scored twice in the XY trial.
		xyInstances.put(DemoTrait.VIGOUR, 2);
		addTrial(consumer, logProvider, "Demo XY Trial", "DXY", 0, 8, 6, 3, xyInstances);

		Map<DemoTrait, Integer> blockInstances = new EnumMap<>(DemoTrait.class);
		for (DemoTrait dt : DemoTrait.values()) {
			if (TraitLevel.PLOT == dt.level) {
				blockInstances.put(dt, 1);
			}
		}
		addTrial(consumer, logProvider, "Demo Block Trial", "DBLK", 3, 4, 3, 0, blockInstances);
	}

	/**
	 * Plots are numbered from 1 (their userPlotId) by block, then row, then column. With nBlocks
	 * of 0 the plots are not in blocks.
	 */
	private void addTrial(DemoDataTrialConsumer consumer, LogProvider logProvider,
			String trialName, String acronym,
			int nBlocks, int nColumns, int nRows, int specimensPerPlot,
			Map<DemoTrait, Integer> instanceCounts)
	throws IOException
	{
		Date plantingDate = new GregorianCalendar(2020, Calendar.OCTOBER, 1).getTime();

		List<Plot> plots = new ArrayList<>();
		IntRange plotIdRange = new IntRange();
		IntRange columnRange = new IntRange();
		IntRange rowRange = new IntRange();
		IntRange blockRange = new IntRange();
		int userPlotId = 0;
		for (int block = 1; block <= Math.max(1, nBlocks); ++block) {
			for (int row = 1; row <= nRows; ++row) {
				for (int column = 1; column <= nColumns; ++column) {
					Plot plot = new Plot();
					++userPlotId;
					plot.setUserPlotId(userPlotId);
					plot.setPlotColumn(column);
					plot.setPlotRow(row);
					if (nBlocks > 0) {
						plot.setPlotBlock(block);
						blockRange.add(block);
					}
					plot.setBarcode(acronym + "-" + userPlotId);
					plot.setPlantingDate(plantingDate);
					plots.add(plot);

					plotIdRange.add(userPlotId);
					columnRange.add(column);
					rowRange.add(row);
				}
			}
		}

		PlotIdentSummary summary = nBlocks > 0
				? PlotIdentSummary.createForBlock(plotIdRange, blockRange)
				: PlotIdentSummary.createForXY(plotIdRange, columnRange, rowRange);

		Trial trial = new Trial();
		trial.setTrialName(trialName);
		trial.setTrialAcronym(acronym);
		trial.setTrialNote("Demo data");
		trial.setTrialType("Demo");
		trial.setTrialPlantingDate(plantingDate);
		trial.setPlotIdentSummary(summary);
		trial.setPlotIdentOption(PlotIdentOption.create(summary));
		entityFactory.addTrial(trial);
		int trialId = trial.getTrialId();

		List<TrialAttribute> trialAttributes = new ArrayList<>();
		trialAttributes.add(createTrialAttribute("Site", "Demo Research Station"));
		trialAttributes.add(createTrialAttribute("Season", "2020/21"));

		List<PlotAttribute> plotAttributes = new ArrayList<>();
		plotAttributes.add(createPlotAttribute(TMP_ID_VARIETY, "Variety", "Var"));
		plotAttributes.add(createPlotAttribute(TMP_ID_REPLICATE, "Replicate", "Rep"));

		Map<Trait, Set<Integer>> traitInstanceNumbers = new LinkedHashMap<>();
		for (Map.Entry<DemoTrait, Integer> entry : instanceCounts.entrySet()) {
			Set<Integer> numbers = new LinkedHashSet<>();
			for (int n = 1; n <= entry.getValue(); ++n) {
				numbers.add(n);
			}
			traitInstanceNumbers.put(traitByDemoTrait.get(entry.getKey()), numbers);
		}

		SampleManager sampleManager = sampleManagerFactory.transform(traitById);
		Set<Plot> storedPlots = new LinkedHashSet<>();
		int plotIndex = 0;
		int nSamples = 0;
		for (Plot plot : plots) {
			plot.setTrialId(trialId);
			entityFactory.addPlot(plot);
			plot.setSampleManager(sampleManager);
			storedPlots.add(plot);

			for (int n = 0; n < specimensPerPlot; ++n) {
				Specimen specimen = new Specimen();
				specimen.setPlotColumn(plot.getPlotColumn());
				specimen.setPlotRow(plot.getPlotRow());
				specimen.setPlotBlock(plot.getPlotBlock());
				// Numbers the specimen and puts it on the plot.
				sampleManager.addSpecimen(plot, specimen, true);
				entityFactory.addSpecimen(specimen);
			}

			int replicate = nBlocks > 0 ? plot.getPlotBlock() : (plot.getPlotRow() <= (nRows + 1) / 2 ? 1 : 2);
			List<PlotAttributeValue> pavList = new ArrayList<>();
			pavList.add(createPlotAttributeValue(plot, TMP_ID_VARIETY, "V" + ((plotIndex % VARIETY_COUNT) + 1)));
			pavList.add(createPlotAttributeValue(plot, TMP_ID_REPLICATE, Integer.toString(replicate)));
			PackageHelper.setPlotAttributeValues(plot, pavList);

			for (DemoTrait dt : instanceCounts.keySet()) {
				Trait trait = traitByDemoTrait.get(dt);
				List<Integer> specimenNumbers = TraitLevel.SPECIMEN == dt.level
						? sampleManager.getSpecimenNumbers(plot, false)
						: Collections.singletonList(PlotOrSpecimen.ORGANISM_NUMBER_IS_PLOT);
				for (Integer instanceNumber : traitInstanceNumbers.get(trait)) {
					for (Integer specimenNumber : specimenNumbers) {
						Sample sample = new SampleImpl();
						sample.setTrialId(trialId);
						sample.setPlotId(plot.getPlotId());
						sample.setSpecimenNumber(specimenNumber);
						sample.setTraitId(trait.getTraitId());
						sample.setTraitInstanceNumber(instanceNumber);
						if (generateTraitValues) {
							setGeneratedValue(sample, dt, plantingDate);
						}
						sampleManager.addSample(plot, sample);
					}
				}
			}

			// Stored in the order the SampleManager keeps them.
			Iterator<Sample> iterator = sampleManager.getSampleIterator(plot);
			while (iterator.hasNext()) {
				entityFactory.addSample(iterator.next());
				++nSamples;
			}
			++plotIndex;
		}

		consumer.consumeTrialDetails(trial, trialAttributes, logProvider, plotAttributes,
				traitInstanceNumbers, storedPlots, DESCRIPTIONS_BY_LEVEL);

		logProvider.i(TAG, "Created " + trialName + ": " + storedPlots.size() + " plots, "
				+ (storedPlots.size() * specimensPerPlot) + " specimens, " + nSamples + " samples");
	}

	private TrialAttribute createTrialAttribute(String name, String value) {
		TrialAttribute ta = new TrialAttribute();
		ta.setTrialAttributeName(name);
		ta.setTrialAttributeValue(value);
		return ta;
	}

	private PlotAttribute createPlotAttribute(int tmpId, String name, String alias) {
		PlotAttribute pa = new PlotAttribute();
		pa.setPlotAttributeId(tmpId);
		pa.setPlotAttributeName(name);
		pa.setPlotAttributeAlias(alias);
		return pa;
	}

	private PlotAttributeValue createPlotAttributeValue(Plot plot, int tmpAttributeId, String value) {
		PlotAttributeValue pav = new PlotAttributeValue();
		pav.setTrialId(plot.getTrialId());
		pav.setPlotId(plot.getPlotId());
		pav.setAttributeId(tmpAttributeId);
		pav.setAttributeValue(value);
		return pav;
	}

	/**
	 * Values are stored the way a scored sample holds them: a DATE as text in the trait value date
	 * format and ELAPSED_DAYS as a number of days after planting. The measure time is the day a
	 * DATE or ELAPSED_DAYS value stands for, otherwise a day between 30 and 119 days after
	 * planting, in working hours. A CALC sample is left without a value.
	 */
	private void setGeneratedValue(Sample sample, DemoTrait dt, Date plantingDate) {
		int measureDay = 30 + random.nextInt(90);
		String value;
		switch (dt.dataType) {
		case CATEGORICAL:
		case TEXT:
			value = dt.choices[random.nextInt(dt.choices.length)];
			break;
		case DATE:
			measureDay = dt.min + random.nextInt(dt.max - dt.min + 1);
			DateFormat dateFormat = TraitValue.getTraitValueDateFormat();
			value = dateFormat.format(addDays(plantingDate, measureDay, 0));
			break;
		case ELAPSED_DAYS:
			measureDay = dt.min + random.nextInt(dt.max - dt.min + 1);
			value = Integer.toString(measureDay);
			break;
		case INTEGER:
			value = Integer.toString(dt.min + random.nextInt(dt.max - dt.min + 1));
			break;
		case DECIMAL:
			value = String.format(Locale.ROOT, "%.1f", dt.min + random.nextInt((dt.max - dt.min) * 10 + 1) / 10.0);
			break;
		default:
			// CALC values are calculated from other traits, not scored.
			return;
		}
		sample.setTraitValue(value);
		sample.setMeasureDateTime(addDays(plantingDate, measureDay, 8 + random.nextInt(9)));
	}

	private static Date addDays(Date date, int days, int hourOfDay) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DAY_OF_MONTH, days);
		cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
		return cal.getTime();
	}
}
