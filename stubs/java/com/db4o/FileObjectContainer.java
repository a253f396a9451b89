/*
 * Part of the db4o stand-in, a small substitute for the outside db4o library, which no registry
 * here serves: the container that Db4oEmbedded.openFile returns.
 */
package com.db4o;

import com.db4o.ext.ExtObjectContainer;
import com.db4o.query.Query;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the objects in memory, in storing order. The file is a JSON array with one entry per
 * object: its class name and its fields, as they were when it was stored (or read). close()
 * writes the file through a temporary file renamed over it.
 */
class FileObjectContainer implements ExtObjectContainer {

	private static final Gson GSON = new GsonBuilder().serializeNulls()
			.serializeSpecialFloatingPointValues().create();

	private final File file;
	private final List<Object> objects = new ArrayList<Object>();
	private final Map<Object, JsonObject> entries = new IdentityHashMap<Object, JsonObject>();
	private boolean closed = false;

	FileObjectContainer(String path) throws IOException {
		file = new File(path);
		if (!file.exists()) {
			return;
		}
		Reader in = new InputStreamReader(new FileInputStream(file), "UTF-8");
		try {
			for (JsonElement element : JsonParser.parseReader(in).getAsJsonArray()) {
				JsonObject entry = element.getAsJsonObject();
				Class<?> type = Class.forName(entry.get("class").getAsString());
				Object obj = GSON.fromJson(entry.get("data"), type);
				objects.add(obj);
				entries.put(obj, entry);
			}
		} catch (Exception e) {
			throw new IOException("unreadable database file " + file, e);
		} finally {
			in.close();
		}
	}

	public void store(Object obj) {
		checkOpen();
		JsonObject entry = new JsonObject();
		entry.addProperty("class", obj.getClass().getName());
		entry.add("data", GSON.toJsonTree(obj));
		if (entries.put(obj, entry) == null) {
			objects.add(obj);
		}
	}

	public void delete(Object obj) {
		checkOpen();
		if (entries.remove(obj) != null) {
			for (int i = 0; i < objects.size(); i++) {
				if (objects.get(i) == obj) {
					objects.remove(i);
					break;
				}
			}
		}
	}

	public Query query() {
		checkOpen();
		return new Query(objects);
	}

	public boolean close() {
		if (closed) {
			return false;
		}
		closed = true;
		JsonArray all = new JsonArray();
		for (Object obj : objects) {
			all.add(entries.get(obj));
		}
		File tmp = new File(file.getPath() + ".tmp");
		try {
			FileOutputStream stream = new FileOutputStream(tmp);
			Writer out = new OutputStreamWriter(stream, "UTF-8");
			try {
				GSON.toJson(all, out);
				out.flush();
				stream.getFD().sync();
			} finally {
				out.close();
			}
			if (!tmp.renameTo(file) && !(file.delete() && tmp.renameTo(file))) {
				throw new IOException("cannot replace " + file);
			}
		} catch (IOException e) {
			throw new RuntimeException("cannot write " + file, e);
		}
		return true;
	}

	public ExtObjectContainer ext() {
		return this;
	}

	public boolean isClosed() {
		return closed;
	}

	private void checkOpen() {
		if (closed) {
			throw new IllegalStateException("container is closed: " + file);
		}
	}
}
