package com.evlarix.kdsmart.db.entities;

import com.evlarix.kdsmart.db.util.OrientationResourceProvider;
import com.evlarix.kdsmart.db.util.OriginResourceProvider;
import com.evlarix.kdsmart.db.util.TraversalResourceProvider;
import com.evlarix.kdsmart.scoring.IntRange;
import com.evlarix.util.BundleLayoutTriple;
import com.evlarix.util.OrOrTr;
import com.evlarix.util.Orientation;
import com.evlarix.util.Origin;
import com.evlarix.util.Traversal;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Users are able to layout the trials in a multi-trial scoring in the same manner as bundles.
 * <p>
 * This class holds the information to provide that. The order of the trial ids is held
 * in the {@link #trialIdOrder} field.
 */
public class TrialBundleLayout implements OrOrTr {

	//
	// ================ Trial Bundle Serialisation Start ==================
	//
	private static final String SLASH = "/";

	private static final String COMMA_SPACE = ", ";

	private static final String COLON_SPACE = ": ";

	/**
	 * These labels also serve as keys in the stored JSON, so renaming one stops earlier saved
	 * layouts from being read.
	 */
	private static final String ORIGIN_PRIFIX = "Origin";

	private static final String TRAVERSAL_PREFIX = "Traversal";

	private static final String ORIENTATION_PREFIX = "Orientation";

	private static final String RUN_LENGTH_PREFIX = "Run Length";

	private static final String TRIAL_ID_ORDER_PREFIX = "Trial Id Order";

	private static final String TYPE_LAYOUT_PREFIX = "Type";

	private static final String TRIAL_BUNDLE_ORIGIN_PREFIX = "Trial Bundle";

	/**
	 * Written to the JSON as the string "1", not as a number.
	 */
	private static final String TRIAL_LAYOUT_VERSION_PREFIX = "Version";

	private static final String USER_VISIBLE_STRING_PREFIX = "Visible Format";

	private static final String OPEN_PARANTHESIS = "(";

	private static final String CLOSE_PARANTHESIS = ")";

	private static final String OPEN_SQUARE_BRACKET = "[";

	private static final String CLOSE_SQUARE_BRACKET = "]";
	
	//
	// ================ Trial Bundle Serialisation End ==================
	//
	
	/*
	 * The version of the encoding file when saving to the database.
	 */
	private static final int trialBundleLayoutVersion = 1;
	
	/**
	 * How the trials in multi-trial scorings are grouped and displayed.
	 */
	public static enum TrialTypesInMultiTrialScoring {
		
		XY,
		;
		
		/**
		 * Matches a constant's name ignoring case, so "xy" finds XY; gives null for null input or
		 * an unknown name.
		 */
		public static TrialTypesInMultiTrialScoring lookup(Object obj) {
			TrialTypesInMultiTrialScoring result = null;
			if (obj!=null) {
				String s = obj.toString();
				for (TrialTypesInMultiTrialScoring t:values()) {
					if (s.equalsIgnoreCase(t.name())) {
						result = t;
						break;
					}
				}
			}
			return result;
		}
	}
	
	/**
	 * Uses a lower-left origin with two-way traversal; orientation and run length come from the
	 * summary.
	 */
	public static TrialBundleLayout create(PlotIdentSummary plotIdentSummary, int[] trialIdOrder) {
		
		return create(Origin.LOWER_LEFT, Traversal.TWO_WAY, 
				Origin.LOWER_LEFT, plotIdentSummary, trialIdOrder);
	}
	
	/**
	 * The summary must be non-null. With neither X nor Y, orientation stays VERTICAL and the run
	 * length stays 0.
	 */
	public static TrialBundleLayout create(Origin origin, Traversal traversal, Origin blockOrigin, PlotIdentSummary plotIdentSummary, 
			int[] trialIdOrder) {

		TrialBundleLayout trialBundleLayout = new TrialBundleLayout();
		trialBundleLayout.setOrigin(origin);
		trialBundleLayout.setTraversal(traversal);
		trialBundleLayout.setTrialIdOrder(trialIdOrder);

		// X takes precedence: once X is present, Y is ignored even if the summary also has it.
		boolean hasXrange = false;
		if (plotIdentSummary.hasX()) {
			hasXrange = true;

			trialBundleLayout.setOrientation(Orientation.HORIZONTAL);
			// A range starting above 1 gives its size as the run length; one starting at 1 gives
			// its maximum, so 1..100 yields 100.
			if (plotIdentSummary.xColumnRange.getMinimum()> 1) {
				int rangeSize = plotIdentSummary.xColumnRange.getRangeSize();
				trialBundleLayout.setRunLength(rangeSize);
			} else {
				trialBundleLayout.setRunLength(plotIdentSummary.xColumnRange.getMaximum());
			}
		}
		// Only reached for Y-only summaries, which lay the trials out vertically.
		if (plotIdentSummary.hasY() && !hasXrange) {
			trialBundleLayout.setOrientation(Orientation.VERTICAL);
			if (plotIdentSummary.yRowRange.getMinimum() > 1) {
				int rangeSize = plotIdentSummary.yRowRange.getRangeSize();
				trialBundleLayout.setRunLength(rangeSize);
			} else {
				trialBundleLayout.setRunLength(plotIdentSummary.yRowRange.getMaximum());
			}
		}
		return trialBundleLayout;
	}
	
	public static void main(String[] args) {
		IntRange xColumnRange = new IntRange();
		xColumnRange.add(1);
		xColumnRange.add(100);
		IntRange yRowRange = new IntRange();
		yRowRange.add(1);
		yRowRange.add(100);
		PlotIdentSummary summary = PlotIdentSummary.createForXY(new IntRange(), xColumnRange, yRowRange);
		
		// Both X and Y span 1..100, so this layout is HORIZONTAL with a run length of 100.
		TrialBundleLayout layout = create(summary, new int[] {2,3,});
		System.out.println(layout);
		
		String trialLayoutStr = serialise(layout);
		System.out.println(trialLayoutStr);
		
		TrialBundleLayout.deserialise(trialLayoutStr);
	}
	
    /**
	 * Utility method to Convert the TrialBundleLayout object into a string.
	 * Currently for this to work it all of the enumerations must NOT have a '/'
	 * in its constant name.
	 * @param tl the instance to convert.
	 * @return the tl as a string.
	 */
	public static String serialise(TrialBundleLayout tl) {
		// Gives the same text as toString, such as "LOWER_LEFT/HORIZONTAL/TWO_WAY/100/[2, 3]" when
		// the enums print their constant names. deserialise reads the enums back with valueOf, so
		// the round trip depends on toString matching name().
		return tl.origin + SLASH + tl.orientation + SLASH + tl.traversal 
				+ SLASH + tl.runLength + SLASH + Arrays.toString(tl.trialIdOrder);
	}
	
	//
	// ================ Instance Fields ==================
	//
	private Origin origin = Origin.LOWER_LEFT;
	/**
	 * These defaults remain whenever deserialise or dalDeserialise cannot read a part.
	 */
	private Orientation orientation = Orientation.VERTICAL;
	private Traversal traversal = Traversal.ONE_WAY;
	
	/**
	 * The number of trials in a row or column.
	 */
	protected int runLength = 0;
	
	/**
	 * The order of the database ids for the trials inside a MultiTrialScoring.
	 */
	protected int[] trialIdOrder = new int[20];
	
	/**
	 * Upper bound on the length of the serialised form, allowing for twenty trial ids.
	 */
	public static final int MAX_SERIALISATION_LENGTH;
	
	static {
		int originMaxLength = 0;
		// Each enum part takes its longest constant name, so every combination fits.
		for (Origin origin : Origin.values()) {
			originMaxLength = Math.max(originMaxLength, origin.name().length());
		}
		int orientationMaxLength = 0;
		for (Orientation o : Orientation.values()) {
			orientationMaxLength = Math.max(orientationMaxLength, o.name().length());
		}
		int traversalMaxLength = 0;
		for (Traversal t : Traversal.values()) {
			traversalMaxLength = Math.max(traversalMaxLength, t.name().length());
		}
		// Integer.MIN_VALUE prints as 11 characters with its minus sign, the widest any int can
		// be.
		int integerMaxLength = String.valueOf(Integer.MIN_VALUE).length();
		int lengthForDbIdOfTwentyTrials = 0;
		for (int i = 0; i < 20; i++) {
			lengthForDbIdOfTwentyTrials += String.valueOf(Integer.MIN_VALUE).length();
		}
		// Brackets plus the separators between twenty ids
		lengthForDbIdOfTwentyTrials = lengthForDbIdOfTwentyTrials + 2 + 19;
		MAX_SERIALISATION_LENGTH = 20 + originMaxLength + 1 + orientationMaxLength + 1 + traversalMaxLength + 1
				+ integerMaxLength + 1 + lengthForDbIdOfTwentyTrials + 1;
	}
	
	/**
	 * Origin, orientation and traversal must be non-null on this instance. Trial ids are compared
	 * element by element, so the same ids in a different order are not equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof TrialBundleLayout)) {
			return false;
		}
		TrialBundleLayout other = (TrialBundleLayout) o;
		return this.origin.equals(other.origin) && this.orientation.equals(other.orientation)
				&& this.traversal.equals(other.traversal)
				&& this.runLength == other.runLength && Arrays.equals(this.trialIdOrder, other.trialIdOrder);
	}

	@Override
	public int hashCode() {
		return Objects.hash(origin, orientation, traversal, runLength) * 31 + Arrays.hashCode(trialIdOrder);
	}
	
	/**
	 * Returns the stored array itself, so changes made by the caller show up in this layout.
	 */
	public int[] getTrialIdOrder() {
		return this.trialIdOrder;
	}
	
	/**
	 * Stores the given array as is, without copying it.
	 */
	public void setTrialIdOrder(int[] trialIdOrder) {
		this.trialIdOrder = trialIdOrder;
	}
	
	
	@Override
	public Origin getOrigin() {
		return this.origin;
	}
	public void setOrigin(Origin v) {
		this.origin = v;
	}
	
	@Override
	public Orientation getOrientation() {
		return this.orientation;
	}
	public void setOrientation(Orientation v) {
		this.orientation = v;
	}
	
	@Override
	public Traversal getTraversal() {
		return this.traversal;
	}
	public void setTraversal(Traversal v) {
		this.traversal = v;
	}
	
	public int getRunLength() {
		return this.runLength;
	}
	/**
	 * Zero is allowed and is displayed as "--".
	 */
	public void setRunLength(int v) {
		if (v < 0 ) {
			throw new IllegalArgumentException("runLength must be non-negative: not "+v);
		}
		this.runLength = v;
	}
	
	/**
	 * Builds a user-readable description of this layout. A null summary is treated
	 * as having both X and Y.
	 * @param pis
	 * @param originPro
	 * @param orientationResourceProvider
	 * @param traversalResourceProvider
	 * @return the description, or an empty string if the summary lacks X and Y.
	 */
	public String getUserVisibleString(PlotIdentSummary pis, OriginResourceProvider originPro, 
			OrientationResourceProvider orientationResourceProvider,
			TraversalResourceProvider traversalResourceProvider) {
		
		StringBuilder sb = new StringBuilder();
		
		// A summary with only X or only Y produces an empty string.
		if (pis == null || pis.hasXandY()) {
			sb.append(TRIAL_BUNDLE_ORIGIN_PREFIX);
			sb.append(OPEN_PARANTHESIS);
			sb.append(ORIGIN_PRIFIX).append(COLON_SPACE).append(originPro.getStringResource(this.origin));
			sb.append(COMMA_SPACE).append(ORIENTATION_PREFIX).append(COLON_SPACE).append(orientationResourceProvider.getStringResource(this.orientation));
			sb.append(COMMA_SPACE).append(TRAVERSAL_PREFIX).append(COLON_SPACE).append(traversalResourceProvider.getStringForResource(this.traversal));
			sb.append(COMMA_SPACE).append(RUN_LENGTH_PREFIX).append(COLON_SPACE).append(this.runLength <= 0 ? "--":String.valueOf(this.runLength));
			sb.append(COMMA_SPACE).append(TRIAL_ID_ORDER_PREFIX).append(COLON_SPACE);
			
			// ----------------
			sb.append(OPEN_SQUARE_BRACKET);
			// Ids are joined with a bare comma, unlike the ", " of Arrays.toString, so [2, 3] is
			// shown as "[2,3]".
			int count = this.trialIdOrder.length;
			for (int i:this.trialIdOrder) {
				sb.append(i);
				if (--count > 0) {
					sb.append(",");
				}
			}
			sb.append(CLOSE_SQUARE_BRACKET);
			sb.append(CLOSE_PARANTHESIS);
		}
		return sb.toString();
	}
	
	/**
	 * Builds a user-readable description of this layout for the given type,
	 * using the resource providers to render the enumerations.
	 * @param type
	 * @param originPro
	 * @param orientationResourceProvider
	 * @param traversalResourceProvider
	 * @return the description.
	 */
	public String getUserVisibleString(TrialTypesInMultiTrialScoring type, 
			OriginResourceProvider originPro, 
			OrientationResourceProvider orientationResourceProvider,
			TraversalResourceProvider traversalResourceProvider) {
		StringBuilder sb = new StringBuilder();
		// XY is the only constant, so every non-null type produces the full text; a null type
		// throws NullPointerException.
		switch(type) {
		case XY:
			sb.append(TRIAL_BUNDLE_ORIGIN_PREFIX);
			sb.append(OPEN_PARANTHESIS);
			sb.append(ORIGIN_PRIFIX).append(COLON_SPACE).append(originPro.getStringResource(this.origin));
			sb.append(COMMA_SPACE).append(ORIENTATION_PREFIX).append(COLON_SPACE).append(orientationResourceProvider.getStringResource(this.orientation));
			sb.append(COMMA_SPACE).append(TRAVERSAL_PREFIX).append(COLON_SPACE).append(traversalResourceProvider.getStringForResource(this.traversal));
			sb.append(COMMA_SPACE).append(RUN_LENGTH_PREFIX).append(COLON_SPACE).append(this.runLength <= 0 ? "--":String.valueOf(this.runLength));
			sb.append(COMMA_SPACE).append(TRIAL_ID_ORDER_PREFIX).append(COLON_SPACE);
			// ----------------
			sb.append(OPEN_SQUARE_BRACKET);
			int count = this.trialIdOrder.length;
			for (int i:this.trialIdOrder) {
				sb.append(i);
				if (--count > 0) {
					sb.append(",");
				}
			}
			sb.append(CLOSE_SQUARE_BRACKET);
			sb.append(CLOSE_PARANTHESIS);
			
			break;
		}
		return sb.toString();
	}
	
	/**
	 * Above returns some readable format for a user that can be displayed anywhere.
	 * This gives you the serialised format we're saving to the database.
	 */
	@Override
	public String toString() {
		// This output is what deserialise reads, so keep the field order and separators in step
		// with it.
		return this.origin + 
			SLASH + 
			this.orientation + 
			SLASH + 
			this.traversal + 
			SLASH + 
			this.runLength + 
			SLASH + 
			Arrays.toString(this.trialIdOrder);
	}
	
	/**
	 * Utility method to convert a string back into a TrialBundleLayout instance.
	 * Currently the enumerations in this class must not have the '/' in their 
	 * constants for this to work.
	 * A null or empty string returns an instance with the default values; parts
	 * that cannot be parsed keep their defaults.
	 * 
	 * @param input - the string to turn back into an instance of TrialBundleLayout
	 * @return a new instance
	 */
	public static TrialBundleLayout deserialise(String input) {
		TrialBundleLayout result = new TrialBundleLayout();
		if (input!=null && !input.trim().isEmpty()) {
			// The limit of five keeps any slash after the fourth inside the trial id part.
			String[] parts = input.trim().split(SLASH, 5);
			try {
				// valueOf needs the exact, case-sensitive constant name; an unknown name keeps the
				// default.
				result.setOrigin(Origin.valueOf(parts[0]));
			} catch (IllegalArgumentException e) {
			   // DO NOTHING
			}
			
			try {
				result.setOrientation(Orientation.valueOf(parts[1]));
			} catch (IllegalArgumentException e) {
				// DO NOTHING
			}

			try {
				result.setTraversal(Traversal.valueOf(parts[2]));
			} catch (IllegalArgumentException e) {
				// DO NOTHING
			}
			
			try {
				// Text that is not a number leaves the run length at 0.
				result.setRunLength(Integer.parseInt(parts[3]));
			} catch (NumberFormatException e) {
				// DO NOTHING
			}
			
			try {
				// "[2, 3]" splits into "[2" and " 3]"; removing the brackets and trimming gives 2
				// and 3. If any entry fails to parse, the whole list is dropped and the default
				// order stays. "[]" leaves a single empty entry, which fails to parse.
				String[] s = parts[4].split(",");
				int[] array = new int[s.length];
				int count = 0;
				for (String string:s) {
					string = string.replace(OPEN_SQUARE_BRACKET, "").trim();
					string = string.replace(CLOSE_SQUARE_BRACKET, "").trim();
					array[count] = Integer.parseInt(string);
					count++;
				}
				result.setTrialIdOrder(array);
			} catch(NumberFormatException e) {
				// DO NOTHING
			}
			
		}
		return result;
	}
	
	/**
	 * Creates a string containing JSON for saving to the local database or saving to an
	 * external file.
	 * @param tl the layout to convert.
	 * @return a json string containing the trial layout.
	 */
	public static String dalSerialise(TrialBundleLayout tl,
			OriginResourceProvider originPro,
			OrientationResourceProvider orientationResourceProvider,
			TraversalResourceProvider traversalResourceProvider,
			PlotIdentSummary identSummary) {
		
		Map<String, Object> upperLevelMap = new HashMap<>();

		Map<String, Object> plotMap = new HashMap<>();
		
		// XY is the only type, so every summary, null or not, ends up as XY.
		TrialTypesInMultiTrialScoring type = TrialTypesInMultiTrialScoring.XY;
		if (identSummary == null) {
			// Keep the default type
		} else {
			if (identSummary.hasXandY()) {
				type = TrialTypesInMultiTrialScoring.XY;
			}
		}

		//
		// === TYPE === - Which is currently XY
		//
		upperLevelMap.put(TYPE_LAYOUT_PREFIX, type.toString());
		
		//
		// === VERSION ===
		//
		upperLevelMap.put(TRIAL_LAYOUT_VERSION_PREFIX, String.valueOf(trialBundleLayoutVersion));
		
		//
		// === USER VISIBLE === - Visible format for dev
		//
		upperLevelMap.put(USER_VISIBLE_STRING_PREFIX, tl.getUserVisibleString(type, originPro, orientationResourceProvider, traversalResourceProvider));
		
		if (type == TrialTypesInMultiTrialScoring.XY) {
			//
			// === ORIGIN ===
			//
			plotMap.put(ORIGIN_PRIFIX, tl.origin.toString());
			
			//
			// === TRAVERSAL ===
			//
			plotMap.put(TRAVERSAL_PREFIX, tl.traversal.toString());
			
			//
			// === ORIENTATION ===
			//
			plotMap.put(ORIENTATION_PREFIX, tl.orientation.toString());
			
			//
			// === RUN LENGTH ===
			//
			plotMap.put(RUN_LENGTH_PREFIX, tl.runLength);

			//
			// === TRIAL ID ORDER ===
			//
			plotMap.put(TRIAL_ID_ORDER_PREFIX, tl.trialIdOrder);
		}
		
		
		//
		// === SERIALISE === - Pretty printed
		//
		GsonBuilder builder = new GsonBuilder().setPrettyPrinting();
		Gson gson = builder.create();
		// Origin, traversal, orientation, run length and trial id order are nested under "Plot";
		// type, version and visible text stay at the top level.
		upperLevelMap.put("Plot", plotMap);
		return gson.toJson(upperLevelMap);
	}
	
	/**
	 * Converts JSON produced by {@link #dalSerialise} back into a TrialBundleLayout.
	 * @param trialLayoutString the JSON string
	 * @return a new instance; defaults are kept for a null or empty string.
	 */
	public static TrialBundleLayout dalDeserialise(String trialLayoutString) {
		TrialBundleLayout result = new TrialBundleLayout();
		if (trialLayoutString!=null && !trialLayoutString.trim().isEmpty()) {
			Gson gson = new GsonBuilder().create();
			Type type = new TypeToken<Map<String, Object>>(){}.getType();
			Map<String, Object> trialLayoutMap = gson.fromJson(trialLayoutString, type);
			Object trialTypeObj = trialLayoutMap.get(TYPE_LAYOUT_PREFIX);
			// A missing type, a non-string type, or an unknown type name leaves every field at its
			// default.
			if (trialTypeObj instanceof String) {
				TrialTypesInMultiTrialScoring trialType = TrialTypesInMultiTrialScoring.lookup(trialTypeObj);
				if (trialType!=null) {
					// Each layout type is read differently
					switch(trialType) {
					case XY:
						Map<String, Object> xyPlotMap = (Map<String, Object>)trialLayoutMap.get("Plot");
						String origin = (String) xyPlotMap.get(ORIGIN_PRIFIX);
						String orientation = (String) xyPlotMap.get(ORIENTATION_PREFIX);
						// Gson reads JSON numbers into a Map<String, Object> as Double
						Object runLength = xyPlotMap.get(RUN_LENGTH_PREFIX);
						String traversal = (String) xyPlotMap.get(TRAVERSAL_PREFIX);
						// A layout saved without the order keeps the default one
						List<?> trialIds = (List<?>) xyPlotMap.get(TRIAL_ID_ORDER_PREFIX);
						// Accepts a Number, as Gson produces (100.0 becomes 100), or a numeric
						// string.
						int rL = runLength instanceof Number
								? ((Number) runLength).intValue()
								: Integer.parseInt(String.valueOf(runLength));
						// These names must be exact constant names, as dalSerialise writes them
						// through toString.
						result.setOrigin(Origin.valueOf(origin));
						result.setOrientation(Orientation.valueOf(orientation));
						result.setRunLength(rL);
						result.setTraversal(Traversal.valueOf(traversal));
						if (trialIds != null) {
							int[] trialIdOrder = new int[trialIds.size()];
							for (int i = 0; i < trialIdOrder.length; i++) {
								trialIdOrder[i] = ((Number) trialIds.get(i)).intValue();
							}
							result.setTrialIdOrder(trialIdOrder);
						}
						break;
					}
				}
			}
		}
		return result;
	}
	
	
	/**
	 * Carries origin, orientation, traversal and run length; the trial id order is not included.
	 */
	public BundleLayoutTriple getLayoutQuad() {
		return new BundleLayoutTriple(this.origin, this.orientation, this.traversal, this.runLength);
	}
}
