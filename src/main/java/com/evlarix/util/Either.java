package com.evlarix.util;

/**
 * Holds either a failure (left) or a result (right). isRight means only "no left", so
 * right(null) still counts as right.
 */
public class Either<L,R> {

	private final L left;
	private final R right;

	public static <L,R> Either<L,R> left(L l) {
		return new Either<L,R>(l, null);
	}

	public static <L,R> Either<L,R> right(R r) {
		return new Either<L,R>(null, r);
	}

	protected Either(L l, R r) {
		this.left = l;
		this.right = r;
	}

	@Override
	public String toString() {
		return left != null ? "Left:" + left : "Right:" + right;
	}

	public L left() {
		return left;
	}

	public boolean isLeft() {
		return left != null;
	}

	public R right() {
		return right;
	}

	public boolean isRight() {
		return left == null;
	}
}
