package com.evlarix.kdsmart.kdxs;

import com.evlarix.kdsmart.db.csvio.KDSmartUriDocFileProvider;
import com.evlarix.kdsmart.db.entities.Plot;
import com.evlarix.kdsmart.db.entities.PlotAttributeValue;
import com.evlarix.kdsmart.db.entities.SampleImpl;
import com.evlarix.kdsmart.db.entities.Specimen;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.kdsmart.db.entities.Trait;
import com.evlarix.kdsmart.db.entities.TraitInstance;
import com.evlarix.kdsmart.db.entities.Trial;
import com.evlarix.kdsmart.kdxs.wpsupp.CombinedPlotStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A work package: the content read from a package zip, or posted as JSON, together with the
 * outcome of importing it. The non-transient fields are the JSON form; the transient ones are
 * filled while reading and importing.
 */
public class WorkPackage {

	public TrialInfo trialInfo;
	public List<Tag> tags;
	public List<Trait> traits;
	public List<TraitInstance> traitInstances;
	public List<Plot> plots;
	public List<PlotAttributeValue> plotAttributeValues;
	public List<Specimen> specimens;
	public List<SampleImpl> samples;

	public Map<String,List<Trait>> traitBundleMap;
	public Map<String,List<Tag>> tagBundleMap;
	/** Bundle name to the name of the package's trial. */
	public Map<String,String> trialBundleMap;

	/** Versions from the package's version entries; 0 when not given. */
	public int databaseVersion;
	public int exportVersion;
	public int kdsmartVersion;

	public final transient List<String> errors = new ArrayList<>();
	public final transient List<String> warnings = new ArrayList<>();

	/** Set only once the trial and its samples are written; null means the trial import failed. */
	public transient Trial databaseTrial;
	/** The id of a trial created by this import, so a failed import can remove it. */
	public transient Integer newTrialId;
	public transient CombinedPlotStore combinedPlotStore;

	public final transient List<ZipEntry> attachmentEntries = new ArrayList<>();
	public final transient Map<String, Map<Integer, List<File>>> specimenNumberAttachmentsByPlotIdent = new HashMap<>();

	/** Open while the package is imported: attachments are read from it. */
	public transient ZipFile zipFile;
	public transient KDSmartUriDocFileProvider provider;

	public WorkPackage() {
	}

	public WorkPackage(ZipFile zipFile) {
		this.zipFile = zipFile;
	}

	public WorkPackage(KDSmartUriDocFileProvider provider) {
		this.provider = provider;
	}

	/**
	 * True when there is nothing to import: no trial info, traits, tags, trait bundles or tag
	 * bundles. A trial bundle map needs the trial info anyway.
	 */
	public boolean isEmpty() {
		return trialInfo == null && traits == null && tags == null
				&& traitBundleMap == null && tagBundleMap == null;
	}
}
