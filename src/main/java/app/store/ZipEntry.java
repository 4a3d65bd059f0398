package app.store;

/**
 * Zip archive entry for reading
 */
public final class ZipEntry {

	public int modTime;
	public short method;
	public int crc;
	public int compressedSize;
	public int size, uncompressedSize;
	public String name;
	byte[] nameBytes = null;
	public int nameLength;
	public int offset; // local header offset

	public ZipEntry(String name) {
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
