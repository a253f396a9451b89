/*
 * Fetches a contact's photo for a phone number on a background thread and shows it in an
 * ImageView, falling back to a placeholder drawable. The background step maps the number to the
 * first matching contact's PHOTO_ID, then reads that Data row's photo blob and decodes it. An
 * Integer tag on the view is captured at construction and compared again on the UI thread, so a
 * result arriving after the view was given another tag is dropped. Each instance runs once,
 * through addThumbnail.
 */
package net.solmenex.mobile.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.widget.ImageView;

import com.taldemex.R;

/**
 * Loads a contact's thumbnail on a background thread and shows it in the badge.
 */
public final class QuickContactHelper extends AsyncTask<Void, Void, Bitmap> {
  private static final String[] PHOTO_ID_PROJECTION = new String[] {
      ContactsContract.Contacts.PHOTO_ID
  };

  private static final String[] PHOTO_BITMAP_PROJECTION = new String[] {
      ContactsContract.CommonDataKinds.Photo.PHOTO
  };

  private final ImageView badge;
  private final String phoneNumber;
  private final ContentResolver contentResolver;
  /**
   * Holds -1 when the badge had no Integer tag, which turns off the stale-view check.
   */
  private int currenttag = -1;

  public QuickContactHelper(Context context, ImageView badge, String phoneNumber) {
    this.badge = badge;
    this.phoneNumber = phoneNumber;
    this.contentResolver = context.getContentResolver();
    if (badge.getTag() instanceof Integer)
     currenttag = (Integer) badge.getTag();
   
  
  }
  /**
   * A second execute on the same task throws, and any such exception is swallowed here.
   */
  public void addThumbnail() {
    try {
      execute();
    } catch (Exception ex) {
    }
  }
  
  
  /**
   * Ordering by display name makes the first of several matching contacts supply the photo id;
   * null means no match.
   */
  private Integer fetchThumbnailId() {
    final Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
        Uri.encode(phoneNumber));
    final Cursor cursor = contentResolver.query(uri, PHOTO_ID_PROJECTION, null, null, ContactsContract.Contacts.DISPLAY_NAME
            + " ASC");
    Integer thumbnailId = null;
    try {
      if (cursor != null && cursor.moveToFirst()) {
        thumbnailId = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return thumbnailId;
  }

  /**
   * The photo id is a row id in the Data table, so the blob is read from that row; a missing blob
   * gives null.
   */
  final Bitmap fetchThumbnail(final int thumbnailId) {
    final Uri uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, thumbnailId);
    final Cursor cursor = contentResolver.query(uri, PHOTO_BITMAP_PROJECTION, null, null, null);
    Bitmap thumbnail = null;

    try {
      if (cursor != null && cursor.moveToFirst()) {
        final byte[] thumbnailBytes = cursor.getBlob(0);
        if (thumbnailBytes != null) {
          thumbnail = BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length);
        }
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return thumbnail;
  }

  @Override
  protected Bitmap doInBackground(Void... params) {
    final Integer thumbnailId = fetchThumbnailId();
    if (thumbnailId != null) {
      
        final Bitmap thumbnail = fetchThumbnail(thumbnailId);
        
        if (currenttag!=-1) {
         	int tag = (Integer) badge.getTag();
         	
        }
        return thumbnail;
    }
    return null;
  }

  @Override
  protected void onPostExecute(Bitmap thumbnail) {
    super.onPostExecute(thumbnail);
    
    // skip the update if the view was reused for another item meanwhile
    if (currenttag!=-1) {
     	int tag = (Integer) badge.getTag();
     	if (currenttag!=tag) return;
     }
    
    // A null result, from no contact or no photo, shows the placeholder drawable.
    if (thumbnail == null) {
      badge.setImageResource(R.drawable.unknow);
      
    } else {
      badge.setImageBitmap(thumbnail);
      
    }
  }
}
