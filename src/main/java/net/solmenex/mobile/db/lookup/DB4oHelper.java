/*
 * Opens and closes the embedded db4o file that holds BlockNumber objects. The static container is
 * shared by all subclass instances and reopened by db() after close(). db() returns null after
 * logging if opening fails.
 */
package net.solmenex.mobile.db.lookup;

import android.content.Context;
import android.util.Log;

import com.db4o.Db4oEmbedded;
import com.db4o.ObjectContainer;
import com.db4o.config.EmbeddedConfiguration;

import java.io.IOException;

import net.solmenex.mobile.model.BlockNumber;

public class DB4oHelper {

	private static ObjectContainer oc = null;
	private Context context;

	public DB4oHelper(Context ctx) {
		this.context = ctx;
	}

	public ObjectContainer db() {
		try {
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
		// Indexes BlockNumber.id for the provider's lookups and cascades update, activation and
		// delete into referenced objects.
		configuration.common().objectClass(BlockNumber.class).objectField("id")
				.indexed(true);
		configuration.common().objectClass(BlockNumber.class)
				.cascadeOnUpdate(true);
		configuration.common().objectClass(BlockNumber.class)
				.cascadeOnActivate(true);
		configuration.common().objectClass(BlockNumber.class)
				.cascadeOnDelete(true);

		return configuration;
	}

	private String db4oDBFullPath(Context ctx) {
		// Resolves to lookupnumbers.db4o in the app's private "data" directory, a separate file
		// from the call log store.
		return ctx.getDir("data", Context.MODE_PRIVATE) + "/lookupnumbers.db4o";
	}

	public void close() {
		if (oc != null) {
			oc.close();
		}
	}

}
