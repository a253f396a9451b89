/*
 * Stand-in for db4o's SODA Constraint: a small substitute for the outside db4o library, which no
 * registry here serves. Only or(), which the app calls.
 */
package com.db4o.query;

/**
 * Either one test on a query node (a class, or a field value) or two constraints joined by or().
 */
public class Constraint {

	private final Query root;
	private final Query node;
	private final Object value;
	private Constraint left, right;

	Constraint(Query root, Query node, Object value) {
		this.root = root;
		this.node = node;
		this.value = value;
	}

	/** The joined constraint takes the place of both among the query's ANDed constraints. */
	public Constraint or(Constraint with) {
		Constraint joined = new Constraint(root, null, null);
		joined.left = this;
		joined.right = with;
		root.replace(this, with, joined);
		return joined;
	}

	boolean accepts(Object candidate) {
		if (left != null) {
			return left.accepts(candidate) || right.accepts(candidate);
		}
		return node.matches(candidate, value);
	}
}
