/*
 * Holds stateless file and stream helpers: deleting trees, copying streams into files, date-based
 * names, extension renames, shrinking images under a byte limit, export to external storage,
 * writes to the app's private files folder, and zip extraction. Image shrinking chains
 * changeExtension, getScaled (a subsampled decode), compression into a temporary file, and
 * copyFile back over the original path, repeated once more. The unZip overloads all end in the
 * ZipInputStream version, which checks each entry's canonical path and writes files through
 * unZipFile.
 */
package net.solmenex.mobile.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {
	
	/**
	 * For a directory, its contents are removed recursively and true is returned whatever the
	 * individual results; the directory itself is not deleted. A plain file's delete result is
	 * returned.
	 */
	public static boolean deleteFile (File file) {
	    if (file.isDirectory()) {
	        File files[] = file.listFiles();
	        for (int i = 0; i < files.length; ++i) {
	            if (files[i].isDirectory()) {
	                deleteFile (files[i]);
	            } else {
	                files[i].delete();
	            }              
	        }
	        return true;
	    }  
	    return file.delete();
	} 
	
	/**
	 * Copies the whole stream into dest in 4 KB chunks, replacing any existing content, then
	 * closes the output and, even if that close fails, the input.
	 */
	public static File save(File dest, InputStream sIn) throws IOException 
	{	
		final int BUFFER_SIZE = 1024 * 4;
		byte[] buffer = new byte[BUFFER_SIZE];		
				
	    FileOutputStream fOut = new FileOutputStream(dest);
	    BufferedOutputStream out = new BufferedOutputStream(fOut, BUFFER_SIZE);
	    
	    int bytes_read = 0;
	    
	    try {
	    	while ((bytes_read = sIn.read(buffer, 0, BUFFER_SIZE)) != -1) out.write(buffer, 0, bytes_read);
	    
	    	out.flush();
	    } finally {
	    	try {
	    		out.close();
	    	} finally {
	    		sIn.close();
	    	}
	    }
	    
	    return dest;
	    
	}
	
	/**
	 * Reads until read returns 0 or less and returns everything collected; the stream is left
	 * open.
	 */
	public static byte[] readStream(InputStream sIn) throws IOException
	{
		byte [] buff = new byte[1024];
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();	
		int num = 0;
		while ((num = sIn.read(buff)) > 0)
		{
			bOut.write(buff, 0, num);
		}
		return bOut.toByteArray();
	}
	
	/**
	 * Builds day, month, year with day and month zero-padded: day 5 with Calendar.MONTH 2 gives
	 * "0503" followed by the year. MONTH is zero-based, hence the +1.
	 */
	public static String getNameByDate() {
		StringBuilder res = new StringBuilder();
		Calendar cal = Calendar.getInstance();		
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);			
		int date = cal.get(Calendar.DATE);
		
		String val = "" + date;
		if (val.length()==1) res.append("0");
		res.append(val);
		
		val = "" + (month+1);
		if (val.length()==1) res.append("0");
		res.append(val);
		res.append(year);		
		
		return res.toString();
	}
	
	/**
	 * Milliseconds since the epoch as a decimal string.
	 */
	public static String getNameByDTS() {
		return "" + new Date().getTime();
	}
	
	/**
	 * save already closes sIn, so the close here is a second close on the same stream.
	 */
	public static File copyFile(File dest, File src) throws IOException 
	{		
	    InputStream sIn = new FileInputStream(src);
	    File res = save(dest, sIn);	    
	    sIn.close();
	    return res;
	}
	
	public static void saveAs(File file, byte[] data) throws IOException {
		FileOutputStream fOut = new FileOutputStream(file);
	    fOut.write(data);
	    fOut.flush();
	    fOut.close();
	}
	
	/**
	 * Returns the extension with its dot, lower-cased: "Photo.JPG" gives ".jpg", "README" gives
	 * "".
	 */
	public static String getFileExt(File file) {
		String s = "";
		try {
			String name = file.getName();
			int index = name.lastIndexOf(".");
			if (index < 0) s = ""; else s = name.substring(index).toLowerCase();
		} catch (Exception e) {};
		return s;
	}
	
	/**
	 * Returns the name before the last dot. A name with no dot is returned whole.
	 */
	public static String getFileNoExt(File file) {
		// For "photo.tar.gz" this gives "photo.tar".
		String s = "";
		try {
			String name = file.getName();
			int index = name.lastIndexOf(".");
			if (index < 0) s = name; else s = name.substring(0, index);
		} catch (Exception e) {};
		return s;
	}	
	
	/**
	 * new_ext must include its dot, since it is compared with getFileExt's dotted result and
	 * appended directly to the base name. An equal extension in any case leaves the file
	 * untouched; a failed rename throws.
	 */
	public static File changeExtension(File file, String new_ext) throws IOException {
		String cur_ext = FileUtils.getFileExt(file);
		if (!cur_ext.equalsIgnoreCase(new_ext)) {
			File new_file = new File(file.getParent(),FileUtils.getFileNoExt(file) + new_ext);
			if (!file.renameTo(new_file)) throw new IOException("cannot rename"); else file = new_file;			
		}
		return file;
	}
	
	/**
	 * With force_png the file is first renamed to .png, so the PNG branch below is taken. A limit
	 * of 0 or less, or a file already smaller than the limit, returns at once. Otherwise a
	 * subsampled copy is written to "<name>.temp" and copied back over the original path. A second
	 * round runs once more when the result is still too large.
	 */
	public static File resizeImage(boolean second_round, long max_img_size, File file, boolean force_png) throws Exception {
		
		if (force_png) file = changeExtension(file, ".png");
		
		if (max_img_size<=0) return file;
		
		long len = file.length();
		if (len < max_img_size) return file;
		
		File temp_file = new File(file.getParent(),file.getName() + ".temp");
		Bitmap resizedBitmap = getScaled(file, len, max_img_size);
		FileOutputStream fOut = new FileOutputStream(temp_file);
		// Only names ending in ".jpg", in any case, are recompressed as JPEG; every other name is
		// written as PNG.
		if (file.getName().toUpperCase().endsWith(".JPG")) {
			resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
		} else {
			resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
		}		
		fOut.close();
		resizedBitmap.recycle();
		
		deleteFile(file);		
		file = copyFile(file, temp_file);
		deleteFile(temp_file);
		
		if (!second_round) file = resizeImage(true, max_img_size, file, force_png);
		
		return file;
	}
	
	
	/**
	 * Expects the URI to resolve to at least one row with a DATA column; the cursor is managed by
	 * the activity and not closed here.
	 */
	public static String getRealPathFromURI(Activity ctx, Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = ctx.managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }
	
	/**
	 * Deletes one file at the root of external storage; any error is swallowed.
	 */
	public static void clearImageFiles(String name) {

		try {
			File file = new File(Environment.getExternalStorageDirectory(), name);
			if (file.exists()) file.delete();
		} catch (Exception ex) {};
	}
	
	/**
	 * Lines are decoded with the platform default charset; the stream is not closed.
	 */
	public static ArrayList<String> readTextStream (InputStream sIn) throws IOException {
		
		ArrayList<String> res = new ArrayList<String> ();
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(sIn));
		String cur_line;
		while ((cur_line = reader.readLine())!=null) {
			res.add(cur_line);
		}
		
		return res;
	}	
	
	static Bitmap getScaled(File file, long file_len, long max_size) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The sample size is 2 to the power of (int)(log2(sqrt(file_len/max_size))) + 1. The
		// square root turns the byte ratio into a per-side factor, since inSampleSize shrinks
		// width and height alike. For 4,000,000 bytes and a 1,000,000 limit: sqrt(4)=2, log2=1, +1
		// gives 2^2 = 4. For 1,500,000 bytes: log2(1.22)≈0.29 truncates to 0, giving 2^1 = 2.
		options.inSampleSize = (int) Math.pow(2,((int) ((Math.log10(Math.sqrt(((double) file_len)/((double)max_size)))/Math.log10(2)) + 1)));
		// Ratios well under 1 give a negative exponent and a sample size of 1, so the minimum is
		// forced to 2 and every call shrinks the image.
		if (options.inSampleSize <=1) options.inSampleSize = 2; 
		FileInputStream sIn = new FileInputStream(file);
		Bitmap res = BitmapFactory.decodeStream(sIn, null, options);		
		sIn.close();
		return res;
	}	
	
	public static String exportToSD(File src) throws IOException {
		return exportToSD(src, src.getName());
	}

	/**
	 * Copies into the external storage root, overwriting a file of the same name, and returns the
	 * new file's path.
	 */
	public static String exportToSD(File src, String new_name) throws IOException {
		File dest = new File (Environment.getExternalStorageDirectory(),new_name);
		copyFile(dest, src);
		return dest.getPath();
	}	
	
	
	
	public static File getDataFilesFolder(Context ctx) {
		return ctx.getFilesDir();
	}

	
	/**
	 * Writes into the app's private files folder, replacing any file with that name.
	 */
	public static void writeDataFile (Context ctx, byte[] data, String name) throws IOException {
		final int BUFFER_SIZE = 1024 * 4;
		byte[] buffer = new byte[BUFFER_SIZE];
		
		ByteArrayInputStream sIn = new ByteArrayInputStream(data); 
	    FileOutputStream fOut = new FileOutputStream(new File(FileUtils.getDataFilesFolder(ctx), name));
	    
	    BufferedOutputStream out = new BufferedOutputStream(fOut, BUFFER_SIZE);
	    
	    int bytes_read = 0;
	    
	    try {
	    	while ((bytes_read = sIn.read(buffer, 0, BUFFER_SIZE)) != -1) out.write(buffer, 0, bytes_read);
	    
	    	out.flush();
	    } finally {
	    	out.close();
	    }
	    	    
	}
	
	public static boolean fileExists(Context ctx, String name) throws IOException {
		File file = new File(FileUtils.getDataFilesFolder(ctx), name);
		return file.exists();
	}

	/**
	 * ZipInputStream reports -1 at the end of the current entry, so this copies exactly one entry
	 * and leaves the zip stream open for the next.
	 */
	static void unZipFile(ZipInputStream zipInputStream, File cur_file) throws IOException {
		final int BUFFER_SIZE = 1024 * 4;
		byte[] buffer = new byte[BUFFER_SIZE];
		
		FileOutputStream fOut = new FileOutputStream (cur_file);
	    BufferedOutputStream out = new BufferedOutputStream(fOut, BUFFER_SIZE);
	    int bytes_read = 0;	    
	    try {
	    	while ((bytes_read = zipInputStream.read(buffer, 0, BUFFER_SIZE)) != -1) out.write(buffer, 0, bytes_read);	
	    	out.flush();
	    } finally {
	    	out.close();
	    }
	}
	
	
	public static void unZip(byte[] zip_bytes, File dest_folder) throws Exception {
		unZip(new ZipInputStream(new BufferedInputStream(new ByteArrayInputStream(zip_bytes))), dest_folder);
	}
	
	/**
	 * On failure both streams are closed quietly before the original exception is rethrown.
	 */
	public static void unZip(File zip_file, File dest_folder) throws Exception {
		FileInputStream sIn = null; ZipInputStream zipInputStream = null; 
		try {
			sIn = new FileInputStream(zip_file);
			zipInputStream = new ZipInputStream(new BufferedInputStream(sIn));
			unZip(zipInputStream, dest_folder);
			zipInputStream.close();
			sIn.close();
		} catch (Exception ex) {
			if (sIn!=null) try {
				sIn.close();
			} catch (Exception ex1) {};
			if (zipInputStream!=null) try {
				zipInputStream.close();
			} catch (Exception ex1) {};
			throw ex;
		}
	}
	
	/**
	 * Parent folders are created only by directory entries, so a file entry needs its folder's
	 * entry earlier in the archive or an existing folder. The zip stream is closed on both success
	 * and failure.
	 */
	public static void unZip(ZipInputStream zipInputStream, File dest_folder) throws Exception {
		try {
			ZipEntry zipEntry = null;

			while ((zipEntry = zipInputStream.getNextEntry()) != null)
			{

				// Get the name of the zip entry
				String zipEntryName = zipEntry.getName();

				File cur_file = new File(dest_folder,zipEntryName);	    			

				// refuse entries that would end up outside the destination folder
				if (!cur_file.getCanonicalPath().startsWith(dest_folder.getCanonicalPath() + File.separator))
					throw new IOException("invalid zip entry");

				if (zipEntry.isDirectory()) {				
					cur_file.mkdirs();				
				}			
				else unZipFile(zipInputStream, cur_file);		
			}

			zipInputStream.close();
			
		} catch (Exception ex) {
			if (zipInputStream!=null) try {
				zipInputStream.close();
			} catch (Exception ex1) {};
			throw ex; 
		}
	}
	
	/**
	 * Copies in 1 KB chunks until end of stream; neither stream is closed.
	 */
	public static void copyStream(InputStream is, OutputStream os) throws IOException
	{
		final int bufferSize = 1024;
		byte[] bytes=new byte[bufferSize];
		for(;;)
		{
			int count = is.read(bytes, 0, bufferSize);
			if (count==-1) break;
			os.write(bytes, 0, count);
		}
	}
	
	
	/**
	 * Any existing file is replaced. Only the output stream is closed; the input stays with the
	 * caller.
	 */
	public static void write(File f, InputStream is) throws Exception
	{
		if (f.exists()) f.delete();
		f.createNewFile();
		OutputStream os = new FileOutputStream(f);
		try {
			copyStream(is, os);
		} finally {
			os.close();
		}
	}
	
}
