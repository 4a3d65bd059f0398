/*
 * Describes one archive entry: name, sizes, CRC, method, flags, time and local header offset,
 * filled by ZipArchive from the central directory.
 */
package app.store;

/**
 * Zip archive entry for reading
 */
public final class ZipEntry {

	public int flags;
	public short method;
	public int modTime;
	public int crc;
	public int size, compressedSize;
	public String name;
	byte[] nameBytes = null;
	public int nameLength;
	public int offset; // local header offset

	public ZipEntry(String name) {
		// A null name leaves nameBytes null and nameLength 0.
		if ((this.name = name) != null) {
			this.name = this.name.replace('\\', '/');
			nameBytes = this.name.getBytes();
			nameLength = nameBytes.length;
		}
	}

	public final boolean isDirectory() {
		return name.endsWith("/");
	}

	public final String toString() {
		return name;
	}

}
