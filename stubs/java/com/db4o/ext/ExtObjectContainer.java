/*
 * Stand-in for db4o's ExtObjectContainer: a small substitute for the outside db4o library, which
 * no registry here serves. Only the member the app calls.
 */
package com.db4o.ext;

import com.db4o.ObjectContainer;

public interface ExtObjectContainer extends ObjectContainer {

	boolean isClosed();
}
