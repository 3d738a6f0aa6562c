package com.evlarix.kdsmart.db.entities;

/**
 * Supplied by the host for showing trait values. The library only holds it and passes it on to
 * the export; nothing in the library asks it for anything yet.
 */
public interface TraitValueTypeResourceProvider {
}
