/*
 * Writes archives with ZipWriter and checks them with the JDK's ZipFile, and in the empty-entry
 * case with ZipArchive too. The cases cover data fed in several writes, an entry with no writes,
 * raw copies from another archive followed by a new entry, and a constructor failure.
 */
package app.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class ZipWriterTest {

	/** Writes each entry's data in pieces of 7000 bytes. */
	private static void write(String url, String[] names, byte[][] data) throws IOException {
		ZipWriter writer = new ZipWriter(url);
		for (int i = 0; i < names.length; i++) {
			writer.putNextEntry(names[i]);
			// For example, 150000 bytes go in as 21 pieces of 7000 and a last piece of 3000, while
			// an empty array makes no write call at all.
			for (int off = 0; off < data[i].length; off += 7000) {
				writer.write(Arrays.copyOfRange(data[i], off, Math.min(data[i].length, off + 7000)));
			}
		}
		writer.close();
	}

	@Test
	public void writesDeflatedEntriesThatTheJdkReads() throws IOException {
		byte[] random = new byte[150000];
		new Random(2).nextBytes(random);
		byte[] run = new byte[80000];
		// An 80000-byte run of a single value, next to the incompressible random data above.
		Arrays.fill(run, (byte) 0xff);
		String[] names = { "text.txt", "random.bin", "run.bin" };
		byte[][] data = { Zips.text(3000), random, run };
		write("file:///c/written.zip", names, data);
		Zips.assertJdkReads(Zips.file("written.zip"), names, data);
	}

	@Test
	public void writesAnEmptyEntry() throws IOException {
		String[] names = { "a.txt", "empty.txt", "b.txt" };
		byte[][] data = { Zips.text(10), new byte[0], Zips.text(20) };
		write("file:///c/empty.zip", names, data);
		Zips.assertJdkReads(Zips.file("empty.zip"), names, data);
		ZipArchive archive = new ZipArchive("file:///c/empty.zip");
		for (int i = 0; i < names.length; i++) {
			// Index i + 1 skips slot 0, which holds the archive itself when there is no manifest.
			assertArrayEquals(names[i], data[i], archive.readEntry((ZipEntry) archive.entries.elementAt(i + 1)));
		}
	}

	@Test
	public void copiesEntriesRawThenAddsOne() throws IOException {
		String[] names = { "stored.txt", "deflated.txt", "added.txt" };
		byte[][] data = { Zips.text(5), Zips.text(2000), "added after the copies".getBytes() };
		Zips.write(Zips.file("source.zip"), Arrays.copyOf(names, 2), data, new int[] { Zips.STORED, -1 });
		ZipArchive source = new ZipArchive("file:///c/source.zip");
		ZipWriter writer = new ZipWriter("file:///c/copy.zip");
		// Slot 1 is stored and slot 2 is deflated, so raw copying is checked for both methods.
		writer.addRawEntry((ZipEntry) source.entries.elementAt(1), source);
		writer.addRawEntry((ZipEntry) source.entries.elementAt(2), source);
		writer.putNextEntry(names[2]);
		writer.write(data[2]);
		writer.close();
		Zips.assertJdkReads(Zips.file("copy.zip"), names, data);
	}

	@Test(expected = IOException.class)
	public void folderThatDoesNotExistThrows() throws IOException {
		// The constructor itself must throw, before any entry is added.
		new ZipWriter("file:///c/no/such/folder/out.zip");
	}

}
