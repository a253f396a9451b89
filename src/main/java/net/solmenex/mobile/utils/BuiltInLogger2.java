/*
 * Keeps plain text logs in the app's private files directory, one .log file per name from
 * FileUtils.getNameByDate, and reads, zips, sends, trims or deletes them. addLog and addErr append
 * timestamped entries to the current file. getLogFiles is the shared finder that the read, zip,
 * clear and limit methods all go through, with a flag to leave the current file out. Most methods
 * catch every exception and return nothing, null or an empty array instead of throwing.
 */
package net.solmenex.mobile.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.solmenex.mobile.ui.BaseForm;

public class BuiltInLogger2 {

	/**
	 * Archives and logs in the files directory are told apart only by these suffixes.
	 */
	static final String ZIP_FILE_EXT = ".zip";
	static final String LOG_FILE_EXT = ".log";

	/**
	 * Deletes each .zip in the files directory, including those zipFolder writes; the results of
	 * delete are ignored.
	 */
	public static void clearZipFiles(Context ctx) {

		File[] _files = ctx.getFilesDir().listFiles();

		for (int i = 0; i < _files.length; i++) {
			if (_files[i].getName().endsWith(ZIP_FILE_EXT))
				_files[i].delete();
		}

	}

	/**
	 * With ignore_current true the current date's log is kept; with false every .log file is
	 * deleted. Errors are swallowed.
	 */
	public static void clearLogs(Context ctx, boolean ignore_current) {
		try {

			File[] files = getLogFiles(ctx, ignore_current);

			for (int i = 0; i < files.length; i++) {
				files[i].delete();
			}

		} catch (Exception e) {
		}

	}

	/**
	 * Joins all logs in listing order, each one preceded by its file name on its own line. Returns
	 * null if any read fails, dropping the text gathered so far. Bytes are decoded with the
	 * platform default charset.
	 */
	public static String logsText(Context ctx) {
		try {

			byte[] data = new byte[4096];

			ByteArrayOutputStream bOut = new ByteArrayOutputStream();

			File[] _files = getLogFiles(ctx, false);

			for (int i = 0; i < _files.length; i++) {

				if (_files[i].getName().endsWith(LOG_FILE_EXT)) {
					FileInputStream fileInput = new FileInputStream(_files[i]);
					BufferedInputStream origin = new BufferedInputStream(
							fileInput, data.length);

					bOut.write(_files[i].getName().getBytes());
					bOut.write("\n".getBytes());

					int count;

					// Copies through the 4096-byte buffer until read returns -1 at end of file.
					while ((count = origin.read(data, 0, data.length)) != -1) {
						bOut.write(data, 0, count);
					}
					origin.close();
				}

			}

			return new String(bOut.toByteArray());

		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Writes a date-named zip with one entry per log, each entry named after its file. Returns
	 * null on failure or when no logs were found; in that case the empty archive is still written.
	 */
	public static File zipFolder(Context ctx, boolean ignore_current) {
		try {

			byte[] data = new byte[4096];

			String zip_name = FileUtils.getNameByDate() + ZIP_FILE_EXT;

			FileOutputStream dest = ctx.openFileOutput(zip_name,
					Context.MODE_PRIVATE);

			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
					dest));

			File[] _files = getLogFiles(ctx, ignore_current);

			for (int i = 0; i < _files.length; i++) {

				FileInputStream fi = new FileInputStream(_files[i]);
				BufferedInputStream origin = new BufferedInputStream(fi,
						data.length);

				ZipEntry entry = new ZipEntry(_files[i].getName());
				out.putNextEntry(entry);
				int count;

				while ((count = origin.read(data, 0, data.length)) != -1) {
					out.write(data, 0, count);
				}
				origin.close();
			}

			// Closing finishes the last entry and writes the archive's directory; before this the
			// file is not a readable zip.
			out.close();

			if (_files.length == 0)
				return null;

			return new File(ctx.getFilesDir(), zip_name);

		} catch (Exception e) {
		}
		return null;
	}

	public static void sendLogFiles(Context ctx, String subject,
			boolean zipped, boolean clear) {

		try {

			Intent intent = new Intent(Intent.ACTION_SEND);

			// The subject gets the current GMT date string appended, so "Logs" is followed by the
			// date.
			intent.putExtra(Intent.EXTRA_SUBJECT, subject + new Date().toGMTString());
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "logs@mail.example" });

			// If zipFolder returns null, Uri.fromFile throws, the exception is swallowed, and
			// nothing is sent or cleared.
			if (zipped) {
				intent.putExtra(Intent.EXTRA_STREAM,
						Uri.fromFile(zipFolder(ctx, false)));
				intent.setType("application/zip");
			} else {

				String txt = logsText(ctx);

				intent.putExtra(Intent.EXTRA_TEXT, txt);

				intent.setType("text/plain");
			}

			ctx.startActivity(intent);

			// Cleared only once the send has started, so a failed start keeps the logs.
			if (clear) {
				clearLogs(ctx, false);
			}

		} catch (Exception e) {
		}

	}

	/**
	 * Never returns null: any exception yields an empty array. The order follows listFiles, which
	 * is unspecified.
	 */
	public static File[] getLogFiles(Context ctx, boolean ignore_current) {
		File[] files = null;
		try {

			// Rebuilds the current log's name; ignore_current skips only the file whose name
			// matches it exactly.
			String today_file_name = FileUtils.getNameByDate() + LOG_FILE_EXT;

			ArrayList<File> files_found = new ArrayList<File>();

			File[] _files = ctx.getFilesDir().listFiles();

			for (int i = 0; i < _files.length; i++) {

				if (_files[i].getName().endsWith(LOG_FILE_EXT))// .log
				{

					if (ignore_current
							&& today_file_name.equals(_files[i].getName())) {
						// skip today's log
					} else {
						files_found.add(_files[i]);
					}

				}

			}

			files = new File[files_found.size()];

			for (int i = 0; i < files.length; i++)
				files[i] = files_found.get(i);

		} catch (Exception e) {
			files = new File[0];
		}
		return files;

	}

	/**
	 * Sorts in place, oldest modification time first, and returns the same array. The three-way
	 * comparison avoids the overflow that casting a long difference to int could cause.
	 */
	static File[] sortByDate(File[] files) {

		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File entry1, File entry2) {
				long modified1 = entry1.lastModified();
				long modified2 = entry2.lastModified();
				return modified1 < modified2 ? -1 : (modified1 > modified2 ? 1 : 0);
			}
		});

		return files;
	}

	/**
	 * Today's log is excluded from the count and never deleted here. The newest max_count are
	 * kept, and the older ones deleted.
	 */
	public static void limitLogs(Context ctx, int max_count) {

		try {

			File[] files = getLogFiles(ctx, true);

			if (files.length > max_count) {

				files = sortByDate(files);

				// Example: 7 older logs with max_count 5, so i runs over 5 and 6 and deletes
				// files[0] and files[1], the two oldest.
				for (int i = max_count; i < files.length; i++) {
					files[i - max_count].delete();
				}

			}

		} catch (Exception e) {
		}

	}

	public static void addLog(BaseForm ctx, String txt) {
		addLog((Context) ctx, txt);
	}

	/**
	 * The bytes are decoded with the platform default charset before they are logged.
	 */
	public static void addLog(BaseForm ctx, byte[] txt) {
		addLog((Context) ctx, new String(txt));
	}

	/**
	 * Appends the text, after its time, to today's log file. Failures are swallowed.
	 */
	public static synchronized void addLog(Context ctx, String txt) {
		// The method is synchronized on the class, so concurrent calls in this process append
		// whole entries one after another.
		try {
			FileOutputStream out = ctx.openFileOutput(FileUtils.getNameByDate()
					+ LOG_FILE_EXT, Context.MODE_APPEND);
			// Each entry is Date.toString, a colon and a space, the text, and a newline.
			out.write((new Date().toString() + ": " + txt + "\n").getBytes());
			out.close();
		} catch (Exception e) {
		}
	}

	public static void addErr(BaseForm ctx, Throwable e) {
		addErr((Context) ctx, e);
	}

	/**
	 * A null throwable becomes an empty-message exception so the header can still be written. The
	 * entry holds the message (the text null if it has none) and the class name, then each frame's
	 * class, method, file and line number on separate lines, all written as one log entry.
	 */
	public static void addErr(Context ctx, Throwable e) {

		StringBuilder buf = new StringBuilder();

		if (e == null) {
			e = new Exception("");
		}

		buf.append(e.getMessage());
		buf.append("\n");
		buf.append(e.getClass().getName());

		StackTraceElement[] traces = e.getStackTrace();

		if (traces != null) {
			for (int i = 0; i < traces.length; i++) {
				buf.append("\n");
				buf.append(traces[i].getClassName());
				buf.append("\n");
				buf.append(traces[i].getMethodName());
				buf.append("\n");
				buf.append(traces[i].getFileName());
				buf.append("\n");
				buf.append(traces[i].getLineNumber());
				buf.append("\n");
			}
		}

		addLog(ctx, buf.toString());

	}

}
