/*
 * Works out how each column of a CSV file is imported, then turns each data line into a new
 * target-class object that is handed to an ItemConsumer. The constructor matches each trimmed
 * heading against the registered ImportAs values, the ignore patterns and the "#n"/"#*" specimen
 * suffixes, and keeps one ImportAsHeading per column it handles. readRemainingLines then processes
 * the stored first data line and each line the LineProvider returns. For each line it builds a
 * column-to-value map, sets the fields that belong to the target class by reflection, and moves
 * the specimen-count and implClass values into an ImportAsInfo. Reading closes the provider when
 * it ends, so an instance can be read only once.
 */
package com.evlarix.kdsmart.db.csvio;

import au.com.bytecode.opencsv.CSVReader;

import com.evlarix.kdsmart.db.KDSmartPreferencesProvider;
import com.evlarix.kdsmart.db.csvio.ImportAsHeading.ImportAs;
import com.evlarix.kdsmart.db.util.ProgressReporter;
import com.evlarix.util.LogProvider;

import java.io.Closeable;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Processes the set of headings, determining how the data in each column is to be imported.
 * 
 * A heading ending in "#n" or "#*" is treated as a trait value for a specimen
 * unless an ImportAs is already registered for the heading name before the "#".
 */
public class ParsedHeadingInfo<T> implements Closeable {

    private static final String TAG = ParsedHeadingInfo.class.getSimpleName();
    
    /**
     * Boolean.getBoolean is true only when the system property "ParsedHeadingInfo.DEBUG" is set to
     * "true" (ignoring case).
     */
    public static boolean DEBUG = Boolean.getBoolean("ParsedHeadingInfo.DEBUG");
    
    /**
     * The source of data lines after the first one; readNext returns null at end of input.
     */
    public interface LineProvider extends Closeable {
        String[] readNext() throws IOException;
    }
    
    /**
     * Wraps csvReader in a LineProvider, so readNext and close go straight to the reader, and
     * passes every other argument unchanged to the constructor.
     */
    public static <T> ParsedHeadingInfo<T> create(
        Class<T> targetClass,
        Set<Class<?>> secondaryClasses,
        int totalCsvLineCount,
        final List<Pattern> traitHeadingPatternsToIgnore,
        Map<String,ImportAs> importAsByLowcaseHeading, 
        Map<Class<?>,Map<String,Field>>  allFieldsByName,
        int headingLineNumber, 
        String[] headingLineValues, 
        String[] firstDataLineValues, 
        final CSVReader csvReader, 
        ImportAs defaultImportAs, 
        final ImportAsResourceIdProvider resPro,
        LogProvider logProvider
    ) throws CsvImportException, MissingHeadersException {
        
        LineProvider lineProvider = new LineProvider() {
            @Override
            public String[] readNext() throws IOException {
                return csvReader.readNext();
            }

            @Override
            public void close() throws IOException {
                csvReader.close();
            }
        };
        
        return new ParsedHeadingInfo<T>(
            targetClass, secondaryClasses,
            totalCsvLineCount, traitHeadingPatternsToIgnore, 
            importAsByLowcaseHeading, allFieldsByName, 
            headingLineNumber, headingLineValues, firstDataLineValues, 
            lineProvider, 
            defaultImportAs, 
            resPro, 
            logProvider);
    }
    
    private final int totalCsvLineCount;
    private final int headingLineNumber;
    /**
     * The index of the last non-blank heading, or 0 if there is none; each line's value map is
     * padded with "" up to this index.
     */
    private final int maxHeadingIndexPresent;   // >= 0
    private final String[] originalHeadings;
    /**
     * Already read by the caller; readRemainingLines processes it first and numbers it
     * headingLineNumber + 1.
     */
    private final String[] firstDataLineValues;
    private final Constructor<T> constructor;
    private final Map<Class<?>,Map<String,Field>> allFieldsByName;
    /**
     * The field map for the target class only; buildFromImportAsHeadings looks fields up here by
     * ImportAs.fieldName.
     */
    private final Map<String,Field> targetFieldsByName;
    
    /**
     * Replaced by setImportAsHeadings; any change must come before readRemainingLines to affect
     * the import.
     */
    private final List<ImportAsHeading> importAsHeadings = new ArrayList<ImportAsHeading>();
    /**
     * Becomes null after close(); readRemainingLines checks this to refuse a second run.
     */
    private LineProvider lineProvider;

    /**
     * A LinkedHashMap, so the secondary classes keep their iteration order for the implClass check
     * below.
     */
    private final Map<Class<?>,Constructor<?>> secondaryClassConstructors = new LinkedHashMap<Class<?>, Constructor<?>>();
    
    /**
     * Volatile, so cancelRequested can be called from another thread; it is checked once per line
     * read from the provider, not for the first data line.
     */
    private volatile boolean cancelWasRequested;
    private int lineNumber;
    
    
    public ParsedHeadingInfo(
        Class<T> targetClass,
        Set<Class<?>> secondaryClasses,
        int totalCsvLineCount,
        final List<Pattern> traitHeadingPatternsToIgnore,
        Map<String,ImportAsHeading.ImportAs> importAsByLowcaseHeading, 
        Map<Class<?>,Map<String,Field>>  allFieldsByName,
        int headingLineNumber, 
        String[] headingLineValues, 
        String[] firstDataLineValues, 
        LineProvider lineProvider, 
        ImportAs defaultImportAs, 
        ImportAsResourceIdProvider resPro,
        LogProvider logProvider
    ) throws CsvImportException, MissingHeadersException {
        
        this.totalCsvLineCount = totalCsvLineCount;
        this.headingLineNumber = headingLineNumber;
        this.lineNumber = headingLineNumber;
        
        this.originalHeadings = headingLineValues;
        this.firstDataLineValues = firstDataLineValues;
        
        this.lineProvider = lineProvider;
        
        this.allFieldsByName = allFieldsByName;
        this.targetFieldsByName = allFieldsByName.get(targetClass);
        
        // Set up the target row record constructor
        try {
            // The target class must have a public no-argument constructor; without one the import
            // fails at once with a RuntimeException.
            constructor = targetClass.getConstructor();
        } catch (NoSuchMethodException e) {
            logProvider.wtf(TAG, "no targetClass constructor", e);
            throw new RuntimeException(e);
        }
        
        // Set up the secondary class constructors
        for (Class<?> sClass : secondaryClasses) {
            try {
                secondaryClassConstructors.put(sClass, sClass.getConstructor());
            } catch (NoSuchMethodException e) {
                logProvider.wtf(TAG, "no secondaryClass constructor (" + sClass.getName() + ")", e);
                throw new RuntimeException(e);
            }
        }
        
        // Trimmed copies are used for matching and for the ImportAsHeading text; originalHeadings
        // keeps the raw values for report().
        String[] workingHeadings = new String[originalHeadings.length];
        for (int hidx = 0; hidx < originalHeadings.length; ++hidx) {
            workingHeadings[hidx] = originalHeadings[hidx].trim();
        }

        // The number must start with 1-9, so "#0" or "#01" are not specimen suffixes and fall
        // through to the plain lookup.
        Pattern specimenNumberSuffix = Pattern.compile("^(.*)#([1-9][0-9]*)$");
        Pattern specimenAllSuffix = Pattern.compile("^(.*)#(\\*)$");
        
        int maxPresent = 0;
        for (int hidx = 0; hidx < workingHeadings.length; ++hidx) {
            String hdg = workingHeadings[hidx];
            if (hdg == null || hdg.isEmpty()) {
                continue;
            }
            
            // Ignore case. For the ImportAs's in importAsByLowcaseHeading we do equivalence check
            // Determine the ImportAs associated with this heading
            String lo_hdg = hdg.replaceAll(" *", "").toLowerCase();

            // With ignore patterns present, every non-blank heading gets an ImportAsHeading,
            // falling back to defaultImportAs. Without them, only headings found directly in
            // importAsByLowcaseHeading are kept, and no suffix handling is done.
            if (! traitHeadingPatternsToIgnore.isEmpty()) {
                boolean ignore = false;
                for (Pattern pattern : traitHeadingPatternsToIgnore) {
                    // The patterns are tested against the trimmed heading with its case and spaces
                    // kept, not against lo_hdg.
                    if (pattern.matcher(hdg).matches()) {
                        ignore = true;
                        break;
                    }
                }
                ImportAs importAs = null;
                if (ignore) {
                    importAs = ImportAs.DONT_IMPORT;
                }
                else {
                    // Example: "height#3" matches with group(1) "height". If "height" is
                    // registered, its ImportAs wins; otherwise the column becomes
                    // TRAIT_FOR_SPECIMEN.
                    Matcher m = specimenNumberSuffix.matcher(lo_hdg);
                    Matcher mAll = specimenAllSuffix.matcher(lo_hdg);
                    if (m.matches()) {
                        String name = m.group(1);
                        importAs = importAsByLowcaseHeading.get(name);
                        if (importAs == null) {
                            importAs = ImportAs.TRAIT_FOR_SPECIMEN;
                        }
                    }
                    else if (mAll.matches()) {
                        String name = mAll.group(1);
                        importAs = importAsByLowcaseHeading.get(name);
                        if (importAs == null) {
                            importAs = ImportAs.TRAIT_FOR_SPECIMEN;
                        }
                    }
                    else {
                        importAs = importAsByLowcaseHeading.get(lo_hdg);
                    }
                }

                ImportAsHeading importAsHeading = ImportAsHeading.createFor(
                    (importAs!=null ? importAs : defaultImportAs), 
                                            hidx, hdg, resPro, logProvider);
                importAsHeadings.add(importAsHeading);
            }
            else {
                ImportAs importAs = importAsByLowcaseHeading.get(lo_hdg);
                if (importAs != null ) {
                    ImportAsHeading importAsHeading = ImportAsHeading.createFor(importAs, hidx, hdg, resPro, logProvider);
                    importAsHeadings.add(importAsHeading);
                }
            }

            // Updated for every non-blank heading, including headings that got no ImportAsHeading.
            maxPresent = Math.max(maxPresent, hidx);
        }

        maxHeadingIndexPresent = maxPresent;
                
        // A Set, so each unmatched ImportAs is logged once even if several columns chose it.
        Set<ImportAs> warned = new HashSet<ImportAs>();
        if (! secondaryClassConstructors.isEmpty()) {
            for (ImportAsHeading iasHdg : importAsHeadings) {
                ImportAs chosen = iasHdg.importAsChosen;
                if (chosen.implClass != null) {
                    boolean found = false;
                    for (Class<?> clz : secondaryClassConstructors.keySet()) {
                        // A secondary class counts as a match if it is the target class or is a
                        // supertype or subtype of the chosen implClass.
                        if (clz == targetClass ||
                                clz.isAssignableFrom(chosen.implClass) || 
                                     chosen.implClass.isAssignableFrom(clz)) { 
                            found = true;
                            break;
                        }
                    }
                    if (! found) {
                        warned.add(chosen);
                    }
                }
            }
        }
        // This only logs a warning; the heading stays in importAsHeadings and the import goes on.
        if (! warned.isEmpty()) {
            logProvider.w(TAG, "ParsedHeadingInfo.ctor: ==== SecondaryClasses:");
            
            for (Class<?> c : secondaryClasses) {
                logProvider.w(TAG, "\t" + c.getName());
            }
            
            logProvider.w(TAG, "No SecondaryClasses for:");
            for (ImportAs ias : warned) {
                logProvider.w(TAG, "\t" + ias + " : implClass==" + ias.implClass);
            }
        }
    }
    
    /**
     * Sets a flag only; the read loop returns a cancelled ImportError at the next line it reads.
     */
    public void cancelRequested() {
        this.cancelWasRequested = true;
    }

    public int getHeadingLineNumber() {
        return headingLineNumber;
    }
    
    public String[] getFirstDataLineValues() {
        return firstDataLineValues;
    }
    
    
    public int getTotalCsvLineCount() {
        return totalCsvLineCount;
    }

    public Class<?> getTargetClass() {
        // The declaring class of the stored constructor, which is the targetClass given to the
        // constructor.
        return constructor.getDeclaringClass();
    }
    
    private void report(PrintStream ps) {
        ps.println("----- Fields by name");
        for (String name : targetFieldsByName.keySet()) {
            Field f = targetFieldsByName.get(name);
            ps.println(String.format("%20s\t%s.%s", name, constructor.getDeclaringClass().getSimpleName(), f.getName()));
        }
        ps.println("----- Original Headings");
        for (int h = 0; h < originalHeadings.length; ++h) {
            ps.println(h + ": " + originalHeadings[h]);
        }
        ps.println("----- ImportAsHeadings");
        for (ImportAsHeading iah : importAsHeadings) {
            ps.println(iah);
        }
    }
    
    /**
     * If onlyForChosen is non-empty, return only the ImportAsHeadings whose
     * importAsChosen is one of the specified values; otherwise return all of them.
     */
    public List<ImportAsHeading> getImportAsHeadings(ImportAs... onlyForChosen) {
        // Always a new list, so changes to the result do not alter the stored headings.
        List<ImportAsHeading> result = new ArrayList<ImportAsHeading>();
        
        // A null or empty varargs array returns every heading.
        if (onlyForChosen != null && onlyForChosen.length > 0) {
            Set<ImportAs> set = new HashSet<ImportAs>();
            Collections.addAll(set, onlyForChosen);
            for (ImportAsHeading h : importAsHeadings) {
                if (set.contains(h.importAsChosen)) {
                    result.add(h);
                }
            }
        }
        else {
            result.addAll(importAsHeadings);
        }
        
        return result;
    }
    
    public void setImportAsHeadings(List<ImportAsHeading> importAsHeadings) {
        // Copies the given entries into the existing final list, so later changes to the argument
        // do not affect this object.
        this.importAsHeadings.clear();
        this.importAsHeadings.addAll(importAsHeadings);
    }
    
    
    private T newItemInstance() throws CsvImportException {
        try {
            // Failures from reflection are wrapped in CsvImportException, which
            // processLineOfValues reports as a "Database Problem" on the current line.
            return constructor.newInstance();
        } catch (InvocationTargetException e) {
            throw new CsvImportException(e);
        } catch (InstantiationException e) {
            throw new CsvImportException(e);
        } catch (IllegalAccessException e) {
            throw new CsvImportException(e);
        }
    }
    
    
    // Read all of the data lines, constructing a T and then calling itemConsumer.consumeItem()
    // with the T
    //
    public ImportError readRemainingLines(
            ItemConsumer<T> itemConsumer,
            ProgressReporter progressReporter, LogProvider provider,
            int sampleGroupId, KDSmartPreferencesProvider preferencesProvider) {
        ImportError warning = null;
        
        if (lineProvider == null) {
            // Reading always ends with close(), so a second call lands here.
            throw new IllegalStateException("Already closed");
        }
        
        itemConsumer.setAllFieldsByName(allFieldsByName);
        
        // Reset so that line numbers count from the heading line on each call; blank lines that
        // are skipped still increase the count.
        lineNumber = this.headingLineNumber;
        
        try {
            
            if (progressReporter != null) {
                progressReporter.setProgressMaximum(totalCsvLineCount);
            }
            
            ++lineNumber;
            ImportError error = processLineOfValues(
                true, firstDataLineValues, itemConsumer, provider, sampleGroupId,
                        progressReporter, preferencesProvider);
            // For the first line, a non-error ImportError is kept as a warning and returned at the
            // end if nothing else fails. For later lines, any non-null result stops the import.
            if (error != null && error.isError()) {
                return error;
            }
            
            if (error != null) {
                warning = error;
            }
            
            // Unlike lines from the provider, the first data line is not trimmed or checked for
            // being blank here.
            String[] values;
            while (null != (values = lineProvider.readNext())) {
                ++lineNumber;
                
                if (cancelWasRequested) {
                    return ImportError.createCancelled(lineNumber);
                }
                
                boolean allValuesBlank = true;
                // Trims each value in the array itself, so later steps see trimmed text; null
                // entries are left as null and count as blank.
                for (int index = values.length; --index >= 0; ) {
                    String v = values[index];
                    if (v != null) {
                        v = v.trim();
                        values[index] = v;
                        if (! v.isEmpty()) {
                            allValuesBlank = false;
                        }
                    }
                }
                if (allValuesBlank) {
                    continue;
                }
                
                error = processLineOfValues(
                    false, values, itemConsumer, provider, sampleGroupId,
                        progressReporter, preferencesProvider);
                if (error != null) {
                    return error;
                }
            }
            
            return warning;
        } catch (IOException e) {
            return new ImportError(lineNumber, "failed to read CSV line", e);
        }
        finally {
            // Runs on success, error, cancel and IOException alike, closing the provider and
            // making this instance unreadable.
            close();
        }
    }
    
    
    private ImportError processLineOfValues(
            boolean firstItem,
            String[] values, 
            ItemConsumer<T> itemConsumer, 
            LogProvider logProvider,
            int sampleGroupId, 
            ProgressReporter progressReporter, KDSmartPreferencesProvider preferencesProvider) {
        // Map the values[] array into another map,
        // ensuring that there is an entry for *all* the columns in
        // maxHeadingIndexPresent
        // This simplifies some later processing that actually *requires* non-null values
        Map<Integer,String> valueByColumnIndex = new HashMap<Integer, String>();
        // Example: with maxHeadingIndexPresent 4 and a line of 3 values, columns 3 and 4 map to
        // "". Extra values beyond index 4 are still added, and a null entry replaces the "" with
        // null.
        for (int i = 0; i <= maxHeadingIndexPresent; ++i) {
            valueByColumnIndex.put(i, "");
        }
        for (int i = values.length; --i >= 0; ) {
            valueByColumnIndex.put(i, values[i]);
        }
        
        T item;
        try {
            item = newItemInstance();
        } catch (CsvImportException e) {
            return new ImportError(lineNumber, "Database Problem", e);
        }
        
        // Example: the fields are set first, so a conversion failure returns before the value map
        // is changed or the consumer is called.
        ImportError error = buildFromImportAsHeadings(
            firstItem, lineNumber, valueByColumnIndex, item);
        if (error != null) {
            return error;
        }
        
        // OK now we have the "primary" information in the item.
        // Values for the specimen count and for every ImportAs with an implClass
        // are removed from the map and handed over in the ImportAsInfo.
        ImportAsInfo importAsInfo = new ImportAsInfo();
        for (ImportAsHeading iasHdg : importAsHeadings) {
            ImportAs chosen = iasHdg.importAsChosen;
            if (ImportAs.SPECIMEN_COUNT == chosen) {
                importAsInfo.specimenCountImportAsHeading = iasHdg;
                // remove takes the value out of the map, so the consumer finds it only in
                // importAsInfo and not in valueByColumnIndex.
                String value = valueByColumnIndex.remove(iasHdg.headingColumnIndex);
                importAsInfo.valueByIasHeading.put(iasHdg, value);
            }
            // This covers the headings just applied to the item as well, since they too have an
            // implClass; their values also leave the map.
            if (chosen.implClass != null) {
                String value = valueByColumnIndex.remove(iasHdg.headingColumnIndex);
                importAsInfo.addImportAsHeading(iasHdg, value);
            }
        }
        
        // The consumer receives what is left of the map, meaning the columns that had no
        // specimen-count or implClass ImportAs.
        error = itemConsumer.consumeItem(
                logProvider, lineNumber, item, importAsInfo, sampleGroupId, 
                valueByColumnIndex, preferencesProvider);
        if (error != null) {
            return error;
        }
        
        if (progressReporter != null) {
            // The progress count uses the line number, which lines up with
            // setProgressMaximum(totalCsvLineCount) when line numbers count from the top of the
            // file.
            progressReporter.setProgressCount(lineNumber);
        }
        
        return null;
    }

    private ImportError buildFromImportAsHeadings(boolean firstItem, int lineNumber, 
            Map<Integer,String> valueByColumnIndex, 
            T item) {
        ImportError error = null;
        
        for (ImportAsHeading iasHdg : importAsHeadings) {
            ImportAs chosen = iasHdg.importAsChosen;
            
            // Only headings whose implClass is the item's class or one of its supertypes, and that
            // name a field, are set on the item here; the rest are left for the consumer.
            if (chosen.implClass == null || ! chosen.implClass.isAssignableFrom(item.getClass())) {
                // Process remaining ImportAsHeadings in next pass.
                continue;
            }
            
            if (chosen.fieldName == null) {
                // Process remaining ImportAsHeadings in next pass.
                continue;
            }
            
            
            String value = valueByColumnIndex.get(iasHdg.headingColumnIndex);
            
            // This skip happens only for null entries from the line array; padded columns hold "".
            if (value == null) {
                continue;
            }

            value = value.trim();
            
            Field field = targetFieldsByName.get(chosen.fieldName);
            try {
                // checkAndConvertValue turns the trimmed text into the field's type, and field.set
                // stores it. A failure from either step is reported as "Invalid Value" for this
                // heading.
                Object valueToStore = ImportAsHeading.checkAndConvertValue(iasHdg, item.getClass(), field, value);
                field.set(item, valueToStore);
            }
            catch (Exception e) {
                error = new ImportError(lineNumber, iasHdg, "Invalid Value", value, e);
                // Stops at the first bad column, so at most one error is reported per line.
                break; // for (ImportAsHeading iasHdg : importAsHeadings)
            }
            
        }
        
        return error;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            this.close();
        } finally {
            super.finalize();
        }
    }
    
    @Override
    public void close() {
        // Can be called more than once: an IOException on close is ignored, and lineProvider is
        // cleared either way.
        if (lineProvider != null) {
            try {
                lineProvider.close();
            } catch (IOException ignore) {
            }
        }
        lineProvider = null;
        
    }
    
    public int getLineNumber() {
        // The number of the last line read, or headingLineNumber before reading starts.
        return this.lineNumber;
    }

    /**
     * Receives one built item per data line; a non-null ImportError it returns stops the import at
     * that line.
     */
    public interface ItemConsumer<T> {
        ImportError consumeItem(
                LogProvider errorLogReporter,
                int lineNumber, 
                final T item, 
                ImportAsInfo importAsInfo,
                int sampleGroupId, 
                Map<Integer,String> valueByColumnIndex,
                KDSmartPreferencesProvider preferencesProvider);
        
        /**
         * Called once at the start of readRemainingLines, before any consumeItem call.
         */
        void setAllFieldsByName(Map<Class<?>,Map<String,Field>>  allFieldsByName);
    }

}
