package com.evlarix.kdsmart.db.util;

import com.evlarix.kdsmart.db.KDSmartPreferencesProvider;
import com.evlarix.kdsmart.db.csvio.ImportAsInfo;
import com.evlarix.kdsmart.db.csvio.ImportError;
import com.evlarix.kdsmart.db.csvio.ParsedHeadingInfo;
import com.evlarix.kdsmart.db.entities.Tag;
import com.evlarix.util.LogProvider;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Collects the tags ("comments") of a tags file, keyed by line number. Nothing is written to the
 * database: the caller checks the labels against the existing tags and adds them.
 */
public class CommentImportItemConsumer implements ParsedHeadingInfo.ItemConsumer<Tag> {

	private final Map<Integer, Tag> possibleNewCommentByLineNumber = new TreeMap<Integer, Tag>();
	private final Set<String> lowcaseLabels = new HashSet<String>();

	public CommentImportItemConsumer() {
	}

	public Map<Integer, Tag> getPossibleNewCommentByLineNumber() {
		return possibleNewCommentByLineNumber;
	}

	@Override
	public void setAllFieldsByName(Map<Class<?>, Map<String, Field>> allFieldsByName) {
		// Nothing to do: the label and description are already set on the Tag
	}

	/**
	 * A blank label, or a label already in the file (ignoring case), is an error.
	 */
	@Override
	public ImportError consumeItem(LogProvider logProvider,
			int lineNumber,
			Tag tag,
			ImportAsInfo importAsInfo,
			int sampleGroupId,
			Map<Integer, String> valueByColumnIndex,
			KDSmartPreferencesProvider provider)
	{
		String label = tag.getLabel();
		if (label.isEmpty()) {
			return new ImportError(lineNumber, "Missing Tag Label");
		}
		if (! lowcaseLabels.add(label.toLowerCase())) {
			return new ImportError(lineNumber, "Duplicate Tag Label", label);
		}
		possibleNewCommentByLineNumber.put(lineNumber, tag);
		return null;
	}
}
