/*
 * Stand-in for the phone's contacts content provider (authority "com.android.contacts"), which
 * only a device has. Each contact is one row of an in-memory SQLite table holding its name, one
 * phone number and an optional photo; the row's _id is at once the contact id, the phone data id
 * and the photo id.
 * Insert: ContactsContract.Data.CONTENT_URI with values display_name, number (or data1)[, data15
 * = photo bytes]; the result is Data.CONTENT_URI/<_id>.
 * Query: PhoneLookup.CONTENT_FILTER_URI/<number> and Phone.CONTENT_FILTER_URI/<number> give the
 * contacts whose number matches; Data.CONTENT_URI gives all rows and Data.CONTENT_URI/<id> one.
 * Columns: _id, contact_id, display_name, number, data1, data15, photo_id (null without a photo).
 * Numbers match when their last 10 digits agree, ignoring everything that is not a digit.
 * Nothing is updated or deleted.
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
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;

public class ContactsProvider extends ContentProvider {

	private static final String TABLE = "contacts";
	private static final String VIEW = "phones";
	private static final String DIGITS = "digits";
	private static final int DATA = 1;
	private static final int DATA_ID = 2;
	private static final int PHONE_FILTER = 3;
	private static final int LOOKUP = 4;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/#", DATA_ID);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones/filter/*", PHONE_FILTER);
		MATCHER.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", LOOKUP);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE " + TABLE + " (" + Data._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ Data.DISPLAY_NAME + " TEXT, " + PhoneLookup.NUMBER + " TEXT, " + DIGITS + " TEXT, "
				+ Photo.PHOTO + " BLOB)");
		db.execSQL("CREATE VIEW " + VIEW + " AS SELECT " + Data._ID + ", " + Data._ID + " AS " + Data.CONTACT_ID
				+ ", " + Data.DISPLAY_NAME + ", " + PhoneLookup.NUMBER + ", " + PhoneLookup.NUMBER + " AS "
				+ Phone.NUMBER + ", " + Photo.PHOTO + ", CASE WHEN " + Photo.PHOTO + " IS NULL THEN NULL ELSE "
				+ Data._ID + " END AS " + Contacts.PHOTO_ID + ", " + DIGITS + " FROM " + TABLE);
		return true;
	}

	@Override
	public void shutdown() {
		db.close();
	}

	@Override
	public String getType(Uri uri) {
		switch (MATCHER.match(uri)) {
		case DATA:
			return Data.CONTENT_TYPE;
		case DATA_ID:
			return Phone.CONTENT_ITEM_TYPE;
		case PHONE_FILTER:
		case LOOKUP:
			return Phone.CONTENT_TYPE;
		default:
			return null;
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String where;
		String arg;
		switch (MATCHER.match(uri)) {
		case DATA:
			where = null;
			arg = null;
			break;
		case DATA_ID:
			where = Data._ID + " = ?";
			arg = uri.getLastPathSegment();
			break;
		case PHONE_FILTER:
		case LOOKUP:
			where = DIGITS + " = ? AND " + DIGITS + " <> ''";
			arg = digits(uri.getLastPathSegment());
			break;
		default:
			throw new IllegalArgumentException("Unknown uri " + uri);
		}
		if (where != null) {
			selection = DatabaseUtils.concatenateWhere(selection, where);
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { arg });
		}
		Cursor c = db.query(VIEW, projection, selection, selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (MATCHER.match(uri) != DATA) {
			throw new IllegalArgumentException("Cannot insert into " + uri);
		}
		String number = values.containsKey(PhoneLookup.NUMBER) ? values.getAsString(PhoneLookup.NUMBER)
				: values.getAsString(Phone.NUMBER);
		ContentValues row = new ContentValues();
		row.put(Data.DISPLAY_NAME, values.getAsString(Data.DISPLAY_NAME));
		row.put(PhoneLookup.NUMBER, number);
		row.put(DIGITS, digits(number));
		row.put(Photo.PHOTO, values.getAsByteArray(Photo.PHOTO));
		Uri result = ContentUris.withAppendedId(Data.CONTENT_URI, db.insertOrThrow(TABLE, null, row));
		getContext().getContentResolver().notifyChange(result, null);
		return result;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The contacts stand-in does not delete contacts");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The contacts stand-in does not update contacts");
	}

	/** The number's digits only, keeping the last 10, so "(212) 555-0100" and "+12125550100" agree. */
	private static String digits(String number) {
		String d = number == null ? "" : number.replaceAll("[^0-9]", "");
		return d.length() > 10 ? d.substring(d.length() - 10) : d;
	}
}
