/*
 * Checks FileUtil's tail, append and zip helpers on files in the app's cache directory, including
 * sources that do not exist. It also checks that compressFile finishes, and keeps what is left,
 * when a file reports a length longer than its content. The second test compresses on a daemon
 * thread joined for at most 10 s, so a copy that never ends fails the test instead of hanging it.
 */
package com.telmezo.lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telmezo.custom.TelmezoTestCase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class FileUtilTest extends TelmezoTestCase {

	@Test
	public void tailsAppendsAndCompressesFiles() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		File log = write(new File(dir, "a.log"), "1\n2\n3\n4\n5\n");
		File missing = new File(dir, "missing.log");

		// tailFile keeps the last n lines: 3 of the 5 lines give "3\n4\n5\n", asking for 10 gives
		// the whole file, and a missing file gives null.
		assertEquals("3\n4\n5\n", FileUtil.tailFile(log, 3));
		assertEquals("1\n2\n3\n4\n5\n", FileUtil.tailFile(log, 10));
		assertNull(FileUtil.tailFile(missing, 3));

		File joined = write(new File(dir, "joined.log"), "0\n");
		// The log's content is added after the existing "0\n"; appending a missing source returns
		// false.
		assertTrue(FileUtil.appendFile(joined, log));
		assertEquals("0\n1\n2\n3\n4\n5\n", read(joined));
		assertFalse(FileUtil.appendFile(joined, missing));

		File zip = new File(dir, "logs.zip");
		// The entry name in the archive is the third argument, not the source file name.
		assertTrue(FileUtil.compressFile(zip, joined, "logs.txt"));
		ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
		ZipEntry entry = in.getNextEntry();
		assertEquals("logs.txt", entry.getName());
		// With the \A delimiter, Scanner reads the whole entry as one token.
		assertEquals("0\n1\n2\n3\n4\n5\n", new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		in.close();
		// A missing source makes compressFile return false.
		assertFalse(FileUtil.compressFile(new File(dir, "none.zip"), missing, "none.txt"));
	}

	@Test
	public void aFileThatGotShorterWhileCompressedKeepsWhatIsLeft() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		final File log = write(new File(dir, "rotated.log"), "kept\n");
		// The length read before the copy is that of the file before it was cut
		final File rotated = new File(log.getPath()) {
			@Override
			public long length() {
				// Reports 100 bytes more than the file holds: 105 for the 5 bytes of "kept\n".
				return log.length() + 100;
			}
		};

		final File zip = new File(dir, "rotated.zip");
		final boolean[] compressed = new boolean[1];
		Thread compressing = new Thread(() -> compressed[0] = FileUtil.compressFile(zip, rotated, "logs.txt"));
		// As a daemon, a thread stuck in the copy cannot keep the JVM alive after the test has
		// failed.
		compressing.setDaemon(true);
		compressing.start();
		compressing.join(10000);
		assertFalse("still compressing", compressing.isAlive());
		assertTrue(compressed[0]);
		ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
		in.getNextEntry();
		// The entry holds only the 5 bytes still in the file, not the 105 that were reported.
		assertEquals("kept\n", new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		in.close();
	}

	private static File write(File file, String text) throws Exception {
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
		return file;
	}

	private static String read(File file) throws Exception {
		Scanner scanner = new Scanner(file, "UTF-8").useDelimiter("\\A");
		String text = scanner.next();
		scanner.close();
		return text;
	}
}
