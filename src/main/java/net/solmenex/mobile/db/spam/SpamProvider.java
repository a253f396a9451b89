/*
 * Singleton data access for Spam records in the db4o file: it stores them, deletes them by id and
 * loads them all, newest first. Each method is synchronized on the single instance and closes the
 * shared container before returning. So every call reopens the file through db(), and no container
 * stays open between calls.
 */
package net.solmenex.mobile.db.spam;

import android.content.Context;

import com.db4o.query.Query;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.solmenex.mobile.model.Spam;

public class SpamProvider extends DB4oHelper {
	public static final String TAG = "SpamProvider";
	private static SpamProvider provider = null;
	private SpamProvider(Context ctx)
	{
		super(ctx);
	}
	
	/**
	 * Only the Context from the first call is kept; contexts passed later are ignored.
	 */
	public static synchronized SpamProvider getInstance(Context ctx)
	{
		if(provider == null)
		{
			provider = new SpamProvider(ctx);
		}
		return provider;
	}
	
	public synchronized void store(Spam model)
	{
		db().store(model);
		close();
	}
	
	public synchronized void delete(Spam model)
	{
		 Query query = db().query();
		 query.constrain(Spam.class);
		 // Spam sets id from its creation time in milliseconds, so two records made in the same
		 // millisecond share an id and are both removed here.
		 query.descend("id").constrain(model.getId());
		
		 List<?> results = query.execute();
	   	 Iterator<?> iterator = results.iterator();
	
		 while(iterator.hasNext())
		 {
			 Spam saveBean = (Spam) iterator.next();
			 // db() hands back the same container while it is open, so each delete goes to the
			 // container that ran the query.
			 db().delete(saveBean);
		 }
		
		close();
	}
	
	/**
	 * Deletes only the first match for each entry.
	 */
	public synchronized void delete(ArrayList<Spam> spams) 
	{
		for(int i=0;i<spams.size();i++)
		{
			Spam spam = spams.get(i);
			 Query query = db().query();
			 query.constrain(Spam.class);
			 query.descend("id").constrain(spam.getId());
			
			 List<?> results = query.execute();
		   	 Iterator<?> iterator = results.iterator();
		
			 if(iterator.hasNext())
			 {
				 Spam saveBean = (Spam) iterator.next();
				 db().delete(saveBean);
			 }
		}
		// A single close covers the whole list; with an empty list this only closes the container,
		// or opens and closes it first if it was closed.
		close();
	}
	
	public synchronized  ArrayList<Spam> load()
	{
		 Query query = db().query();
		 query.constrain(Spam.class);
		 // Sorting descending on timestamp puts the newest record first.
		 query.descend("timestamp").orderDescending();
		
		  List results = query.execute();
	   	  Iterator iterator = results.iterator();
	   	  ArrayList<Spam> spams = new ArrayList<Spam>();
		  while(iterator.hasNext())
		  {
			  Spam model = (Spam) iterator.next();
			  spams.add(model);
		  }
			
		  close();
		  return spams;
	}
}
