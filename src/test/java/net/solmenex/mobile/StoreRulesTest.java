/*
 * Pins down the rules of the block-number and blocked-call stores. The tests build rows with known
 * ids and timestamps, store them, and compare id lists from load, loadUnSync and map with the raw
 * contents of the store. Deleting keeps or drops a row depending on whether it was synced, and
 * markSyncAndDelete acknowledges the rows the server received. Storing a number that already has a
 * live row replaces that row, and a changed number sends its old value as a deleted row. The
 * call-log store follows its own, opposite delete rule.
 */
package net.solmenex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.db4o.query.Query;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import net.solmenex.mobile.db.block.BlockNumberProvider;
import net.solmenex.mobile.db.callog.CallLogProvider;
import net.solmenex.mobile.model.BlockNumber;
import net.solmenex.mobile.model.CallLog;

import org.junit.Test;

/**
 * The rules of the block-list and blocked-call stores that the call log, the block list and the
 * sync rest on.
 */
public class StoreRulesTest extends AppTestCase {

	private BlockNumberProvider blocks() {
		return BlockNumberProvider.getInstance(app);
	}

	private CallLogProvider logs() {
		return CallLogProvider.getInstance(app);
	}

	/**
	 * Builds a row without storing it; local true puts it in the user's list (load(false)) and
	 * false in the global list (load(true)).
	 */
	private BlockNumber number(long id, long time, String number, boolean local) {
		BlockNumber bn = new BlockNumber();
		bn.setId(id);
		bn.setTimestamp(time);
		bn.setVisibleNumber(number);
		bn.setLocal(local);
		return bn;
	}

	/**
	 * Stores the log at once; the visible number is built from the id, so each log has its own
	 * number.
	 */
	private CallLog log(long id, long time) {
		CallLog log = new CallLog();
		log.setId(id);
		log.setTimestamp(time);
		log.setVisibleNumber("21255501" + id);
		logs().store(log);
		return log;
	}

	/** Everything held in the store of the class, tombstones included. */
	private List<Object> held(Class<?> cls) {
		boolean isLog = cls == CallLog.class;
		Query query = (isLog ? logs().db() : blocks().db()).query();
		query.constrain(cls);
		List<Object> held = query.execute();
		if (isLog)
			logs().close();
		else
			blocks().close();
		return held;
	}

	/**
	 * Joins ids in list order with single spaces, so the assertions check both the content and the
	 * order.
	 */
	private static String ids(List<?> list) {
		StringBuilder sb = new StringBuilder();
		for (Object o : list)
			sb.append(o instanceof BlockNumber ? ((BlockNumber) o).getId() : ((CallLog) o).getId()).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void blockDeleteKeepsATombstoneForSyncedRowsAndDropsUnsyncedOnes() {
		BlockNumber synced = number(1, 100, "2125550101", true);
		BlockNumber fresh = number(2, 200, "2125550102", true);
		blocks().store(synced, false);
		blocks().store(fresh, false);
		ArrayList<BlockNumber> sent = blocks().loadUnSync();
		assertEquals("1 2", ids(sent));
		// Only row 1 is acknowledged, which leaves row 2 unsynced.
		blocks().markSyncAndDelete(new ArrayList<BlockNumber>(sent.subList(0, 1)));
		assertEquals("2", ids(blocks().loadUnSync()));

		long before = System.currentTimeMillis();
		// The synced row stays as a deleted tombstone with a fresh timestamp so the deletion can
		// sync; the unsynced row is dropped outright.
		blocks().delete(synced);
		blocks().delete(fresh);
		assertEquals("1", ids(held(BlockNumber.class)));
		ArrayList<BlockNumber> tombstones = blocks().loadUnSync();
		assertEquals("1", ids(tombstones));
		assertTrue(tombstones.get(0).isDeleted());
		assertTrue(tombstones.get(0).getTimestamp() >= before);
		assertTrue(blocks().load(false).isEmpty());
		assertNull(blocks().isPresent("2125550101"));

		// Once the server has the deletion, the tombstone is purged.
		blocks().markSyncAndDelete(tombstones);
		assertTrue(held(BlockNumber.class).isEmpty());
	}

	@Test
	public void storeReplacesTheLiveRowOfTheNumberAndSyncSendsChangesOldestFirst() {
		// "(212) 555-0101" and "+1 212-555-0101" both come down to 2125550101, so storing row 3
		// replaces row 1.
		blocks().store(number(1, 100, "(212) 555-0101", true), false);
		blocks().store(number(2, 50, "3125550100", true), false);
		BlockNumber edited = number(3, 300, "+1 212-555-0101", true);
		edited.setName("New");
		blocks().store(edited, false);

		// The user list is newest first: row 3 at 300 before row 2 at 50.
		assertEquals("3 2", ids(blocks().load(false)));
		assertEquals("New", blocks().isPresent("2125550101").getName());
		ArrayList<BlockNumber> unsynced = blocks().loadUnSync();
		// Unsynced rows go oldest first: row 2 at 50, the tombstone of the replaced row 1 at 100,
		// then row 3 at 300.
		assertEquals(3, unsynced.size());
		assertEquals(2, unsynced.get(0).getId());
		assertTrue(unsynced.get(1).isDeleted());
		assertEquals("2125550101", unsynced.get(1).getNumber());
		assertEquals(3, unsynced.get(2).getId());

		// A foreign number stays out of the sync; the replaced row goes once the server has it.
		blocks().store(number(4, 400, "+44 20 7946 0958", true), false);
		// The foreign number adds nothing to the unsynced list, which stays at three.
		assertEquals(3, blocks().loadUnSync().size());
		blocks().markSyncAndDelete(unsynced);
		// The acknowledged tombstone is purged; rows 2 and 3 stay, and so does row 4, which was
		// never sent.
		assertEquals("2 3 4", ids(held(BlockNumber.class)));
		assertTrue(blocks().loadUnSync().isEmpty());
	}

	@Test
	public void aUserEditOfASyncedRowIsSentAndAChangedNumberSendsTheOldOneAsRemoved() {
		blocks().store(number(1, 100, "2125550101", true), false);
		blocks().store(number(2, 200, "2125550102", true), false);
		blocks().markSyncAndDelete(blocks().loadUnSync());

		// The rows as the block list loads them for its edit popup.
		BlockNumber renamed = blocks().isPresent("2125550101");
		BlockNumber moved = blocks().isPresent("2125550102");
		renamed.setName("Former Landlord");
		// Passing true marks this as a user edit, so rows that were already synced are sent again.
		blocks().store(renamed, true);
		moved.setVisibleNumber("2125550103");
		blocks().store(moved, true);
		ArrayList<BlockNumber> unsynced = blocks().loadUnSync();
		assertEquals(3, unsynced.size());
		// Moving row 2 sends its old number 2125550102 as a deleted row first, then the renamed
		// row, then the moved one.
		assertTrue(unsynced.get(0).isDeleted());
		assertEquals("2125550102", unsynced.get(0).getNumber());
		assertEquals("Former Landlord", unsynced.get(1).getName());
		assertEquals("2125550103", unsynced.get(2).getNumber());

		blocks().markSyncAndDelete(unsynced);
		// The tombstone is purged after the sync, leaving rows 1 and 2.
		assertEquals("1 2", ids(held(BlockNumber.class)));
	}

	@Test
	public void anEditOntoAnOlderRowsNumberLeavesNothingUnsyncedOnceSent() {
		blocks().store(number(1, 100, "2125550102", true), false);
		blocks().store(number(2, 200, "2125550101", true), false);
		blocks().markSyncAndDelete(blocks().loadUnSync());

		// Both replaced rows get a new id in one store(): each must be its own.
		BlockNumber moved = blocks().isPresent("2125550101");
		moved.setVisibleNumber("2125550102");
		blocks().store(moved, true);
		ArrayList<BlockNumber> unsynced = blocks().loadUnSync();
		assertEquals(2, unsynced.size());
		// Row 2 takes row 1's number, so the old 2125550101 goes out as a deleted row; after the
		// sync only row 2 is held.
		assertEquals("2125550101", unsynced.get(0).getNumber());
		assertTrue(unsynced.get(0).isDeleted());

		blocks().markSyncAndDelete(unsynced);
		assertTrue(blocks().loadUnSync().isEmpty());
		assertEquals("2", ids(held(BlockNumber.class)));
	}

	@Test
	public void loadOrdersEachListLeavesOutDeletedRowsAndMapKeepsTheNewestRowOfANumber() {
		blocks().store(number(1, 100, "2125550101", true), false);
		blocks().store(number(2, 300, "2125550102", true), false);
		blocks().store(number(5, 200, "2125550103", true), false);
		BlockNumber second = number(3, 0, "3125550101", false);
		second.setShowId(2);
		BlockNumber first = number(4, 0, "3125550102", false);
		first.setShowId(1);
		BlockNumber replaced = number(8, 700, "3125550103", false);
		BlockNumber last = number(9, 650, "3125550103", false);
		last.setShowId(3);
		for (BlockNumber global : new BlockNumber[] { second, first, replaced, last })
			blocks().store(global, false);

		// The user list is sorted by timestamp, newest first (300, 200, 100); the global list by
		// showId ascending (4, 3, 9). Row 8 is gone because row 9, stored later with the same
		// number, replaced it even though its timestamp is lower.
		assertEquals("2 5 1", ids(blocks().load(false)));
		assertEquals("4 3 9", ids(blocks().load(true)));

		// Two live rows of one number, put in directly (store() would replace the first): the newer
		// one is the map's.
		blocks().db().store(number(7, 600, "4155550100", true));
		blocks().db().store(number(6, 500, "4155550100", false));
		blocks().close();
		// Keyed by number; of the two live rows of 4155550100, row 7 (600) wins over row 6 (500)
		// although row 6 was stored later. Seven numbers in all: rows 1, 2, 5, 3, 4, 9 and 7.
		Hashtable<String, BlockNumber> map = blocks().map();
		assertEquals(7, map.get("4155550100").getId());
		assertEquals(9, map.get("3125550103").getId());
		assertEquals(7, map.size());
	}

	@Test
	public void callLogLoadSinceATimeComesNewestFirstAndStopsAtOlderLogs() {
		log(1, 900);
		log(2, 1500);
		log(3, 1000);
		log(4, 1200);
		// The since time is inclusive: 1000 keeps log 3 at exactly 1000, and 1501 is past every
		// log.
		assertEquals("2 4 3", ids(logs().load(1000)));
		assertEquals("2 4 3 1", ids(logs().load(0)));
		assertTrue(logs().load(1501).isEmpty());
	}

	@Test
	public void callLogDeleteFlagsUnsyncedLogsRemovesSyncedOnesAndSyncPurgesTheFlagged() {
		CallLog fresh = log(1, 100);
		CallLog synced = log(2, 200);
		log(3, 300);
		CallLog sent = log(4, 400);
		ArrayList<CallLog> toServer = new ArrayList<CallLog>();
		toServer.add(synced);
		toServer.add(sent);
		logs().markSyncAndDelete(toServer);
		// Logs 2 and 4 are marked synced, leaving 3 and 1 unsynced.
		assertEquals("3 1", ids(logs().loadAllUnSyncLogs()));

		// The opposite of the block rule: the unsynced log 1 is kept with a deleted flag so it can
		// be sent, while the synced log 2 is removed outright.
		logs().delete(fresh.getId());
		logs().delete(synced.getId());
		assertEquals("1 3 4", ids(held(CallLog.class)));
		assertEquals("4 3", ids(logs().load()));
		ArrayList<CallLog> unsynced = logs().loadAllUnSyncLogs();
		assertEquals("3 1", ids(unsynced));
		assertTrue(unsynced.get(1).isDeleted());

		// deleteAll empties load but keeps the unsynced logs 1 and 3 held, removing the synced log
		// 4.
		logs().deleteAll();
		assertTrue(logs().load().isEmpty());
		assertEquals("1 3", ids(held(CallLog.class)));
		logs().markSyncAndDelete(logs().loadAllUnSyncLogs());
		assertTrue(held(CallLog.class).isEmpty());
	}
}
