/*
 * Stand-in for db4o's Db4oEmbedded: a small substitute for the outside db4o library, which no
 * registry here serves. Only what the app's DB4oHelper classes call.
 */
package com.db4o;

import com.db4o.config.EmbeddedConfiguration;

import java.io.IOException;

public class Db4oEmbedded {

	private Db4oEmbedded() {
	}

	public static EmbeddedConfiguration newConfiguration() {
		return new EmbeddedConfiguration();
	}

	/**
	 * Loads what the file holds; a missing file gives an empty container. The configuration is
	 * ignored. Failures are thrown unchecked, as db4o does.
	 */
	public static ObjectContainer openFile(EmbeddedConfiguration config, String databaseFileName) {
		try {
			return new FileObjectContainer(databaseFileName);
		} catch (IOException e) {
			throw new RuntimeException("cannot open " + databaseFileName, e);
		}
	}
}
