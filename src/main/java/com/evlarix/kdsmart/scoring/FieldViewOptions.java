/*
 * Bundles the settings a field view is drawn with: the constructor stores five display choices as
 * given and copies the trait instance ids and plot attributes into collections of its own, which
 * the getters then return.
 */
package com.evlarix.kdsmart.scoring;

import com.evlarix.kdsmart.db.entities.PlotAttribute;
import com.evlarix.kdsmart.field.FieldZoom;
import com.evlarix.kdsmart.field.GradientChoice;
import com.evlarix.kdsmart.field.OpacityChoice;
import com.evlarix.kdsmart.field.SearchSelection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * How the field view shows a plot visit list. The id set and attribute list are copies and never
 * null; the attribute list keeps order and repeats.
 */
public class FieldViewOptions {

	private final Date showScoresOnOrAfter;
	private final FieldZoom fieldZoom;
	private final OpacityChoice opacityChoice;
	private final GradientChoice gradientChoice;
	private final SearchSelection searchSelection;
	/**
	 * A HashSet, so duplicate ids collapse and their order is lost; for example [3, 3, 7] is
	 * stored as {3, 7}.
	 */
	private final Set<Integer> traitInstanceOptionIds = new HashSet<>();
	private final List<PlotAttribute> plotAttributes = new ArrayList<>();

	public FieldViewOptions(
			Date showScoresOnOrAfter,
			FieldZoom fieldZoom,
			OpacityChoice opacityChoice,
			GradientChoice gradientChoice,
			SearchSelection searchSelection,
			Collection<Integer> traitInstanceOptionIds,
			List<PlotAttribute> plotAttributes)
	{
		this.showScoresOnOrAfter = showScoresOnOrAfter;
		this.fieldZoom = fieldZoom;
		this.opacityChoice = opacityChoice;
		this.gradientChoice = gradientChoice;
		this.searchSelection = searchSelection;
		// Copying keeps later changes to the caller's collections out of these options; a null
		// collection throws NullPointerException here, before the attributes are copied.
		this.traitInstanceOptionIds.addAll(traitInstanceOptionIds);
		this.plotAttributes.addAll(plotAttributes);
	}

	/**
	 * Null means scores of any date are shown.
	 */
	public Date getShowScoresOnOrAfter() {
		return showScoresOnOrAfter;
	}

	public FieldZoom getFieldZoom() {
		return fieldZoom;
	}

	public OpacityChoice getOpacityChoice() {
		return opacityChoice;
	}

	public GradientChoice getGradientChoice() {
		return gradientChoice;
	}

	public SearchSelection getSearchSelection() {
		return searchSelection;
	}

	/**
	 * The set itself comes back, typed as a Collection, so callers see the ids in no defined
	 * order.
	 */
	public Collection<Integer> getTraitInstanceOptionIds() {
		return traitInstanceOptionIds;
	}

	public List<PlotAttribute> getPlotAttributes() {
		return plotAttributes;
	}
}
