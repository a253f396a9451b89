/*
 * Keeps a capped, newest-first list of BlockNumber entries in the lookup db4o file through one
 * synchronized instance. Entries are matched by id or by number, so a number is held only once.
 * Each store stamps the current time, which load() uses to order and trim entries.
 */
package net.solmenex.mobile.db.lookup;

import android.content.Context;

import com.db4o.query.Query;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.solmenex.mobile.model.BlockNumber;

public class LookUpNumberProvider extends DB4oHelper {

	public static final String TAG = "LookUpNumberProvider";

	private static LookUpNumberProvider provider = null;

	private LookUpNumberProvider(Context ctx) {
		super(ctx);
	}

	public static synchronized LookUpNumberProvider getInstance(Context ctx) {
		if (provider == null) {
			provider = new LookUpNumberProvider(ctx);
		}
		return provider;
	}

	public synchronized void store(BlockNumber model) {

		Query query = db().query();
		query.constrain(BlockNumber.class);
		// Matches entries that share either the id or the number, so storing a known number under
		// a new id replaces the old entry.
		query.descend("id").constrain(model.getId())
				.or(query.descend("number").constrain(model.getNumber()));
		List<?> results = query.execute();
		Iterator<?> iterator = results.iterator();
		while (iterator.hasNext()) {
			BlockNumber saveBean = (BlockNumber) iterator.next();
			db().delete(saveBean);
		}
		// The fresh timestamp moves the entry to the front of load() and keeps it out of the
		// 50-entry trim.
		model.setTimestamp(System.currentTimeMillis());
		db().store(model);
		close();
	}

	public synchronized void delete(BlockNumber model) {

		Query query = db().query();
		query.constrain(BlockNumber.class);
		query.descend("id").constrain(model.getId())
				.or(query.descend("number").constrain(model.getNumber()));
		List<?> results = query.execute();
		Iterator<?> iterator = results.iterator();
		while (iterator.hasNext()) {
			BlockNumber saveBean = (BlockNumber) iterator.next();
			db().delete(saveBean);
		}

		close();
	}

	public synchronized ArrayList<BlockNumber> load() {
		Query query = db().query();
		query.constrain(BlockNumber.class);
		query.descend("timestamp").orderDescending();
		List results = query.execute();
		Iterator iterator = results.iterator();
		ArrayList<BlockNumber> lookups = new ArrayList<BlockNumber>();
		while (iterator.hasNext()) {
			BlockNumber model = (BlockNumber) iterator.next();
			// keep only the 50 newest entries, drop the rest
			if (lookups.size() >= 50) {
				// With 53 entries, the 50 newest are returned and the 3 oldest are deleted from
				// the file during this read.
				db().delete(model);
				continue;
			}
			lookups.add(model);
		}
		close();
		return lookups;
	}

}
