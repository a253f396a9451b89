/*
 * Stand-in for db4o's configuration types: a small substitute for the outside db4o library, which
 * no registry here serves. Settings are accepted and have no effect: queries scan every object,
 * and a stored object is always saved whole, with everything it refers to.
 */
package com.db4o.config;

public class EmbeddedConfiguration {

	private final CommonConfiguration common = new CommonConfiguration();

	public CommonConfiguration common() {
		return common;
	}

	public static class CommonConfiguration {

		public ObjectClass objectClass(Object clazz) {
			return new ObjectClass();
		}
	}

	public static class ObjectClass {

		public ObjectField objectField(String fieldName) {
			return new ObjectField();
		}

		public void cascadeOnUpdate(boolean flag) {
		}

		public void cascadeOnActivate(boolean flag) {
		}

		public void cascadeOnDelete(boolean flag) {
		}
	}

	public static class ObjectField {

		public void indexed(boolean flag) {
		}
	}
}
