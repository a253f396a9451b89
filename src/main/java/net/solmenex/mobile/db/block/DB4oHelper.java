/*
 * Opens one db4o container for BlockNumber storage and shares it across all helper instances. db()
 * reopens the file whenever the shared container is missing or closed, so the close() after each
 * operation is undone by the next call.
 */
package net.solmenex.mobile.db.block;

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

	public DB4oHelper(Context ctx){
		this.context = ctx;
	}

	public ObjectContainer db(){
		
		try {
			if (oc == null || oc.ext().isClosed()) {
				oc = Db4oEmbedded.openFile( dbConfig(), db4oDBFullPath(context));
			}
		} catch (Exception ie) {
			Log.e(DB4oHelper.class.getName(), ie.toString());
		    return null;
		}
		return oc;
	}
	
	private EmbeddedConfiguration dbConfig() throws IOException {
		EmbeddedConfiguration configuration = Db4oEmbedded.newConfiguration();
		// Indexes id for the id lookups and cascades update, activate and delete to objects a
		// BlockNumber references.
		configuration.common().objectClass(BlockNumber.class).objectField("id").indexed(true);
		configuration.common().objectClass(BlockNumber.class).cascadeOnUpdate(true);
		configuration.common().objectClass(BlockNumber.class).cascadeOnActivate(true);
		configuration.common().objectClass(BlockNumber.class).cascadeOnDelete(true);
		return configuration;
	}

	private String db4oDBFullPath(Context ctx) {
		// The file is in the app-private "data" directory.
		return ctx.getDir("data", Context.MODE_PRIVATE) + "/blocknumbers.db4o";
	}

	public void close(){
		if(oc != null)
			oc.close();
	}
}
