package com.taldemex;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
