package com.evlarix.kdsmart.db;

import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotOrSpecimen;
import com.evlarix.kdsmart.db.entities.Sample;
import com.evlarix.kdsmart.db.entities.SampleManager;
import com.evlarix.kdsmart.db.entities.Specimen;
import com.evlarix.util.LogProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections15.Predicate;

/**
 * The in-memory SampleManager of a database. Plots are told apart by plot id.
 * <p>
 * Each plot's specimens are kept in specimen number order and its samples in the order of the
 * comparator given at construction; samples that compare equal keep the order they were added
 * in. A plot the manager has never been given has no specimens, samples or media files.
 */
public class SampleManagerImpl implements SampleManager {

	private static class PlotContent {
		final List<Specimen> specimens = new ArrayList<>();
		final List<Sample> samples = new ArrayList<>();
		final Map<Integer, List<File>> mediaFilesBySpecimenNumber = new HashMap<>();
	}

	private final KDSmartDatabase database;
	private final LogProvider logProvider;
	private final Comparator<Sample> sampleOrder;

	private final Map<Integer, PlotContent> contentByPlotId = new HashMap<>();

	public SampleManagerImpl(KDSmartDatabase db,
			LogProvider lp,
			SampleGroupChoice sgc,
			Comparator<Sample> sampleOrder)
	{
		this.database = db;
		this.logProvider = lp;
		this.sampleOrder = sampleOrder;
	}

	private PlotContent findContent(Plot plot) {
		return contentByPlotId.get(plot.getPlotId());
	}

	private PlotContent getContent(Plot plot) {
		PlotContent content = contentByPlotId.get(plot.getPlotId());
		if (content == null) {
			content = new PlotContent();
			contentByPlotId.put(plot.getPlotId(), content);
		}
		return content;
	}

	private static Specimen findSpecimen(PlotContent content, int specimenNumber) {
		for (Specimen s : content.specimens) {
			if (s.getSpecimenNumber() == specimenNumber) {
				return s;
			}
		}
		return null;
	}

	/**
	 * A new specimen is put on the plot (plot and trial ids) and numbered one past the plot's
	 * highest specimen number, starting at 1; storing it is left to the caller.
	 */
	@Override
	public void addSpecimen(Plot plot, Specimen specimen, boolean newSpecimen) {
		PlotContent content = getContent(plot);
		if (newSpecimen) {
			int maxNumber = PlotOrSpecimen.ORGANISM_NUMBER_IS_PLOT;
			for (Specimen s : content.specimens) {
				maxNumber = Math.max(maxNumber, s.getSpecimenNumber());
			}
			specimen.setPlotId(plot.getPlotId());
			specimen.setTrialId(plot.getTrialId());
			specimen.setSpecimenNumber(maxNumber + 1);
		}
		// Specimens stay in specimen number order.
		int index = content.specimens.size();
		while (index > 0 && content.specimens.get(index - 1).getSpecimenNumber() > specimen.getSpecimenNumber()) {
			--index;
		}
		content.specimens.add(index, specimen);
	}

	@Override
	public List<Specimen> getSpecimens(Plot plot) {
		PlotContent content = findContent(plot);
		if (content == null) {
			return new ArrayList<>();
		}
		return new ArrayList<>(content.specimens);
	}

	@Override
	public PlotOrSpecimen getSpecimen(Plot plot, Integer specimenNumber) {
		if (PlotOrSpecimen.isSpecimenNumberForPlot(specimenNumber)) {
			return plot;
		}
		PlotContent content = findContent(plot);
		if (content == null || specimenNumber == null) {
			return null;
		}
		return findSpecimen(content, specimenNumber);
	}

	@Override
	public void addSample(Plot plot, Sample sample) {
		PlotContent content = getContent(plot);
		// Inserted after every sample that does not sort after it.
		int lo = 0;
		int hi = content.samples.size();
		while (lo < hi) {
			int mid = (lo + hi) >>> 1;
			if (sampleOrder.compare(content.samples.get(mid), sample) <= 0) {
				lo = mid + 1;
			}
			else {
				hi = mid;
			}
		}
		content.samples.add(lo, sample);
	}

	@Override
	public List<Sample> getAllSamples(Plot plot) {
		PlotContent content = findContent(plot);
		if (content == null) {
			return new ArrayList<>();
		}
		return new ArrayList<>(content.samples);
	}

	@Override
	public Set<Integer> getSampleTraitIds(Plot plot, Integer specimenNumber, Predicate<Sample> shouldReturn) {
		Set<Integer> result = new LinkedHashSet<>();
		for (Sample s : getSamplesBeingUsedForSpecimenNumber(plot, specimenNumber, shouldReturn)) {
			result.add(s.getTraitId());
		}
		return result;
	}

	@Override
	public List<Sample> getSamplesBeingUsedForSpecimenNumber(Plot plot, Integer specimenNumber,
			Predicate<Sample> shouldReturn)
	{
		List<Sample> result = new ArrayList<>();
		PlotContent content = findContent(plot);
		if (content != null && specimenNumber != null) {
			for (Sample s : content.samples) {
				if (s.getSpecimenNumber() == specimenNumber && shouldReturn.evaluate(s)) {
					result.add(s);
				}
			}
		}
		return result;
	}

	/**
	 * Only real specimen numbers (from 1) are listed after the plot's own number.
	 */
	@Override
	public List<Integer> getSpecimenNumbers(Plot plot, boolean includePlot) {
		List<Integer> result = new ArrayList<>();
		if (includePlot) {
			result.add(PlotOrSpecimen.ORGANISM_NUMBER_IS_PLOT);
		}
		PlotContent content = findContent(plot);
		if (content != null) {
			for (Specimen s : content.specimens) {
				if (PlotOrSpecimen.isSpecimenNumberForSpecimen(s.getSpecimenNumber())) {
					result.add(s.getSpecimenNumber());
				}
			}
		}
		return result;
	}

	@Override
	public int getDeactivatedSpecimenCount(Plot plot) {
		int count = 0;
		PlotContent content = findContent(plot);
		if (content != null) {
			for (Specimen s : content.specimens) {
				if (s.getWhenDeactivated() != null) {
					++count;
				}
			}
		}
		return count;
	}

	@Override
	public int getSpecimenCount(Plot plot, boolean includePlot) {
		return getSpecimenNumbers(plot, includePlot).size();
	}

	@Override
	public Iterator<Sample> getSampleIterator(Plot plot) {
		PlotContent content = findContent(plot);
		if (content == null) {
			return Collections.<Sample>emptyList().iterator();
		}
		return Collections.unmodifiableList(content.samples).iterator();
	}

	/**
	 * A file for a specimen number the plot does not have is kept, with a warning.
	 */
	@Override
	public void addMediaFile(Plot plot, int specimenNumber, File imageFile) {
		PlotContent content = getContent(plot);
		if (!PlotOrSpecimen.isSpecimenNumberForPlot(specimenNumber) && findSpecimen(content, specimenNumber) == null) {
			logProvider.w(database.getDatabaseName(), "Media file " + imageFile.getPath()
					+ " for missing Specimen#" + specimenNumber + " of Plot#" + plot.getPlotId());
		}
		List<File> files = content.mediaFilesBySpecimenNumber.get(specimenNumber);
		if (files == null) {
			files = new ArrayList<>();
			content.mediaFilesBySpecimenNumber.put(specimenNumber, files);
		}
		files.add(imageFile);
	}

	@Override
	public Sample findSample(Plot plot, Predicate<Sample> sampleVisitor) {
		PlotContent content = findContent(plot);
		if (content != null) {
			for (Sample s : content.samples) {
				if (sampleVisitor.evaluate(s)) {
					return s;
				}
			}
		}
		return null;
	}
}
