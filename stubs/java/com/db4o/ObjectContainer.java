/*
 * Stand-in for db4o's ObjectContainer: a small substitute for the outside db4o library, which no
 * registry here serves. Only the members the app calls.
 */
package com.db4o;

import com.db4o.ext.ExtObjectContainer;
import com.db4o.query.Query;

public interface ObjectContainer {

	/** Adds the object, or updates it when this container already holds that same instance. */
	void store(Object obj);

	void delete(Object obj);

	Query query();

	/** Writes everything to the file. Returns false if already closed. */
	boolean close();

	ExtObjectContainer ext();
}
