/*
 * Keeps a single Campaign object through the inherited db() and close(), and closes the container
 * after each call.
 */
package net.solmenex.mobile.db.campaign;

import android.content.Context;

import com.db4o.query.Query;

import java.util.Iterator;
import java.util.List;

import net.solmenex.mobile.model.Campaign;

public class CampaignProvider extends DB4oHelper {

	private static CampaignProvider provider = null;

	private CampaignProvider(Context ctx) {
		super(ctx);
	}

	public static synchronized CampaignProvider getInstance(Context ctx) {
		if (provider == null) {
			provider = new CampaignProvider(ctx);
		}
		return provider;

	}

	public synchronized void store(Campaign model) {

		// Deletes only the first stored Campaign before storing the new one, so repeated store
		// calls keep a single record.
		Query query = db().query();
		query.constrain(Campaign.class);
		List<?> results = query.execute();
		Iterator<?> iterator = results.iterator();
		if (iterator.hasNext()) {
			Campaign saveBean = (Campaign) iterator.next();
			db().delete(saveBean);
		}
		db().store(model);
		close();

	}

	public synchronized Campaign load() {
		// Starts as a new empty Campaign, so callers get a non-null result when nothing has been
		// stored.
		Campaign campaign = new Campaign();

		Query query = db().query();
		query.constrain(Campaign.class);
		List<?> results = query.execute();
		Iterator<?> iterator = results.iterator();

		if (iterator.hasNext()) {
			campaign = (Campaign) iterator.next();
		}

		close();
		return campaign;
	}

}
