/*
 * Opens and caches one embedded db4o object container, stored as spam.db4o under the app's private
 * "data" directory, with cascading update, activation and delete set for Spam objects. db() opens
 * the container lazily and reopens it after close(), so callers can close after each operation.
 * The container field is static, so every instance, subclasses included, shares the same handle.
 */
package net.solmenex.mobile.db.spam;

import android.content.Context;
import android.util.Log;

import com.db4o.Db4oEmbedded;
import com.db4o.ObjectContainer;
import com.db4o.config.EmbeddedConfiguration;

import java.io.IOException;

import net.solmenex.mobile.model.Spam;

public class DB4oHelper {

    /**
     * Shared by all instances; it stays null until the first successful db() call.
     */
    private static ObjectContainer oc = null;
    private Context context;

    public DB4oHelper(Context ctx) {
        context = ctx;
    }
    
    public ObjectContainer db() {
        try{
        	// close() does not null the field, so the closed state is checked here and a closed
        	// container is replaced by a freshly opened one.
        	if(oc == null || oc.ext().isClosed())
                oc = Db4oEmbedded.openFile(dbConfig(), db4oDBFullPath(context));
            return oc;
        }
        catch(Exception ie)
        {
        	// Any failure to open the file is logged, and null is returned instead of an
        	// exception.
        	Log.e(DB4oHelper.class.getName(), ie.toString());
            return null;
        }
        
    }

    private EmbeddedConfiguration dbConfig() throws IOException {
        EmbeddedConfiguration configuration = Db4oEmbedded.newConfiguration();
        // Cascading makes storing, activating or deleting a Spam apply to the objects it
        // references as well, such as its response table.
        configuration.common().objectClass(Spam.class).cascadeOnUpdate(true);
        configuration.common().objectClass(Spam.class).cascadeOnActivate(true);
        configuration.common().objectClass(Spam.class).cascadeOnDelete(true);
        return configuration;
    }

    private String db4oDBFullPath(Context ctx) {
        // The File returned by getDir is joined through its path string.
        return  ctx.getDir("data", Context.MODE_PRIVATE) + "/spam.db4o";
    }
   
    public void close()
    {
    	if(oc != null)
    		oc.close();
    }
}
