/*
 * Builds archives with java.util.zip through Zips and checks that ZipArchive, opened from a file:
 * URL, lists their entries and inflates their data byte for byte. Slot 0 of entries holds the
 * manifest when there is one, and otherwise the archive object itself, so the other entries start
 * at index 1.
 */
package app.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.zip.Deflater;

import org.junit.Test;

public class ZipArchiveTest {

	@Test
	public void listsEntriesWithTheManifestFirst() throws IOException {
		byte[] b = "b".getBytes();
		// The manifest is written last, yet the assertions below expect it at slot 0, with the
		// other entries after it in written order.
		Zips.write(Zips.file("listed.zip"), new String[] { "a.txt", "dir/b.txt", "META-INF/MANIFEST.MF" },
				new byte[][] { b, b, "Manifest-Version: 1.0\n".getBytes() }, new int[] { -1, -1, -1 });
		ZipArchive archive = new ZipArchive("file:///c/listed.zip");
		assertEquals(3, archive.entries.size());
		assertEquals("META-INF/MANIFEST.MF", archive.entries.elementAt(0).toString());
		assertEquals("a.txt", archive.entries.elementAt(1).toString());
		assertEquals("dir/b.txt", archive.entries.elementAt(2).toString());

		Zips.write(Zips.file("plain.zip"), new String[] { "a.txt" }, new byte[][] { b }, new int[] { -1 });
		archive = new ZipArchive("file:///c/plain.zip");
		assertSame(archive, archive.entries.elementAt(0));
		assertEquals("a.txt", archive.entries.elementAt(1).toString());
	}

	@Test
	public void extractsStoredAndEachKindOfDeflateBlock() throws IOException {
		byte[] random = new byte[100000];
		// A fixed seed keeps the random bytes, and so the compressed output, the same on every
		// run.
		new Random(1).nextBytes(random);
		String[] names = { "stored", "fixed", "dynamic", "random", "uncompressed" };
		byte[][] data = { Zips.text(3), "a few dozen bytes, coded with fixed codes".getBytes(),
				Zips.text(4000), random, Zips.text(3000) };
		// Deflater.NO_COMPRESSION still writes a deflated entry, made of stored blocks, while
		// STORED writes the entry with no deflate at all.
		Zips.write(Zips.file("kinds.zip"), names, data,
				new int[] { Zips.STORED, -1, -1, -1, Deflater.NO_COMPRESSION });
		ZipArchive archive = new ZipArchive("file:///c/kinds.zip");
		for (int i = 0; i < names.length; i++) {
			ZipEntry entry = (ZipEntry) archive.entries.elementAt(i + 1);
			assertEquals(names[i], entry.name);
			assertArrayEquals(names[i], data[i], archive.readEntry(entry));
		}
	}

	@Test
	public void missingOrNonZipFileThrows() throws IOException {
		try (FileOutputStream out = new FileOutputStream(Zips.file("text.txt"))) {
			out.write(Zips.text(3));
		}
		// Both must fail in the constructor: one file is absent, and the other is plain text with
		// no zip structure.
		for (String name : new String[] { "file:///c/missing.zip", "file:///c/text.txt" }) {
			try {
				new ZipArchive(name);
				fail(name);
			} catch (IOException expected) {
			}
		}
	}

}
