/*
 * An EntityGrouper built from a display name, a default group name and a Transformer that
 * classifies each entity.
 */
package com.evlarix.util;

import org.apache.commons.collections15.Transformer;

/**
 * Options to use as EntityGrouper.
 *
 * @param <T> Entity to be grouped.
 */
public class DefaultEntityGrouper<T> implements EntityGrouper<T> {

	private final String grouperName;
	private final Transformer<T,String> classifier;
	private final String defaultGroup;
	
	public DefaultEntityGrouper(String grouperName, String defaultGroup, Transformer<T,String> classifier) {
		this.grouperName = grouperName;
		this.defaultGroup = defaultGroup;
		this.classifier = classifier;
	}
	
	@Override
	public String toString() {
		// String conversion shows the grouper name, for example when the grouper is listed as a
		// choice.
		return grouperName;
	}
	
	@Override
	public String getEntityGrouperName() {
		return grouperName;
	}
	
	@Override
	public String getDefaultGroupName() {
		return defaultGroup;
	}
	
	@Override
	public String getGroupNameFor(T t) {
		// Returns whatever the classifier yields, including null; the default group name is not
		// substituted here.
		return classifier.transform(t);
	}
	
}
