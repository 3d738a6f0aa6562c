package com.evlarix.kdsmart.db.entities;

import com.evlarix.util.OrOrTr;
import com.evlarix.util.Orientation;
import com.evlarix.util.Origin;
import com.evlarix.util.Traversal;

/**
 * How the plots of a trial, or the blocks of a block trial, are laid out in the field: the corner
 * where plot or block originPlotOrBlockId lies, whether runs go across (HORIZONTAL) or up and down
 * (VERTICAL), one way or two way, and how many plots or blocks make up a run. plotBlockOrigin is
 * the corner where each block's own plots start.
 * <p>
 * It is stored and sent as its serialised form, which toString also gives, e.g.
 * "LOWER_LEFT/VERTICAL/ONE_WAY/0/1/LOWER_LEFT".
 */
public class TrialLayout implements OrOrTr {

	private static final String SLASH = "/";

	private static final int NUMBER_OF_PARTS = 6;

	private Origin origin = Origin.LOWER_LEFT;
	private Orientation orientation = Orientation.VERTICAL;
	private Traversal traversal = Traversal.ONE_WAY;

	/**
	 * The number of plots or blocks in a row (HORIZONTAL) or column (VERTICAL); 0 when unknown.
	 */
	private int runLength = 0;

	/**
	 * The plot id, or block number, at the origin. Plots and blocks are usually numbered from 1.
	 */
	private int originPlotOrBlockId = 1;

	private Origin plotBlockOrigin = Origin.LOWER_LEFT;

	/**
	 * Upper bound on the length of the serialised form.
	 */
	public static final int MAX_SERIALISATION_LENGTH;

	static {
		int originMaxLength = 0;
		for (Origin o : Origin.values()) {
			originMaxLength = Math.max(originMaxLength, o.name().length());
		}
		int orientationMaxLength = 0;
		for (Orientation o : Orientation.values()) {
			orientationMaxLength = Math.max(orientationMaxLength, o.name().length());
		}
		int traversalMaxLength = 0;
		for (Traversal t : Traversal.values()) {
			traversalMaxLength = Math.max(traversalMaxLength, t.name().length());
		}
		int integerMaxLength = String.valueOf(Integer.MIN_VALUE).length();
		MAX_SERIALISATION_LENGTH = originMaxLength + orientationMaxLength + traversalMaxLength
				+ 2 * integerMaxLength + originMaxLength + (NUMBER_OF_PARTS - 1) * SLASH.length();
	}

	public TrialLayout() {
	}

	/**
	 * origin/orientation/traversal/runLength/originPlotOrBlockId/plotBlockOrigin, the enums by
	 * their constant names.
	 */
	public static String serialise(TrialLayout tl) {
		return tl.origin.name() + SLASH + tl.orientation.name() + SLASH + tl.traversal.name()
				+ SLASH + tl.runLength + SLASH + tl.originPlotOrBlockId + SLASH + tl.plotBlockOrigin.name();
	}

	/**
	 * Reads what serialise writes. Null or empty text gives the defaults.
	 * 
	 * @throws IllegalArgumentException when the text has the wrong number of parts, names no
	 *         constant, or holds a number that cannot be read or a negative run length
	 */
	public static TrialLayout deserialise(String input) {
		TrialLayout result = new TrialLayout();
		if (input == null || input.trim().isEmpty()) {
			return result;
		}
		String[] parts = input.trim().split(SLASH, -1);
		if (parts.length != NUMBER_OF_PARTS) {
			throw new IllegalArgumentException("Invalid TrialLayout: '" + input + "'");
		}
		result.origin = Origin.valueOf(parts[0]);
		result.orientation = Orientation.valueOf(parts[1]);
		result.traversal = Traversal.valueOf(parts[2]);
		result.setRunLength(Integer.parseInt(parts[3]));
		result.originPlotOrBlockId = Integer.parseInt(parts[4]);
		result.plotBlockOrigin = Origin.valueOf(parts[5]);
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof TrialLayout)) {
			return false;
		}
		TrialLayout other = (TrialLayout) o;
		return origin == other.origin && orientation == other.orientation && traversal == other.traversal
				&& runLength == other.runLength && originPlotOrBlockId == other.originPlotOrBlockId
				&& plotBlockOrigin == other.plotBlockOrigin;
	}

	@Override
	public int hashCode() {
		return serialise(this).hashCode();
	}

	@Override
	public String toString() {
		return serialise(this);
	}

	@Override
	public Origin getOrigin() {
		return origin;
	}

	@Override
	public Orientation getOrientation() {
		return orientation;
	}

	@Override
	public Traversal getTraversal() {
		return traversal;
	}

	public Origin getPlotBlockOrigin() {
		return plotBlockOrigin;
	}

	public int getOriginPlotOrBlockId() {
		return originPlotOrBlockId;
	}

	public void setOriginPlotOrBlockId(int v) {
		this.originPlotOrBlockId = v;
	}

	public int getRunLength() {
		return runLength;
	}

	/**
	 * Zero is allowed and means unknown.
	 */
	public void setRunLength(int v) {
		if (v < 0) {
			throw new IllegalArgumentException("runLength must be non-negative: not " + v);
		}
		this.runLength = v;
	}
}
