/*
 * Imports parsed specimens by attaching each one to the trial's single plot at the specimen's plot
 * column and row, then inserting it through ItemConsumerHelper. Each consumeItem call returns null
 * on success or an ImportError carrying the line number, so a bad row is reported without
 * throwing. specimenCount counts only specimens actually created.
 */
package com.evlarix.kdsmart.db.util;

import com.evlarix.kdsmart.db.KDSmartPreferencesProvider;
import com.evlarix.kdsmart.db.csvio.ImportAsInfo;
import com.evlarix.kdsmart.db.csvio.ImportError;
import com.evlarix.kdsmart.db.csvio.ParsedHeadingInfo;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.Specimen;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.util.Either;
import com.evlarix.util.LogProvider;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

public class SpecimenImportItemConsumer implements ParsedHeadingInfo.ItemConsumer<Specimen> {
	private final Trial trial;
	private final ItemConsumerHelper itemConsumerHelper;

	/**
	 * Incremented only after a successful database insert. Rejected rows leave it unchanged.
	 */
	public int specimenCount=0;
	public int getSpecimenCount() {
		return specimenCount;
	}
	
	public SpecimenImportItemConsumer(Trial trial, ItemConsumerHelper itemConsumerHelper) {
		this.trial = trial;
		this.itemConsumerHelper = itemConsumerHelper;

	}

	@Override
	public void setAllFieldsByName(Map<Class<?>, Map<String, Field>> allFieldsByName) {
		// Nothing to do
	}

	@Override
	public ImportError consumeItem(LogProvider logProvider,
			int lineNumber, 
			Specimen specimen, 
			ImportAsInfo importAsInfo, 
			int sampleGroupId,
			Map<Integer, String> valueByColumnIndex,
			KDSmartPreferencesProvider provider) 
	{
		try {
			// A Left result means the lookup itself failed, and its throwable becomes the error's
			// cause.
			Either<? extends Throwable, List<Plot>> either = itemConsumerHelper.findPlots(trial, specimen);

			if (!either.isRight()) {
				return new ImportError(lineNumber, "Can't find plots", either.left());
			}
			List<Plot> plots = either.right();
			switch (plots.size()) {
				case 0:
					// Column is printed before row, so column 3 and row 5 give "No Plots at 3,5
					// for Trial '<name>'".
					String msg = String.format("No Plots at %d,%d for Trial '%s'",
							specimen.getPlotColumn(), specimen.getPlotRow(), trial.getTrialName());
					return new ImportError(lineNumber, msg);

				case 1:
					Plot plot = plots.get(0);

					// The plot and trial ids must be set before the insert so the stored specimen
					// is linked to them.
					specimen.setPlotId(plot.getPlotId());
					specimen.setTrialId(trial.getTrialId());
					itemConsumerHelper.createNewItemInDatabase(Specimen.class, specimen);
					++specimenCount;
					break;
				default:
					// An ambiguous position is rejected rather than guessed, for example "Multiple
					// Plots(=2) found 3,5 ...".
					msg = String.format("Multiple Plots(=%d) found %d,%d for Trial '%s'",
							plots.size(), specimen.getPlotColumn(), specimen.getPlotRow(), trial.getTrialName());
					return new ImportError(lineNumber, msg);
			}

		} catch (CreateItemException e) {
			// An insert failure becomes an ImportError for this line instead of propagating.
			return new ImportError(lineNumber, "Database Problem", e);
		}

		return null; // success
	}

}
