/*
 * Checks BuiltInLogger2 against files in the app's files directory. addLog and addErr append to a
 * file named by FileUtils.getNameByDate plus ".log". zipFolder packs the earlier logs into a .zip
 * with the same base name. limitLogs deletes the oldest earlier files by modification time while
 * keeping today's log.
 */
package net.solmenex.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.solmenex.mobile.utils.BuiltInLogger2;
import net.solmenex.mobile.utils.FileUtils;

import org.junit.Test;

/**
 * The logger's rules: the day's log file, zipping and limiting the logs.
 */
public class LoggerTest extends AppTestCase {

	@Test
	public void addLogAppendsToTheDaysFile() throws Exception {
		BuiltInLogger2.addLog(app, "one");
		BuiltInLogger2.addErr(app, new IllegalStateException("broken"));
		File today = new File(app.getFilesDir(), FileUtils.getNameByDate() + ".log");
		String text = new String(Files.readAllBytes(today.toPath()), StandardCharsets.UTF_8);
		// Each entry starts with a prefix ending in ": ". An error writes its message, then the
		// exception class, then the class, method, file and line of the top stack frame, one per
		// line; (?s) lets the final .* match the remaining frames across lines.
		assertTrue(text, text.matches("(?s)[^\n]+: one\n[^\n]+: broken\njava.lang.IllegalStateException\n"
				+ "net.solmenex.mobile.LoggerTest\naddLogAppendsToTheDaysFile\nLoggerTest.java\n\\d+\n.*"));
	}

	@Test
	public void zipTakesTheLogsAndLimitKeepsTheNewestButToday() throws Exception {
		// With no log files yet, zipFolder returns null.
		assertNull(BuiltInLogger2.zipFolder(app, false));
		// The modification times rise from older to newer, and that order, not the file names,
		// decides which file is oldest.
		File older = log("01012020.log", 1000000000000L);
		File old = log("02012020.log", 1100000000000L);
		File newer = log("03012020.log", 1200000000000L);
		BuiltInLogger2.addLog(app, "today");

		// The zip holds only the three seeded files; today's log, written just above, is not
		// included.
		File zip = BuiltInLogger2.zipFolder(app, true);
		assertEquals(new File(app.getFilesDir(), FileUtils.getNameByDate() + ".zip"), zip);
		String[] entries = new String[3];
		ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
		for (int i = 0; i < 3; i++) {
			ZipEntry entry = in.getNextEntry();
			// Each entry is keyed as name=content, and log() wrote each file's own name as its
			// content.
			entries[i] = entry.getName() + "=" + new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		assertNull(in.getNextEntry());
		in.close();
		// Sorted because the test does not fix the order of the zip entries.
		Arrays.sort(entries);
		assertArrayEquals(new String[] { "01012020.log=01012020.log", "02012020.log=02012020.log", "03012020.log=03012020.log" },
				entries);

		// With a limit of 2, only the file with the lowest modification time is removed, and
		// today's log stays.
		BuiltInLogger2.limitLogs(app, 2);
		assertTrue(!older.exists() && old.exists() && newer.exists());
		assertTrue(new File(app.getFilesDir(), FileUtils.getNameByDate() + ".log").exists());
	}

	private File log(String name, long modified) throws Exception {
		File file = new File(app.getFilesDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(name.getBytes(StandardCharsets.UTF_8));
		out.close();
		file.setLastModified(modified);
		return file;
	}
}
