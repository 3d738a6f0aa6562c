/*
 * Writes entities of one class as CSV rows through a CsvWriter, with one header line and one data
 * line per item. Header and data lines both go through buildLine, which asks a ColumnDataProvider
 * for each column's text. The header provider returns export names, and the per-item provider
 * reads values through CsvHeadings. setCsvWriter must be called before any emit method. close then
 * flushes the writer and closes it only when autoClosePrintWriter is set.
 */
package com.evlarix.kdsmart.db.csvio;

import com.evlarix.kdsmart.db.entities.KDSmartDbEntity;
import com.evlarix.kdsmart.db.entities.Sample;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.kdsmart.db.util.CsvWriter;
import com.evlarix.util.LogProvider;

import java.io.Closeable;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CsvDumper<T extends KDSmartDbEntity> implements Closeable {

	public interface ColumnDataProvider {
		String getColumnValue(CsvColumn column);
		
		String getColumnValue(IdDownloadedCsvColumn column);
	}
	
	/**
	 * Header lines use each column's exportAs name in place of item data.
	 */
	private static ColumnDataProvider HEADER_PROVIDER = new ColumnDataProvider() {
		@Override
		public String getColumnValue(CsvColumn column) {
			return column.exportAs();
		}
		@Override
		public String getColumnValue(IdDownloadedCsvColumn column) {
			return column.exportAs();
		}
	};
	
	private final CsvHeadings<T> csvHeadings;
	private final Map<Integer,Trait> traitById;
	/**
	 * isAssignableFrom makes subclasses of Sample or TraitInstance count too.
	 */
	private final boolean classIsSample;
	private final boolean classIsTraitInstance;
	
	
	private CsvWriter csvWriter;
	private final boolean autoClosePrintWriter;
	
	private boolean shouldEmitDownloadedId;
	/**
	 * Index among csvHeadings' own columns, not counting the leading downloaded-id column. It
	 * stays null unless a trait map was given for a Sample or TraitInstance class.
	 */
	private Integer traitIdColumnIndex;
	
	public CsvDumper(Class<T> claz, LogProvider logProvider) {
		this(claz, null, false, logProvider);
	}
	
	public CsvDumper(Class<T> claz, 
		Map<Integer,Trait> traitById, 
		LogProvider logProvider) 
	{
		this(claz, traitById, false, logProvider);
	}
		
	public CsvDumper(Class<T> fromClass, 
			     boolean autoClosePrintWriter,
			     LogProvider logProvider) 
	{
		this(fromClass, null, autoClosePrintWriter, logProvider);
	}
	
	public CsvDumper(Class<T> fromClass, 
			Map<Integer,Trait> traitById, 
			boolean autoClosePrintWriter, 
			LogProvider logProvider) 
	{
		this.csvHeadings = new CsvHeadings<T>(fromClass, traitById, logProvider);
		this.traitById = traitById;
		this.autoClosePrintWriter = autoClosePrintWriter;
		classIsSample = Sample.class.isAssignableFrom(fromClass);
		classIsTraitInstance = TraitInstance.class.isAssignableFrom(fromClass);
		
		if (classIsSample && traitById!=null) {
			traitIdColumnIndex = csvHeadings.getTraitIdColumnIndex();
		}
		if (classIsTraitInstance && traitById!=null) {
			traitIdColumnIndex = csvHeadings.getTraitIdColumnIndex();
		}
	}
	
	public CsvHeadings<T> getCsvHeadings() {
		return csvHeadings;
	}
	
	public void setShouldEmitDownloadedId(boolean shouldEmit) {
		this.shouldEmitDownloadedId = shouldEmit;
	}
	
	public void setMeasureDateTimeFormat(DateFormat df) {
		csvHeadings.setMeasureDateTimeFormat(df);
	}
	
	/**
	 * The writer can be set only once. A second call throws even if it passes the same writer.
	 */
	public void setCsvWriter(CsvWriter pw) {
		if (this.csvWriter!=null) {
			throw new IllegalStateException("PrintWriter already set");
		}
		this.csvWriter = pw;
	}
	
	/**
	 * The writer is always flushed, but it is closed only when autoClosePrintWriter was requested,
	 * so otherwise the caller still owns it.
	 */
	public void close() throws IOException {
		if (csvWriter!=null) {
			csvWriter.flush();
			if (autoClosePrintWriter) {
				csvWriter.close();
			}
		}
	}
	
	public void emitHeaderLine() {
		String[] line = buildLine(HEADER_PROVIDER);
		// The same condition as in buildLine decides whether a downloaded-id column leads the
		// line. For example, trait index 2 then becomes array slot 3.
		int offset = shouldEmitDownloadedId && csvHeadings.idDownloadedCsvColumn != null ? 1 : 0;
		if (classIsSample && this.traitById!=null && this.traitIdColumnIndex!=null) {
			line[offset + this.traitIdColumnIndex.intValue()] = "TraitName";			
		}
		else if (classIsTraitInstance && this.traitById!=null && this.traitIdColumnIndex!=null) {
			line[offset + this.traitIdColumnIndex.intValue()] = "TraitName";						
		}
		csvWriter.writeNext(line);
	}

	public void emitDataLine(final T item) {
		// A fresh provider captures this item, and a null downloaded id is written as an empty
		// string.
		ColumnDataProvider dlProvider = new ColumnDataProvider()  {
			@Override
			public String getColumnValue(CsvColumn column) {
				return csvHeadings.getValueFromItem(column, item);
			}
			@Override
			public String getColumnValue(IdDownloadedCsvColumn column) {
				Integer i = item.getIdDownloaded();
				return i==null ? "" : i.toString();
			}
		};
		emitDataLine(dlProvider);
	}
	
	/**
	 * Callers may supply their own values here, but columns keep the order and count set by
	 * buildLine.
	 */
	public void emitDataLine(ColumnDataProvider dataLineProvider) {
		String[] line = buildLine(dataLineProvider);
		csvWriter.writeNext(line);
	}
	
	private String[] buildLine(ColumnDataProvider dataProvider) {
		List<String> strings = new ArrayList<String>();
		
		// When present, the downloaded-id value is always the first field of the line.
		if (shouldEmitDownloadedId && csvHeadings.idDownloadedCsvColumn != null) {
			String str = dataProvider.getColumnValue(csvHeadings.idDownloadedCsvColumn);
			strings.add(str);
		}
			
		// The iteration order of csvHeadings fixes the column order, so header and data lines stay
		// aligned.
		for (CsvColumn c : csvHeadings) {
			String str = dataProvider.getColumnValue(c);
			strings.add(str);
		}
		return strings.toArray(new String[strings.size()]);
	}
}
