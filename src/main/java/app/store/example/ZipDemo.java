package app.store.example;

import java.io.IOException;

import app.store.ZipArchive;
import app.store.ZipEntry;
import app.store.ZipWriter;

/**
 * Lists the archive at the file: URL args[0], copies its entries unchanged into a new archive at
 * args[1] and adds one deflated entry there.
 */
public final class ZipDemo {

	public static void main(String[] args) throws IOException {
		ZipArchive in = new ZipArchive(args[0]);
		ZipWriter out = new ZipWriter(args[1]);
		int copied = 0;
		for (int i = 0; i < in.entries.size(); i++) {
			// The list can hold the archive itself in slot 0 when there is no manifest, so only
			// ZipEntry elements are copied.
			if (in.entries.elementAt(i) instanceof ZipEntry) {
				ZipEntry entry = (ZipEntry) in.entries.elementAt(i);
				// read before copying: addRawEntry moves the entry's offset to the new archive
				byte[] data = in.readEntry(entry);
				// -1 stands for a null result from readEntry.
				System.out.println(entry.name + " " + (data == null ? -1 : data.length));
				out.addRawEntry(entry, in);
				copied++;
			}
		}
		// Added after the copies, so it sits behind them in the new archive.
		out.putNextEntry("demo.txt");
		out.write("Written by ZipDemo with ZipWriter.\n".getBytes());
		out.close();
		System.out.println("wrote " + args[1] + ": " + copied + " entries copied, demo.txt added");
	}

}
