/*
 * Validates an organism CSV file while the helper is being constructed. The header line is split,
 * and each heading is matched case-insensitively against HEADER_DEFINITIONS, either by its
 * canonical heading or by a comma-separated alternate. The first column matching each definition
 * is recorded, unmatched headings are kept in file order, and later columns matching a required
 * definition are logged as repeats. A MissingFieldException is thrown when a required definition
 * has no column, or at the first data line whose recorded required column is blank or absent.
 * getSynonyms exposes the same definition table to other code.
 */
package com.evlarix.kdsmart.db.util;

import com.evlarix.daldb.MissingFieldException;
import com.evlarix.kdsmart.db.FileUtility;
import com.evlarix.util.LogProvider;
import com.evlarix.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OrganismFileHelper {
	
	private static final boolean REQUIRED = true;
	private static final boolean OPTIONAL = false;
		
	private static final String TAG = "Specimen Helper";
	
	/**
	 * Ties a join constant to its required flag and alternate headings. equals is identity while
	 * hashCode uses the canonical heading, so sets and maps of the static definitions behave by
	 * identity.
	 */
	private static class HeaderDef {
		
		private static final String[] NO_ALTERNATES = new String[0];

		public final boolean required;
		public final CsvTrialFileJoin csvTrialFileJoin;
		public final String[] alternates;
		
		HeaderDef(boolean reqd, CsvTrialFileJoin join, String syns) {
			required = reqd;
			csvTrialFileJoin = join;
			
			// Alternates are split on commas without trimming, so "col,range" gives the two
			// alternates "col" and "range".
			alternates = null==syns ? NO_ALTERNATES : syns.split(",");
		}
		
		/**
		 * Compares case-insensitively, first with the canonical heading and then with each
		 * alternate. For example, "RANGE" matches the PLOT_COLUMN definition.
		 */
		public boolean matches(String h) {
			if (csvTrialFileJoin.csvHeading.equalsIgnoreCase(h)) {
				return true;
			}
			for (String a : alternates) {
				if (a.equalsIgnoreCase(h)) {
					return true;
				}
			}
			return false;
		}
		
		@Override
		public int hashCode() {
			return csvTrialFileJoin.csvHeading.hashCode();
		}
		
		@Override
		public boolean equals(Object o) {
			return this == o;
		}
		
		@Override
		public String toString() {
			return csvTrialFileJoin.csvHeading;
		}
	}
	
	private static final HeaderDef[] HEADER_DEFINITIONS = {
		
		new HeaderDef(REQUIRED, CsvTrialFileJoin.PLOT_ROW, null),
		new HeaderDef(REQUIRED, CsvTrialFileJoin.PLOT_COLUMN, "col,range"),

		new HeaderDef(OPTIONAL, CsvTrialFileJoin.NOTE, "organismnote")
	};

	private static List<HeaderDef> REQUIRED_HEADER_DEFS;
	private static List<HeaderDef> OPTIONAL_HEADER_DEFS;
	static {
		List<HeaderDef> req = new ArrayList<>();
		List<HeaderDef> opt = new ArrayList<>();
		
		for (HeaderDef hdef : HEADER_DEFINITIONS) {
			if (hdef.required) {
				req.add(hdef);
			}
			else {
				opt.add(hdef);
			}
		}
		REQUIRED_HEADER_DEFS = Collections.unmodifiableList(req);
		OPTIONAL_HEADER_DEFS = Collections.unmodifiableList(opt);
	}
	
	private static boolean isRequiredHeader(String h) {
		for (HeaderDef hd: REQUIRED_HEADER_DEFS) {
			if (hd.matches(h)) {
				return true;
			}
		}
		return false;
	}
	
	private final List<String> organsHeadings = new ArrayList<String>();
	
	private Map<HeaderDef,Pair<Integer,String>> columnIndexAndHeadingByHeaderDef = new HashMap<>();

	private Map<String,Integer> csvColumnIndexByFirstLineHeading = new HashMap<>();

	// The original headers in the file
	private final String[] headers;

	
	public OrganismFileHelper(File organFile, LogProvider logProvider) throws MissingFieldException {

		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(organFile));
			String readingHeader = br.readLine();
						
			// Starts with every definition. A definition is removed the first time a column
			// matches it, and that removal is what marks the column as its recorded one.
			Set<HeaderDef> missingHeaders = new HashSet<OrganismFileHelper.HeaderDef>(REQUIRED_HEADER_DEFS);
			missingHeaders.addAll(OPTIONAL_HEADER_DEFS);
			
			
			headers = FileUtility.splitCommaSeparatedLine(readingHeader);
			
			Map<HeaderDef, List<String>> requiredSeenMultipleTimes = new HashMap<>();
			
			// The index starts at -1 and is incremented at the top of the loop, so the first
			// column is index 0.
			int csvColumnIndex = -1;
			for (String hdr : headers) {
			
				++csvColumnIndex;
				
				HeaderDef found = null;
				// Every definition is searched, so a heading whose definition is already claimed
				// is found again and reported below when it is required.
				for (HeaderDef hd : HEADER_DEFINITIONS) {
					if (hd.matches(hdr)) {
						found = hd;
						break;
					}
				}
				
				if (null == found) {
					// Just keep this
					organsHeadings.add(hdr);
				}
				else {
					
					// There are multiple ways to provide a header for "Plant Column"
					// We break on the first found
					if (missingHeaders.remove(found))	{
						// Only the first matching column per definition is recorded. A header
						// "col,range" records "col" and treats "range" as a repeat.
						columnIndexAndHeadingByHeaderDef.put(found, new Pair<Integer, String>(csvColumnIndex, hdr));
						
						csvColumnIndexByFirstLineHeading.put(hdr, csvColumnIndex);					
					}
					else if (isRequiredHeader(hdr)) {
						// We've already seen one of those...
						List<String> list = requiredSeenMultipleTimes.get(found);
						// The first repeat seeds the list with the heading first recorded, so the
						// log reads, for example, "<heading>: col range". Repeats of optional
						// headings are neither reported nor kept in organsHeadings.
						if (null == list) {
							list = new ArrayList<>();
							Pair<Integer,String> pair = columnIndexAndHeadingByHeaderDef.get(found);
							if (pair != null) {
								list.add(pair.second);
							}
							requiredSeenMultipleTimes.put(found, list);
						}
						list.add(hdr);
					}
				}
			}
			
			// Repeated required headings are only logged. The first column still wins and the
			// import continues.
			if (! requiredSeenMultipleTimes.isEmpty()) {
				StringBuilder sb = new StringBuilder("Repeated headers:");
				for (HeaderDef hd : requiredSeenMultipleTimes.keySet()) {
					List<String> list = requiredSeenMultipleTimes.get(hd);
					sb.append('\n').append(hd.csvTrialFileJoin.csvHeading).append(':');
					for (String s : list) {
						sb.append(' ').append(s);
					}
				}
				logProvider.e(TAG, sb.toString());
			}

			// Remove all the OPTIONAL fields from the missing list
			missingHeaders.removeAll(OPTIONAL_HEADER_DEFS);
			// After optional definitions are dropped, whatever remains is a required definition
			// with no column, and the file name goes into the exception.
			if (! missingHeaders.isEmpty()) {
				StringBuilder sb = new StringBuilder("Missing headers:");
				for (HeaderDef hd : missingHeaders) {
					sb.append(' ').append(hd.csvTrialFileJoin.csvHeading);
				}
				throw new MissingFieldException(sb.toString(),organFile.getName());
			}
						
			// Iterate over the lines...
			String line;
			{
				// Only definitions that matched a column are checked on each data line.
				Set<Map.Entry<HeaderDef, Pair<Integer, String>>> hdgAndIndexSet = columnIndexAndHeadingByHeaderDef.entrySet();
				// Counting starts at 1 for the header, so the first data line is reported as
				// Line#2.
				int lineNumber =1;
				while (null != (line =br.readLine())) {
					++lineNumber;
					String[] fields = FileUtility.splitCommaSeparatedLine(line);
					
					// make sure the required columns are not blank
					Set<HeaderDef> missingHeadersInLine = null;
					for (Map.Entry<HeaderDef, Pair<Integer, String>> entry : hdgAndIndexSet) {
						Pair<Integer, String> hdgAndIndex = entry.getValue();
						
						String datum = "";
						// A row shorter than the recorded index counts as blank for that column.
						if (hdgAndIndex.first < fields.length) {
							datum = fields[hdgAndIndex.first];
						}
						if (datum.isEmpty()) {
							HeaderDef hd = entry.getKey();
							// Blank values are tolerated in optional columns.
							if (hd.required) {
								if (missingHeadersInLine == null) {
									missingHeadersInLine = new HashSet<>();
								}
								missingHeadersInLine.add(hd);
							}
						}
						
					}
					
					// The first failing line aborts construction, and later lines are not checked.
					if (missingHeadersInLine != null) {
						String location = "Line#" + lineNumber;

						StringBuilder sb = new StringBuilder();
						sb.append("Missing header values for:");
						for (HeaderDef hd : missingHeadersInLine) {
							sb.append(' ').append(hd.csvTrialFileJoin.csvHeading);
						}
						String msg = sb.toString();
						logProvider.e(TAG, location + ": " + msg); //$NON-NLS-1$
						throw new MissingFieldException(msg, location);
					}
				}
			}
			
		} catch (IOException e) {
			// A read failure is logged and wrapped in MissingFieldException, so callers see a
			// single exception type.
			logProvider.e(TAG, e.getMessage());
			throw new MissingFieldException(e);
		}
		finally {
			// The reader is closed on every path, including after a thrown MissingFieldException.
			// Close failures are ignored.
			if (br != null) {
				try {
					br.close();
				} catch (IOException ignore) {
				}
			}
		}
	}

	/**
	 * Each constant copies the csvFileHeading of its OrganismFileColumn. A null heading throws
	 * while the enum is initialised, so this class cannot load until every such heading is set.
	 */
	private enum CsvTrialFileJoin {
		PLOT_ROW(OrganismFileColumn.PLOT_ROW),
		PLOT_COLUMN(OrganismFileColumn.PLOT_COLUMN),
		NOTE(OrganismFileColumn.ORGANISM_NOTE),
		;
		public final String csvHeading;
		public final OrganismFileColumn organismFileColumn;
		
		CsvTrialFileJoin(OrganismFileColumn tfc) {
			if (tfc.csvFileHeading==null) {
				throw new IllegalArgumentException("OrganismFile." + tfc.name() + " has no csvFileHeading");
			}
			csvHeading = tfc.csvFileHeading;
			organismFileColumn = tfc;
		}
		
		/**
		 * Matches only canonical headings, case-insensitively, and ignores alternates. It returns
		 * null when nothing matches, and s must not be null.
		 */
		public static CsvTrialFileJoin lookup(String s) {
			for (CsvTrialFileJoin join : values()) {
				if (s.equalsIgnoreCase(join.csvHeading)) {
					return join;
				}
			}
			return null;
		}
	}
	
	/**
	 * Returns the alternates of the first definition matched by canonical or alternate heading, so
	 * "range" gives ["col", "range"]. The definition's own array is returned, and no match gives
	 * an empty array.
	 */
	public static String[] getSynonyms(String fileColumnName) {
		for (HeaderDef def : HEADER_DEFINITIONS) {
			if (def.matches(fileColumnName)) {
				return def.alternates;
			}
		}
		return new String[0];
	}
}
