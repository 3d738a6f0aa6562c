package com.evlarix.kdsmart.db;

import java.util.concurrent.Callable;

/**
 * The body of one database batch, run by KDSmartDatabase.doBatch (or a
 * BundleFunctions.BatchRunner) inside a single transaction.
 * <p>
 * If call throws, the batch is rolled back and doBatch returns the exception as left. Otherwise
 * checkSuccess decides whether the result is committed; a false answer rolls the batch back, but
 * doBatch still returns the result as right so that the caller can read it.
 *
 * @param <T> the result of the batch
 */
public interface BatchHandler<T> extends Callable<T> {

	@Override
	T call() throws Exception;

	/**
	 * @param result what call returned
	 * @return true if the batch may be committed
	 */
	boolean checkSuccess(T result);
}
