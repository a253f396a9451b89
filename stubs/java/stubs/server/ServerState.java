/*
 * Stand-in for the app's server, which is not available: the in-memory data of one AppServer
 * (users, each device's block list, blocked-call logs, spam reports and the global list) and the
 * answer to each request name, computed from what the devices have sent.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class ServerState {

	/**
	 * Util.getServerTimeStamp: UTC text that compares in time order.
	 */
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

	/**
	 * A request the server cannot serve; status and text go into the reply's messages.
	 */
	static class RequestException extends Exception {
		private static final long serialVersionUID = 1L;
		final String status;

		RequestException(String status, String text) {
			super(text);
			this.status = status;
		}
	}

	/** Per uuid: checkIn's campaign and the fields of updateUserInfo. */
	private final Map<String, JsonObject> users = new HashMap<>();
	/** Per uuid: its own block list, keyed by the last ten digits. */
	private final Map<String, Map<String, JsonObject>> pbl = new HashMap<>();
	private final Map<String, JsonArray> logs = new HashMap<>();
	private final Map<String, JsonArray> reports = new HashMap<>();
	/** The global list: one entry per number (last ten digits), fed by spam reports and spam pbl entries. */
	private final Map<String, JsonObject> gbl = new LinkedHashMap<>();
	private int nextShowId = 1;

	/**
	 * The reply body for an authorised request. It is a copy, so it can be written out after the
	 * lock is released.
	 */
	synchronized JsonObject serve(String name, String uuid, JsonObject payload) throws RequestException {
		JsonObject body = new JsonObject();
		switch (name) {
			case "healthCheckup":
				break;
			case "checkIn":
				JsonObject user = users.computeIfAbsent(uuid, k -> new JsonObject());
				copyFields(payload, user, "phone", "name", "email");
				if (payload.has("campaign") && payload.get("campaign").isJsonObject())
					user.add("campaign", payload.get("campaign").deepCopy());
				user.addProperty("checked_in", now());
				JsonObject blockList = new JsonObject();
				blockList.add("pbl", numberList(newestFirst(pbl.getOrDefault(uuid, Map.of()).values(), "")));
				blockList.add("gbl", numberList(newestFirst(gbl.values(), "")));
				body.add("blockList", blockList);
				break;
			case "pblAction":
				pblAction(uuid, array(payload, "numbers"));
				break;
			case "addBlockCallLogs":
				store(logs, uuid, array(payload, "logs"));
				break;
			case "reportSpam":
				JsonArray numbers = array(payload, "numbers");
				store(reports, uuid, numbers);
				for (JsonElement report : numbers) {
					String comment = text(report.getAsJsonObject(), "comments");
					// The app sends String.valueOf(null) for a report without comments.
					feedGlobal(text(report.getAsJsonObject(), "phone"), "", "null".equals(comment) ? "" : comment, "");
				}
				body.addProperty("p", percentage(uuid));
				break;
			case "getLawSuitSummary":
				body.addProperty("p", percentage(uuid));
				break;
			case "getGbl":
				// A missing cursor (the app drops a null one) asks for the whole list.
				body.add("numbers", newestFirst(gbl.values(), text(payload, "last_updated")));
				break;
			case "lookupNumber":
				body.add("lookupnumber", lookup(required(payload, "phone")));
				break;
			case "updateUserInfo":
				String phone = required(payload, "phone"), email = required(payload, "email"), userName = required(payload, "name");
				JsonObject info = users.computeIfAbsent(uuid, k -> new JsonObject());
				info.addProperty("phone", phone);
				info.addProperty("email", email);
				info.addProperty("name", userName);
				info.addProperty("updated", now());
				break;
			default:
				throw new RequestException("404", "Unknown request " + name);
		}
		return body.deepCopy();
	}

	/**
	 * Every entry is checked before any is applied, so a bad request changes nothing.
	 */
	private void pblAction(String uuid, JsonArray numbers) throws RequestException {
		for (JsonElement element : numbers) {
			String action = text(entry(element), "R");
			if (!action.equals("addpbl") && !action.equals("delpbl"))
				throw new RequestException("400", "Unknown number action " + action);
			if (key(text(element.getAsJsonObject(), "phone")).isEmpty())
				throw new RequestException("400", "Missing field phone");
		}
		Map<String, JsonObject> list = pbl.computeIfAbsent(uuid, k -> new LinkedHashMap<>());
		for (JsonElement element : numbers) {
			JsonObject number = element.getAsJsonObject();
			String phone = text(number, "phone");
			if (text(number, "R").equals("delpbl")) {
				list.remove(key(phone));
				continue;
			}
			String sent = text(number, "last_updated");
			String type = text(number, "type").isEmpty() ? "0" : text(number, "type");
			String af = text(number, "af").isEmpty() ? "0" : text(number, "af");
			list.put(key(phone), number(phone, text(number, "name"), af, type, text(number, "comment"), "0", sent.isEmpty() ? now() : sent));
			if (type.equals("2"))
				feedGlobal(phone, text(number, "name"), text(number, "comment"), af);
		}
	}

	/**
	 * Adds the number to the global list, or refreshes its entry; either way it gets the current
	 * time, so getGbl hands it out again. Empty values leave the entry's own.
	 */
	private void feedGlobal(String phone, String name, String comment, String af) {
		String key = key(phone);
		if (key.isEmpty())
			return;
		JsonObject entry = gbl.get(key);
		if (entry == null) {
			JsonElement known = lookup(phone);
			entry = number(phone, known.isJsonObject() ? text(known.getAsJsonObject(), "name") : "", "0", "2", "", String.valueOf(nextShowId++), "");
			gbl.put(key, entry);
		}
		if (!name.isEmpty())
			entry.addProperty("name", name);
		if (!comment.isEmpty())
			entry.addProperty("comment", comment);
		if (!af.isEmpty())
			entry.addProperty("af", af);
		entry.addProperty("last_updated", now());
	}

	/**
	 * The newest named entry for the number in any device's list or the global list, or JSON null.
	 */
	private JsonElement lookup(String phone) {
		String key = key(phone);
		List<JsonObject> all = new ArrayList<>(gbl.values());
		for (Map<String, JsonObject> list : pbl.values())
			all.addAll(list.values());
		JsonObject best = null;
		for (JsonObject entry : all) {
			if (!key.isEmpty() && key.equals(key(text(entry, "phone"))) && !text(entry, "name").isEmpty()
					&& (best == null || text(entry, "last_updated").compareTo(text(best, "last_updated")) > 0))
				best = entry;
		}
		if (best == null)
			return JsonNull.INSTANCE;
		JsonObject found = new JsonObject();
		found.addProperty("phone", phone);
		found.addProperty("name", text(best, "name"));
		found.addProperty("timestamp", text(best, "last_updated"));
		return found;
	}

	/**
	 * Percentage formula: min(100, 10 * (spam reports + blocked-call logs stored for the uuid)).
	 */
	private String percentage(String uuid) {
		int count = reports.getOrDefault(uuid, new JsonArray()).size() + logs.getOrDefault(uuid, new JsonArray()).size();
		return String.valueOf(Math.min(100, 10 * count));
	}

	private void store(Map<String, JsonArray> map, String uuid, JsonArray entries) throws RequestException {
		for (JsonElement element : entries) {
			if (key(text(entry(element), "phone")).isEmpty())
				throw new RequestException("400", "Missing field phone");
		}
		JsonArray stored = map.computeIfAbsent(uuid, k -> new JsonArray());
		for (JsonElement element : entries) {
			JsonObject copy = element.getAsJsonObject().deepCopy();
			copy.addProperty("received", now());
			stored.add(copy);
		}
	}

	/**
	 * The entries with last_updated after the cursor, newest first.
	 */
	private static JsonArray newestFirst(Collection<JsonObject> entries, String after) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonObject entry : entries) {
			if (text(entry, "last_updated").compareTo(after) > 0)
				list.add(entry);
		}
		list.sort((a, b) -> text(b, "last_updated").compareTo(text(a, "last_updated")));
		JsonArray array = new JsonArray();
		list.forEach(array::add);
		return array;
	}

	private static JsonObject numberList(JsonArray numbers) {
		JsonObject list = new JsonObject();
		list.add("numberList", numbers);
		return list;
	}

	private static JsonObject number(String phone, String name, String af, String type, String comment, String showid, String lastUpdated) {
		JsonObject number = new JsonObject();
		number.addProperty("phone", phone);
		number.addProperty("name", name);
		number.addProperty("af", af);
		number.addProperty("type", type);
		number.addProperty("comment", comment);
		number.addProperty("showid", showid);
		number.addProperty("last_updated", lastUpdated);
		return number;
	}

	private static void copyFields(JsonObject from, JsonObject to, String... keys) {
		for (String key : keys) {
			if (!text(from, key).isEmpty())
				to.addProperty(key, text(from, key));
		}
	}

	/**
	 * A field as text: "" when absent or null, a JSON value's own text otherwise.
	 */
	static String text(JsonObject object, String key) {
		JsonElement element = object.get(key);
		if (element == null || element.isJsonNull())
			return "";
		return element.isJsonPrimitive() ? element.getAsString() : element.toString();
	}

	private static String required(JsonObject object, String key) throws RequestException {
		if (!object.has(key) || object.get(key).isJsonNull())
			throw new RequestException("400", "Missing field " + key);
		return text(object, key);
	}

	private static JsonArray array(JsonObject object, String key) throws RequestException {
		if (!object.has(key) || !object.get(key).isJsonArray())
			throw new RequestException("400", "Missing field " + key);
		return object.getAsJsonArray(key);
	}

	private static JsonObject entry(JsonElement element) throws RequestException {
		if (!element.isJsonObject())
			throw new RequestException("400", "An entry is not an object");
		return element.getAsJsonObject();
	}

	/**
	 * Util.filterNumber: the digits, only the last ten when there are more.
	 */
	private static String key(String phone) {
		String digits = phone.replaceAll("[^0-9]", "");
		return digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
	}

	private static String now() {
		return TIME.format(Instant.now());
	}
}
