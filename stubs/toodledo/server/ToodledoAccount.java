// Small working replacement of the Toodledo API server for local runs and tests, keeping data in memory; the authorize page is a plain stand-in.
// One account: its settings with the lastedit_* / lastdelete_* stamps, its lists (folders, contexts,
// goals, locations), tasks and notes, and the deletion records. Tests may call the public methods.
package toodledo.server;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ToodledoAccount {
	static final String[] LISTS = {"folders", "contexts", "goals", "locations"};
	static final List<String> TASK_TEXT = Arrays.asList("title", "tag", "repeat", "note");
	static final List<String> TASK_NUMBERS = Arrays.asList("folder", "context", "goal", "location",
			"startdate", "duedate", "duedatemod", "starttime", "duetime", "remind", "repeatfrom", "status",
			"star", "priority", "length", "timer", "timeron", "parent", "children", "order", "completed");
	static final List<String> NOTE_TEXT = Arrays.asList("title", "text");
	static final List<String> NOTE_NUMBERS = Arrays.asList("folder", "private");
	private static final String[] SETTINGS = {"alias", "pro", "dateformat", "timezone", "hidemonths",
			"hotlistpriority", "hotlistduedate", "hotliststar", "hotliststatus", "showtabnums"};

	private final JSONObject mInfo = new JSONObject();
	private final Map<String, JSONArray> mLists = new HashMap<String, JSONArray>();
	private final Map<Long, JSONObject> mTasks = new LinkedHashMap<Long, JSONObject>();
	private final Map<Long, JSONObject> mNotes = new LinkedHashMap<Long, JSONObject>();
	private final List<JSONObject> mDeletedTasks = new ArrayList<JSONObject>();
	private final List<JSONObject> mDeletedNotes = new ArrayList<JSONObject>();
	private long mNextId = 1;

	/** Builds the account from one entry of the data file's "accounts" array. */
	ToodledoAccount(JSONObject data) throws JSONException {
		long now = now();
		mInfo.put("userid", data.optString("userid", "td" + Long.toHexString(data.optString("email").hashCode())));
		mInfo.put("email", data.getString("email"));
		mInfo.put("alias", data.optString("email").replaceAll("@.*", ""));
		Object[] defaults = {null, 0, 0, 0, 2, 3, 2, 1, 0, 1};
		for (int i = 1; i < SETTINGS.length; i++) {
			mInfo.put(SETTINGS[i], defaults[i]);
		}
		for (String key : SETTINGS) {
			if (data.has(key)) {
				mInfo.put(key, data.get(key));
			}
		}
		for (String key : new String[] {"folder", "context", "goal", "location", "task", "note", "list", "outline"}) {
			mInfo.put("lastedit_" + key, now);
		}
		mInfo.put("lastdelete_task", now);
		mInfo.put("lastdelete_note", now);
		for (String list : LISTS) {
			mLists.put(list, new JSONArray());
			JSONArray items = data.optJSONArray(list);
			for (int i = 0; items != null && i < items.length(); i++) {
				putListItem(list, items.getJSONObject(i));
			}
		}
		JSONArray tasks = data.optJSONArray("tasks");
		for (int i = 0; tasks != null && i < tasks.length(); i++) {
			store(mTasks, tasks.getJSONObject(i), TASK_TEXT, TASK_NUMBERS, true);
		}
		JSONArray notes = data.optJSONArray("notes");
		for (int i = 0; notes != null && i < notes.length(); i++) {
			store(mNotes, notes.getJSONObject(i), NOTE_TEXT, NOTE_NUMBERS, true);
		}
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	public synchronized String getEmail() {
		return mInfo.optString("email");
	}

	public synchronized String getUserId() {
		return mInfo.optString("userid");
	}

	/** Unpaid (pro 0) unless set here or in the data file. */
	public synchronized void setPro(boolean pro) {
		put(mInfo, "pro", pro ? 1 : 0);
	}

	/** The account/get answer: settings and stamps (unix seconds). */
	public synchronized JSONObject getInfo() {
		return copy(mInfo);
	}

	/** list is folders, contexts, goals or locations. */
	public synchronized JSONArray getList(String list) {
		try {
			return new JSONArray(mLists.get(list).toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Adds the item, or replaces the one with the same id, filling the fields the sync reads. */
	public synchronized void putListItem(String list, JSONObject item) {
		try {
			JSONObject stored = copy(item);
			if (!stored.has("id")) {
				stored.put("id", mNextId++);
			}
			mNextId = Math.max(mNextId, stored.getLong("id") + 1);
			stored.put("name", stored.optString("name"));
			String[] fields = list.equals("folders") ? new String[] {"private", "archived", "ord"}
					: list.equals("goals") ? new String[] {"level", "archived", "contributes", "note"}
					: list.equals("locations") ? new String[] {"description", "lat", "lon"} : new String[0];
			for (String field : fields) {
				if (!stored.has(field)) {
					stored.put(field, field.equals("note") || field.equals("description") ? "" : 0);
				}
			}
			removeListItem(list, stored.getLong("id"));
			mLists.get(list).put(stored);
			touch("lastedit_" + list.substring(0, list.length() - 1));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public synchronized void removeListItem(String list, long id) {
		JSONArray items = mLists.get(list);
		for (int i = 0; i < items.length(); i++) {
			if (items.optJSONObject(i).optLong("id") == id) {
				items.remove(i);
				touch("lastedit_" + list.substring(0, list.length() - 1));
				return;
			}
		}
	}

	public synchronized List<JSONObject> getTasks() {
		return copies(mTasks);
	}

	public synchronized JSONObject getTask(long id) {
		return mTasks.containsKey(id) ? copy(mTasks.get(id)) : null;
	}

	/** Adds a task as the app would (new id, modified now), returning it with all fields. */
	public synchronized JSONObject addTask(JSONObject fields) {
		JSONObject stored = store(mTasks, fields, TASK_TEXT, TASK_NUMBERS, false);
		touch("lastedit_task");
		return copy(stored);
	}

	/** Changes the given fields of the task named by "id"; null if there is none. */
	public synchronized JSONObject editTask(JSONObject fields) {
		JSONObject task = mTasks.get(fields.optLong("id"));
		if (task == null) {
			return null;
		}
		copyFields(fields, task, TASK_TEXT, TASK_NUMBERS);
		if (fields.optInt("reschedule") == 1 && task.optLong("completed") > 0
				&& task.optString("repeat").length() > 0) {
			reschedule(task);
		}
		put(task, "modified", now());
		touch("lastedit_task");
		return copy(task);
	}

	public synchronized boolean deleteTask(long id) {
		return delete(mTasks, mDeletedTasks, id, "lastdelete_task");
	}

	public synchronized List<JSONObject> getNotes() {
		return copies(mNotes);
	}

	public synchronized JSONObject getNote(long id) {
		return mNotes.containsKey(id) ? copy(mNotes.get(id)) : null;
	}

	public synchronized JSONObject addNote(JSONObject fields) {
		JSONObject stored = store(mNotes, fields, NOTE_TEXT, NOTE_NUMBERS, false);
		touch("lastedit_note");
		return copy(stored);
	}

	public synchronized JSONObject editNote(JSONObject fields) {
		JSONObject note = mNotes.get(fields.optLong("id"));
		if (note == null) {
			return null;
		}
		copyFields(fields, note, NOTE_TEXT, NOTE_NUMBERS);
		put(note, "modified", now());
		touch("lastedit_note");
		return copy(note);
	}

	public synchronized boolean deleteNote(long id) {
		return delete(mNotes, mDeletedNotes, id, "lastdelete_note");
	}

	/** Deletion records {"id","stamp"} with a stamp after the given seconds. */
	synchronized List<JSONObject> deletedAfter(boolean tasks, long after) {
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (JSONObject deleted : tasks ? mDeletedTasks : mDeletedNotes) {
			if (deleted.optLong("stamp") > after) {
				result.add(copy(deleted));
			}
		}
		return result;
	}

	/** Stores a new item with every field set; a loaded item keeps its id, added and modified. */
	private JSONObject store(Map<Long, JSONObject> items, JSONObject fields, List<String> text,
			List<String> numbers, boolean loaded) {
		JSONObject item = new JSONObject();
		long id = loaded && fields.has("id") ? fields.optLong("id") : mNextId;
		mNextId = Math.max(mNextId, id + 1);
		put(item, "id", id);
		for (String field : text) {
			put(item, field, "");
		}
		for (String field : numbers) {
			put(item, field, 0L);
		}
		copyFields(fields, item, text, numbers);
		put(item, "added", loaded && fields.has("added") ? fields.optLong("added") : now());
		put(item, "modified", loaded && fields.has("modified") ? fields.optLong("modified") : now());
		items.put(id, item);
		return item;
	}

	/** Copies the known fields, text as strings and the others as numbers ("" or junk gives 0). */
	private static void copyFields(JSONObject from, JSONObject to, List<String> text, List<String> numbers) {
		for (String field : text) {
			if (from.has(field)) {
				put(to, field, from.isNull(field) ? "" : from.optString(field));
			}
		}
		for (String field : numbers) {
			if (from.has(field)) {
				Object value = from.opt(field);
				long number = 0;
				if (value instanceof Number) {
					number = ((Number) value).longValue();
				} else {
					try {
						number = Long.parseLong(String.valueOf(value).trim());
					} catch (NumberFormatException e) {
						// stays 0
					}
				}
				put(to, field, number);
			}
		}
	}

	/**
	 * A completed repeating task stays open with its due (and start) date moved on by the rule:
	 * FREQ/INTERVAL of an RRULE, or words such as Daily, Weekly, Biweekly, Monthly, Quarterly,
	 * Semiannually, Yearly. The move starts from the due date, or from completion (FROMCOMP or
	 * repeatfrom 1, or no due date).
	 */
	private static void reschedule(JSONObject task) {
		String rule = task.optString("repeat").toUpperCase();
		long due = task.optLong("duedate");
		long from = rule.contains("FROMCOMP") || task.optLong("repeatfrom") == 1 || due == 0
				? task.optLong("completed") : due;
		LocalDate date = Instant.ofEpochSecond(from > 100000000000L ? from / 1000 : from)
				.atZone(ZoneOffset.UTC).toLocalDate();
		int interval = 1;
		String freq = rule;
		for (String part : rule.split(";")) {
			if (part.startsWith("INTERVAL=")) {
				interval = Integer.parseInt(part.substring(9).trim());
			} else if (part.startsWith("FREQ=")) {
				freq = part.substring(5);
			}
		}
		if (freq.contains("BIWEEK")) {
			date = date.plusWeeks(2 * interval);
		} else if (freq.contains("WEEK")) {
			date = date.plusWeeks(interval);
		} else if (freq.contains("BIMONTH")) {
			date = date.plusMonths(2 * interval);
		} else if (freq.contains("QUARTER")) {
			date = date.plusMonths(3 * interval);
		} else if (freq.contains("SEMIANNUAL")) {
			date = date.plusMonths(6 * interval);
		} else if (freq.contains("MONTH")) {
			date = date.plusMonths(interval);
		} else if (freq.contains("YEAR") || freq.contains("ANNUAL")) {
			date = date.plusYears(interval);
		} else {
			date = date.plusDays(interval);
		}
		long newDue = date.atTime(12, 0).toEpochSecond(ZoneOffset.UTC);
		if (task.optLong("startdate") > 0 && due > 0) {
			put(task, "startdate", task.optLong("startdate") + newDue - due);
		}
		put(task, "duedate", newDue);
		put(task, "completed", 0L);
	}

	private boolean delete(Map<Long, JSONObject> items, List<JSONObject> deleted, long id, String stamp) {
		if (items.remove(id) == null) {
			return false;
		}
		JSONObject record = new JSONObject();
		put(record, "id", id);
		put(record, "stamp", now());
		deleted.add(record);
		touch(stamp);
		return true;
	}

	private void touch(String stamp) {
		put(mInfo, stamp, Math.max(mInfo.optLong(stamp), now()));
	}

	private static List<JSONObject> copies(Map<Long, JSONObject> items) {
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (JSONObject item : items.values()) {
			result.add(copy(item));
		}
		return result;
	}

	static JSONObject copy(JSONObject object) {
		try {
			return new JSONObject(object.toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	static void put(JSONObject object, String key, Object value) {
		try {
			object.put(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
