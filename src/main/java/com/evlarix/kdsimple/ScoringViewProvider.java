package com.evlarix.kdsimple;

/**
 * Maps each scoring view option to the view id used for it.
 */
public interface ScoringViewProvider {

    /**
     * For the given <code>ScoringViewOption</code> return the corresponding
     * <code>R.id</code>.
     * @param svo the view option
     */
    public int getResId(ScoringViewOption svo);

}
