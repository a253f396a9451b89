/*
 * Stand-in for the phone's call-log content provider (authority "call_log"), which only a device
 * has. Calls live in an in-memory SQLite table.
 * Insert: CallLog.Calls.CONTENT_URI with values number, name, type, date, duration; the result is
 * Calls.CONTENT_URI/<_id>.
 * Query: Calls.CONTENT_URI (all calls) or Calls.CONTENT_URI/<_id> (one call); columns _id,
 * number, name, type, date, duration. Nothing is updated or deleted.
 */
package stubs.phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.CallLog.Calls;

public class CallLogProvider extends ContentProvider {

	private static final String TABLE = "calls";
	private static final int CALLS = 1;
	private static final int CALL_ID = 2;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		MATCHER.addURI(CallLog.AUTHORITY, "calls", CALLS);
		MATCHER.addURI(CallLog.AUTHORITY, "calls/#", CALL_ID);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// The table lives in memory only, so calls are lost when the provider goes, unlike on a
		// device.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE " + TABLE + " (" + Calls._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ Calls.NUMBER + " TEXT, " + Calls.CACHED_NAME + " TEXT, " + Calls.TYPE + " INTEGER, "
				+ Calls.DATE + " INTEGER, " + Calls.DURATION + " INTEGER)");
		return true;
	}

	@Override
	public void shutdown() {
		db.close();
	}

	@Override
	public String getType(Uri uri) {
		switch (MATCHER.match(uri)) {
		case CALLS:
			return Calls.CONTENT_TYPE;
		case CALL_ID:
			return Calls.CONTENT_ITEM_TYPE;
		default:
			return null;
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		switch (MATCHER.match(uri)) {
		case CALLS:
			break;
		case CALL_ID:
			selection = DatabaseUtils.concatenateWhere(selection, Calls._ID + " = ?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
					new String[] { uri.getLastPathSegment() });
			break;
		default:
			throw new IllegalArgumentException("Unknown uri " + uri);
		}
		Cursor c = db.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (MATCHER.match(uri) != CALLS) {
			throw new IllegalArgumentException("Cannot insert into " + uri);
		}
		long id = db.insertOrThrow(TABLE, null, values);
		Uri row = ContentUris.withAppendedId(Calls.CONTENT_URI, id);
		getContext().getContentResolver().notifyChange(row, null);
		return row;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// This stub always throws here, whereas Android's call-log provider deletes the matching
		// calls.
		throw new UnsupportedOperationException("The call-log stand-in does not delete calls");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// This stub always throws here, whereas Android's call-log provider updates the matching
		// calls.
		throw new UnsupportedOperationException("The call-log stand-in does not update calls");
	}
}
