/*
 * Persists CallLog objects in the db4o file opened by the inherited db(), behind one synchronized
 * instance. Deletion happens in two phases. A log that is not yet synced is only flagged deleted
 * and kept. markSyncAndDelete later marks logs as synced and purges those that are both deleted
 * and synced. Each public operation calls close() after its queries, so the next call reopens the
 * container through db().
 */
package net.solmenex.mobile.db.callog;

import android.content.Context;

import com.db4o.query.Query;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.solmenex.mobile.model.CallLog;

public class CallLogProvider extends DB4oHelper {

	public static final String TAG = "CallLogProvider";

	/**
	 * Created lazily by getInstance. The Context passed on the first call is kept for the life of
	 * the process, and Contexts passed on later calls are ignored.
	 */
	private static CallLogProvider provider = null;

	private CallLogProvider(Context ctx) {
		super(ctx);
	}

	public static synchronized CallLogProvider getInstance(Context ctx) {
		if (provider == null) {
			provider = new CallLogProvider(ctx);
		}
		return provider;
	}

	public synchronized void store(CallLog model) {

		// Removes every stored log with the same id before storing, so storing a log twice leaves
		// one copy.
		Query query = db().query();
		query.constrain(CallLog.class);
		query.descend("id").constrain(model.getId());
		List<?> results = query.execute();
		Iterator<?> iterator = results.iterator();
		while (iterator.hasNext()) {
			CallLog saveBean = (CallLog) iterator.next();
			db().delete(saveBean);
		}
		db().store(model);
		close();
	}

	public synchronized void delete(long id) {

		Query query = db().query();
		query.constrain(CallLog.class);
		query.descend("id").constrain(id);
		List<?> results = query.execute();
		Iterator<?> iterator = results.iterator();
		while (iterator.hasNext()) {
			CallLog saveBean = (CallLog) iterator.next();

			// Unsynced logs stay in the file with the deleted flag set. load() hides them,
			// loadAllUnSyncLogs still returns them, and markSyncAndDelete removes them once they
			// are synced.
			if (saveBean.isSynced()) {
				db().delete(saveBean);
			} else {
				saveBean.setDeleted(true);
				db().store(saveBean);
			}

		}

		close();
	}

	public synchronized void deleteAll() {
		Query query = db().query();
		query.constrain(CallLog.class);
		List<?> results = query.execute();
		Iterator<?> iterator = results.iterator();
		while (iterator.hasNext()) {
			CallLog saveBean = (CallLog) iterator.next();

			if (saveBean.isSynced()) {
				db().delete(saveBean);
			} else {
				saveBean.setDeleted(true);
				db().store(saveBean);
			}

		}
		close();
	}

	public synchronized ArrayList<CallLog> load(long time) {
		Query query = db().query();
		query.constrain(CallLog.class);
		// Results come newest first, so the loop can stop at the first log older than time. With
		// timestamps 300, 200 and 100 and a time of 200, it returns 300 and 200.
		query.descend("timestamp").orderDescending();
		List results = query.execute();
		Iterator iterator = results.iterator();
		ArrayList<CallLog> calllogList = new ArrayList<CallLog>();
		while (iterator.hasNext()) {
			CallLog model = (CallLog) iterator.next();
			if (model.getTimestamp() < time) {
				break;
			}

			calllogList.add(model);

		}

		close();
		return calllogList;

	}

	/**
	 * skipDeleted true leaves out logs flagged deleted. unsyncedOnly true keeps only unsynced logs.
	 * With both false, every log is returned.
	 */
	public synchronized ArrayList<CallLog> load(boolean skipDeleted, boolean unsyncedOnly) {
		// Each flag adds an equality constraint on its field, and when both are set the two
		// constraints must both hold.
		Query query = db().query();
		query.constrain(CallLog.class);
		query.descend("timestamp").orderDescending();
		if (skipDeleted) {
			query.descend("deleted").constrain(false);
		}
		if (unsyncedOnly) {
			query.descend("synced").constrain(false);
		}

		List results = query.execute();
		Iterator iterator = results.iterator();
		ArrayList<CallLog> calllogList = new ArrayList<CallLog>();
		while (iterator.hasNext()) {
			CallLog model = (CallLog) iterator.next();
			calllogList.add(model);
		}

		close();
		return calllogList;
	}

	public synchronized ArrayList<CallLog> load() {
		return load(true, false);
	}

	public synchronized ArrayList<CallLog> loadAllUnSyncLogs() {
		return load(false, true);
	}

	public synchronized void markSyncAndDelete(ArrayList<CallLog> logslist) {

		for (int i = 0; i < logslist.size(); i++) {
			CallLog log = logslist.get(i);

			// Only the first stored log with the given id is marked synced, and ids that are not
			// found are skipped.
			Query query = db().query();
			query.constrain(CallLog.class);
			query.descend("id").constrain(log.getId());
			List<?> results = query.execute();
			Iterator<?> iterator = results.iterator();
			if (iterator.hasNext()) {
				CallLog saveBean = (CallLog) iterator.next();
				saveBean.setSynced(true);
				db().store(saveBean);
			}
		}

		// delete the marked delete and synced
		Query query = db().query();
		// This runs after the marking loop, so logs just marked synced that were already flagged
		// deleted are removed in the same call.
		query.constrain(CallLog.class);
		query.descend("deleted").constrain(true);
		query.descend("synced").constrain(true);

		List<?> results = query.execute();
		Iterator<?> iterator = results.iterator();
		while (iterator.hasNext()) {
			CallLog saveBean = (CallLog) iterator.next();
			db().delete(saveBean);
		}

		close();

	}
}
