/*
 * Opens the campaign's embedded db4o file when needed and hands out its container, which a static
 * field shares across every instance. db() opens a new container whenever none exists or the last
 * one was closed, so callers may close after each use. If opening fails, the error is logged and
 * db() returns null.
 */
package net.solmenex.mobile.db.campaign;

import android.content.Context;
import android.util.Log;

import com.db4o.Db4oEmbedded;
import com.db4o.ObjectContainer;
import com.db4o.config.EmbeddedConfiguration;

import java.io.IOException;

import net.solmenex.mobile.model.Campaign;

/**
 * The container is static, so CampaignProvider keeps one open file.
 */
public class DB4oHelper {

	private static ObjectContainer oc = null;
	private Context context;

	public DB4oHelper(Context ctx) {
		this.context = ctx;
	}

	public ObjectContainer db() {
		try {
			// isClosed() lets a later call reopen the file after close() has written it out.
			if (oc == null || oc.ext().isClosed()) {
				oc = Db4oEmbedded.openFile(dbConfig(), db4oDBFullPath(context));
			}
		} catch (Exception ie) {
			Log.e(DB4oHelper.class.getName(), ie.toString());
			return null;
		}
		return oc;
	}

	private EmbeddedConfiguration dbConfig() throws IOException {
		EmbeddedConfiguration configuration = Db4oEmbedded.newConfiguration();
		return configuration;
	}

	private String db4oDBFullPath(Context ctx) {
		return ctx.getDir("data", Context.MODE_PRIVATE) + "/campaign.db4o";
	}

	public void close() {
		if (oc != null) {
			oc.close();
		}
	}

}
