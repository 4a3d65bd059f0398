package app.store.example;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class ZipDemoTest {

	@Test
	public void copiesTheArchiveAndAddsAnEntry() throws IOException {
		File dir = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");
		dir.mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(dir, "in.zip")))) {
			out.putNextEntry(new java.util.zip.ZipEntry("in.txt"));
			out.write("copied unchanged".getBytes());
		}
		ZipDemo.main(new String[] { "file:///c/in.zip", "file:///c/out.zip" });
		try (ZipFile zip = new ZipFile(new File(dir, "out.zip"))) {
			assertEquals("copied unchanged", new String(zip.getInputStream(zip.getEntry("in.txt")).readAllBytes()));
			assertEquals(2, zip.size());
			zip.getInputStream(zip.getEntry("demo.txt")).readAllBytes();
		}
	}

}
