/*
 * Runs ZipDemo.main on a one-entry archive and has the JDK confirm that the output holds exactly
 * that entry, unchanged, plus demo.txt with its fixed text.
 */
package app.store;

import java.io.IOException;

import org.junit.Test;

import app.store.example.ZipDemo;

public class ZipDemoTest {

	@Test
	public void copiesTheArchiveAndAddsAnEntry() throws IOException {
		byte[] data = "copied unchanged".getBytes();
		Zips.write(Zips.file("in.zip"), new String[] { "in.txt" }, new byte[][] { data }, new int[] { -1 });
		ZipDemo.main(new String[] { "file:///c/in.zip", "file:///c/out.zip" });
		Zips.assertJdkReads(Zips.file("out.zip"), new String[] { "in.txt", "demo.txt" },
				new byte[][] { data, "Written by ZipDemo with ZipWriter.\n".getBytes() });
	}

}
