package com.evlarix.kdsmart.db.util;

import com.evlarix.kdsmart.db.entities.Trait;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the results of reading a traits file: the new traits to add and the existing traits
 * whose values are to be updated. After the database writes, the added traits carry their ids.
 */
public class TraitImportTransactions {

	public final List<Trait> traitsToBeAdded = new ArrayList<Trait>();
	public final List<Trait> traitsToBeUpdated = new ArrayList<Trait>();

	public TraitImportTransactions() {
	}

}
