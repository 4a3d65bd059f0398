/*
 * Checks that ZipArchive, loaded through MicroEmulator's MIDlet class loader, finds an archive by
 * resource path, lists and inflates its entry, and throws IOException for an absent one.
 */
package app.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.Injected;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;

/** Opens "/name.zip" as a MIDlet does, with the library loaded by MicroEmulator's MIDlet loader. */
public class ZipResourceTest {

	@Rule
	public TemporaryFolder jar = new TemporaryFolder();

	@Test
	public void opensAnArchiveBundledAsAResource() throws Exception {
		byte[] data = Zips.text(500);
		Zips.write(new File(jar.getRoot(), "name.zip"), new String[] { "inside.txt" }, new byte[][] { data },
				new int[] { -1 });
		MIDletClassLoader loader = new MIDletClassLoader(getClass().getClassLoader());
		loader.disableClassPreporcessing(Injected.class);
		loader.addClassURL("org.microemu.Injected");
		// Adds the library's code location, so ZipArchive and ZipEntry are defined by this loader
		// rather than by the test's.
		loader.addURL(ZipArchive.class.getProtectionDomain().getCodeSource().getLocation());
		// Putting the temporary folder on the loader's path is what lets "/name.zip" resolve as a
		// resource.
		loader.addURL(jar.getRoot().toURI().toURL());
		// This is a static field, so it stays set after this test ends.
		MIDletResourceLoader.classLoader = loader;

		// Classes defined by this loader differ from the test's own ZipArchive, so they are
		// reached only by reflection; a cast would throw ClassCastException.
		Class<?> archiveClass = loader.loadClass("app.store.ZipArchive");
		Class<?> entryClass = loader.loadClass("app.store.ZipEntry");
		Constructor<?> open = archiveClass.getConstructor(String.class);
		Object archive = open.newInstance("/name.zip");
		Vector<?> entries = (Vector<?>) archiveClass.getField("entries").get(archive);
		assertEquals("inside.txt", entries.elementAt(1).toString());
		assertArrayEquals(data, (byte[]) archiveClass.getMethod("readEntry", entryClass).invoke(archive, entries.elementAt(1)));
		try {
			open.newInstance("/absent.zip");
			throw new AssertionError("opened /absent.zip");
		} catch (InvocationTargetException e) {
			assertTrue(e.getCause() instanceof IOException);
		}
	}

}
