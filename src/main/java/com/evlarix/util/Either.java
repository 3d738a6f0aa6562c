package com.evlarix.util;

/**
 * Holds either a failure (left) or a result (right): DartLibraryMain.EEither, public and with
 * factories that give an Either. isRight means only "no left", so right(null) still counts as
 * right.
 */
public class Either<L,R> extends DartLibraryMain.EEither<L,R> {

	public static <L,R> Either<L,R> left(L l) {
		return new Either<L,R>(l, null);
	}

	public static <L,R> Either<L,R> right(R r) {
		return new Either<L,R>(null, r);
	}

	protected Either(L l, R r) {
		super(l, r);
	}
}
