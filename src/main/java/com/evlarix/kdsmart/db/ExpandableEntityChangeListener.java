/*
 * Receives change events from a KDSmartDatabase about child entities of type T and the groups of
 * type B that hold them. Events come at three scales: one child, a batch of children within a
 * group, and a trial's whole list.
 */
package com.evlarix.kdsmart.db;

import java.util.EventListener;
import java.util.List;
import java.util.Set;

public interface ExpandableEntityChangeListener<T,B> extends EventListener {
    Class<T> getEntityClass();
    
    void childEntityAdded(KDSmartDatabase myDatabase, T entity);
    void childEntityChanged(KDSmartDatabase myDatabase, T entity);
    void childEntityRemoved(KDSmartDatabase myDatabase, T entity);
    
	void childEntitiesRemoved(KDSmartDatabase myDatabase, Set<Integer> newNumbers);

    void groupEntityAdded(KDSmartDatabase myDatabase, B group);
    void groupEntityRemoved(KDSmartDatabase myDatabase, B group);
    
    void entitiesAddedInGroup(KDSmartDatabase myDatabase, B group, List<T> plots);
    void entitiesRemovedFromGroup(KDSmartDatabase myDatabase, B group, List<T> plots);

    void entitiesFromGroupChanged(KDSmartDatabase myDatabase, B group, List<T> plots);
    
    void listChanged(KDSmartDatabase database, int trialId);

}
