/*
 * Stores blocked numbers in an embedded db4o file and tracks which changes still need syncing.
 * Rows carry a deleted flag and a synced flag, so a deleted row stays as a tombstone until it is
 * synced. The local flag splits rows into two lists that are loaded separately. Every method is
 * synchronized on the one shared instance and ends by closing the container, so each call reopens
 * the file through db(). loadUnSync lists pending rows, and markSyncAndDelete marks the given rows
 * synced and purges synced tombstones.
 */
package net.solmenex.mobile.db.block;

import android.content.Context;

import com.db4o.query.Query;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import net.solmenex.mobile.model.BlockNumber;
import net.solmenex.mobile.utils.Util;

public class BlockNumberProvider extends DB4oHelper {
	
	public static final String  TAG = "BlockNumberProvider";

	private static BlockNumberProvider provider = null;
	
	private BlockNumberProvider(Context ctx){
		super(ctx);
	}
	
	/**
	 * The first context passed is kept for the life of the process, and later contexts are
	 * ignored.
	 */
	public synchronized static BlockNumberProvider getInstance(Context ctx){
		if (provider == null){
			provider = new BlockNumberProvider(ctx);
		}
		return provider;
	}

	/**
	 * Live rows matching the id or the number are soft-deleted and each given a new id of its own.
	 * After that only the new model is live under that id. updateTime true is a user's change:
	 * the model goes unsynced to the next sync, and a replaced row of another number is left as an
	 * unsynced tombstone, as delete() leaves one, so that number is sent as removed.
	 */
	public synchronized void store(final BlockNumber model, boolean updateTime){
		// The id and number conditions are ORed, then ANDed with deleted false, so only live rows
		// are replaced.
		Query query = db().query();
		query.constrain(BlockNumber.class);
		query.descend("id").constrain(model.getId()).or(query.descend("number").constrain(model.getNumber()));
		query.descend("deleted").constrain(false);
	    List<BlockNumber> result = query.execute();

		for(BlockNumber saveBean : result){
			// Rows of the same number keep their synced flag, so an already synced one is purged
			// by the next markSyncAndDelete.
			if(updateTime && !saveBean.getNumber().equals(model.getNumber()))
				saveBean.setSynced(false);
			saveBean.setDeleted(true);
			saveBean.setId(BlockNumber.newId());
			db().store(saveBean);
		}

		// When false, the caller's timestamp and synced flag are kept.
		if(updateTime){
			model.setTimestamp(System.currentTimeMillis());
			model.setSynced(false);
		}
		
		db().store(model);
		close();
		
	}
	
	public synchronized void delete(final BlockNumber model){
		Query query = db().query();
		query.constrain(BlockNumber.class);
		
		// There is no deleted filter here, so old tombstones of the number are matched too. A
		// synced row becomes an unsynced tombstone with a fresh timestamp. An unsynced row is
		// removed outright, leaving nothing to sync.
		query.descend("id").constrain(model.getId()).or(query.descend("number").constrain(model.getNumber()));
	    List<BlockNumber> result = query.execute();

		for(BlockNumber saveBean : result){
			if(saveBean.isSynced()){
				saveBean.setTimestamp(System.currentTimeMillis());
				saveBean.setDeleted(true);
				saveBean.setSynced(false);
				db().store(saveBean);
			}else{
				db().delete(saveBean);
			}
			
		}
		
		close();
		
	}
	/**
	 * Returns the first live row for the exact stored number, or null. The number must match in
	 * the same form in which it was stored.
	 */
	public synchronized BlockNumber isPresent(String _phone_number) {
		Query query = db().query();
		query.constrain(BlockNumber.class);
		query.descend("number").constrain(_phone_number);
		query.descend("deleted").constrain(false);
	    List<BlockNumber> result = query.execute();

	    BlockNumber bean = null;
	    // CHECK IF Element EXISTS..
	    if (result.size() > 0) {
	    	bean = result.get(0);
		}
	    close();
		return bean;
	}
	/**
	 * Same lookup, restricted to rows with local true.
	 */
	public synchronized BlockNumber isPresentInPBList(String _phone_number) {
		Query query = db().query();
		query.constrain(BlockNumber.class);
		query.descend("number").constrain(_phone_number);
		query.descend("local").constrain(true);
		query.descend("deleted").constrain(false);
	    List<BlockNumber> result = query.execute();

	    BlockNumber bean = null;
	    // CHECK IF Element EXISTS..
	    if (result.size() > 0) {
	    	bean = result.get(0);
		}
	    close();
		return bean;
	}
	/**
	 * Looks up rows with local false. This lookup has no deleted filter, so a tombstone can be
	 * returned.
	 */
	public synchronized BlockNumber isPresentInGBList(String _phone_number) {
		Query query = db().query();
		query.constrain(BlockNumber.class);
		query.descend("number").constrain(_phone_number);
		query.descend("local").constrain(false);
		
	    List<BlockNumber> result = query.execute();

	    BlockNumber bean = null;
	    // CHECK IF Element EXISTS..
	    if (result.size() > 0) {
	    	bean = result.get(0);
		}
	    close();
		return bean;
	}

	
	public synchronized ArrayList<BlockNumber> load(boolean gblist) {		
		
		Query query = db().query();
		query.constrain(BlockNumber.class);
		query.descend("deleted").constrain(false);
		// gblist true lists local false rows by showId ascending. False lists local rows, newest
		// first.
		if(gblist)
			query.descend("showId").orderAscending();
		else
			query.descend("timestamp").orderDescending();
		
		query.descend("local").constrain(!gblist);
	    List<BlockNumber> result = query.execute();

		// Copied before close() because the query result reads its objects through the open
		// container.
		ArrayList<BlockNumber> blockNumbers = new ArrayList<BlockNumber>();

		for(BlockNumber aResult : result) {
			blockNumbers.add(aResult);
		}

		close();

		return blockNumbers;
	}

    public synchronized ArrayList<BlockNumber> loadUnSync() {

		Query query = db().query();
		query.constrain(BlockNumber.class);
		query.descend("timestamp").orderAscending();
		query.descend("synced").constrain(false);
	    List<BlockNumber> result = query.execute();

		ArrayList<BlockNumber> unsynced = new ArrayList<BlockNumber>();

		// Takes unsynced rows, tombstones included, oldest first. A row whose visible number fails
		// the country-code check is left out and stays unsynced.
		for(BlockNumber model : result) {
            String cc = Util.filterCC(model.getVisibleNumber());
            if (Util.isValidCountryCode(cc)) {
                unsynced.add(model);
            }
		}

		close();

		return unsynced;
	}

	public synchronized Hashtable<String, BlockNumber> map() {

		Query query = db().query();
		query.constrain(BlockNumber.class);
		query.descend("deleted").constrain(false);
		query.descend("timestamp").orderAscending();
		Hashtable<String, BlockNumber> map = new Hashtable<String, BlockNumber>();

	    List<BlockNumber> result = query.execute();

		// Ascending timestamps make later rows overwrite earlier ones. For example, rows for one
		// number at 100 and 200 leave the row at 200 in the map.
		for(BlockNumber model : result) {
			map.put(model.getNumber(), model);
		}
		close();

		return map;
	}
	
	public synchronized void markSyncAndDelete(ArrayList<BlockNumber> blockNumbersList){
		// Mark the numbers as Sync'd
		BlockNumber blocknumber;
		for(int i=0; i<blockNumbersList.size(); i++){
			blocknumber = blockNumbersList.get(i);
			Query addedQ = db().query();
			addedQ.constrain(BlockNumber.class);
			addedQ.descend("id").constrain(blocknumber.getId());
			List<BlockNumber> resultAdded = addedQ.execute();
			// Only the first row with the id is marked, and it is stored back at once.
			for(BlockNumber saved : resultAdded) {
				saved.setSynced(true);
				db().store(saved);
				break;
			}
		}
		// Delete marked deleted and sync'd
		Query deletedQ = db().query();
		deletedQ.constrain(BlockNumber.class);
		deletedQ.descend("deleted").constrain(true);
		deletedQ.descend("synced").constrain(true);
		
	    List<BlockNumber> result = deletedQ.execute();

		for(BlockNumber saveBean : result){
			db().delete(saveBean);
		}

		close();
	}	

}
