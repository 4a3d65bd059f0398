/*
 * Helpers that write test archives with ZipOutputStream, make compressible text, place files under
 * MicroEmulator's c root and read archives back with ZipFile.
 */
package app.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** Archives written and checked with java.util.zip, for the tests. */
final class Zips {

	/**
	 * This value lies outside Deflater's levels, -1 to 9, so it cannot clash with one.
	 */
	static final int STORED = -2;

	/** The file behind file:///c/name, where MicroEmulator keeps it. */
	static File file(String name) {
		File dir = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");
		dir.mkdirs();
		return new File(dir, name);
	}

	static byte[] text(int lines) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lines; i++) {
			// The numbers cycle modulo 1013, so lines repeat: i = 0 gives 0, and i = 145 gives
			// 1015 % 1013 = 2.
			sb.append("line ").append(i * 7 % 1013).append(" of the text\n");
		}
		return sb.toString().getBytes();
	}

	/** Writes names[i] with data[i] at levels[i], a Deflater level or STORED. */
	static void write(File f, String[] names, byte[][] data, int[] levels) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
			for (int i = 0; i < names.length; i++) {
				java.util.zip.ZipEntry e = new java.util.zip.ZipEntry(names[i]);
				// ZipOutputStream needs the CRC and size of a stored entry before putNextEntry,
				// because it writes them into the local header.
				if (levels[i] == STORED) {
					CRC32 crc = new CRC32();
					crc.update(data[i]);
					e.setMethod(java.util.zip.ZipEntry.STORED);
					e.setCrc(crc.getValue());
					e.setSize(data[i].length);
				} else {
					// The level stays on the stream for each later deflated entry; -1 is
					// Deflater.DEFAULT_COMPRESSION.
					out.setLevel(levels[i]);
				}
				out.putNextEntry(e);
				out.write(data[i]);
				out.closeEntry();
			}
		}
	}

	static void assertJdkReads(File f, String[] names, byte[][] data) throws IOException {
		try (ZipFile zip = new ZipFile(f)) {
			// Comparing the entry count as well means an extra entry in the archive fails the
			// check.
			assertEquals(names.length, zip.size());
			for (int i = 0; i < names.length; i++) {
				assertArrayEquals(names[i], data[i], zip.getInputStream(zip.getEntry(names[i])).readAllBytes());
			}
		}
	}

}
