/*
 * Stand-in for db4o's SODA Query: a small substitute for the outside db4o library, which no
 * registry here serves. Only the members the app calls, plus the constructor the container uses.
 */
package com.db4o.query;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A query node. The root, made by ObjectContainer.query(), holds the candidates, the constraints
 * (all must hold) and the sort orders; descend() gives a node for a field (private or inherited).
 */
public class Query {

	private static final Object MISSING = new Object();

	private final Query root;
	private final Query parent;
	private final String field;
	private boolean descending;
	// Used on the root only.
	private final Collection<?> extent;
	private final List<Constraint> constraints = new ArrayList<Constraint>();
	private final List<Query> orders = new ArrayList<Query>();

	/** A root query over the given objects, read again by each execute(). */
	public Query(Collection<?> extent) {
		this(null, null, extent);
	}

	private Query(Query parent, String field, Collection<?> extent) {
		this.root = parent == null ? this : parent.root;
		this.parent = parent;
		this.field = field;
		this.extent = extent;
	}

	/**
	 * On the root, a Class keeps its instances. On a field node, keeps the objects whose field
	 * equals the value; integral numbers compare by value, so an int field matches a long.
	 */
	public Constraint constrain(Object value) {
		Constraint constraint = new Constraint(root, this, value);
		root.constraints.add(constraint);
		return constraint;
	}

	public Query descend(String fieldName) {
		return new Query(this, fieldName, null);
	}

	/** Sorts by this node's field; the first order given is the primary one. */
	public Query orderAscending() {
		descending = false;
		root.orders.add(this);
		return this;
	}

	public Query orderDescending() {
		descending = true;
		root.orders.add(this);
		return this;
	}

	/** A new list of the held instances that pass, sorted as asked, else in storing order. */
	@SuppressWarnings("unchecked")
	public <T> List<T> execute() {
		List<T> result = new ArrayList<T>();
		outer: for (Object candidate : root.extent) {
			for (Constraint constraint : root.constraints) {
				if (!constraint.accepts(candidate)) {
					continue outer;
				}
			}
			result.add((T) candidate);
		}
		Collections.sort(result, new Comparator<T>() {
			public int compare(T a, T b) {
				for (Query node : root.orders) {
					int c = compareValues(node.valueOf(a), node.valueOf(b));
					if (c != 0) {
						return node.descending ? -c : c;
					}
				}
				return 0;
			}
		});
		return result;
	}

	void replace(Constraint first, Constraint second, Constraint joined) {
		constraints.remove(first);
		constraints.remove(second);
		constraints.add(joined);
	}

	boolean matches(Object candidate, Object value) {
		Object actual = valueOf(candidate);
		if (actual == MISSING) {
			return false;
		}
		if (value instanceof Class) {
			return ((Class<?>) value).isInstance(actual);
		}
		if (actual == null || value == null) {
			return actual == value;
		}
		if (actual instanceof Number && value instanceof Number) {
			return compareValues(actual, value) == 0;
		}
		return actual.equals(value);
	}

	/** The candidate itself on the root; MISSING when a field on the path does not exist. */
	private Object valueOf(Object candidate) {
		if (parent == null) {
			return candidate;
		}
		Object owner = parent.valueOf(candidate);
		if (owner == null || owner == MISSING) {
			return MISSING;
		}
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(field);
				f.setAccessible(true);
				return f.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		return MISSING;
	}

	private static boolean isIntegral(Object o) {
		return o instanceof Long || o instanceof Integer || o instanceof Short || o instanceof Byte;
	}

	/** Missing values and nulls sort first; values that are not comparable sort as equal. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compareValues(Object a, Object b) {
		a = a == MISSING ? null : a;
		b = b == MISSING ? null : b;
		if (a == null || b == null) {
			return a == b ? 0 : (a == null ? -1 : 1);
		}
		if (isIntegral(a) && isIntegral(b)) {
			long x = ((Number) a).longValue(), y = ((Number) b).longValue();
			return x < y ? -1 : (x == y ? 0 : 1);
		}
		if (a instanceof Number && b instanceof Number) {
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		}
		if (a instanceof Comparable && a.getClass() == b.getClass()) {
			return ((Comparable) a).compareTo(b);
		}
		return 0;
	}
}
