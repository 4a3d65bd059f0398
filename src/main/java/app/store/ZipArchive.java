/*
 * Reads a zip archive held fully in memory. The bytes come from a file connection or a class
 * resource, and the central directory is parsed into ZipEntry objects. readEntry then returns one
 * entry's bytes, either copied when stored or decoded by the DEFLATE inflater in this class. All
 * parsing shares the cursor offset into data, which readShort, readInt, readData and skip advance.
 * Inflation is a state machine over a 32 KiB circular window, a small output buffer and a bit
 * buffer; readEntry resets it before each compressed entry and drains output after each refill.
 */
package app.store;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Zip archive for reading
 */
public final class ZipArchive {

	/**
	 * Entries found in the central directory, directories left out; index 0 holds this archive
	 * object unless a META-INF/MANIFEST.MF entry replaced it.
	 */
	public Vector entries;
	public byte[] data;
	/**
	 * Circular history of recent output for back-references; positions wrap with the mask 32767,
	 * so the length must stay a power of two.
	 */
	private byte[] window = new byte[32768];
	/**
	 * Decoded bytes between readPos and outPos wait for readEntry; inflate stops once 300 or fewer
	 * bytes are free, leaving room for one more symbol's output.
	 */
	private byte[] output;
	/**
	 * windowPos is the next window write, outPos the end of decoded output, outStart where the
	 * current inflate call began writing.
	 */
	private int windowPos, outPos, outStart;
	/**
	 * remaining counts stored-block bytes still to copy; readPos marks what readEntry has consumed
	 * from output.
	 */
	private int remaining, readPos, dataLength;
	private int blockType;
	private boolean lastBlock;
	private long bytesOut;
	private boolean eof;
	/**
	 * Inflater phase: 0 reads a block header, 1 decodes block data, 2 handles the end of the final
	 * block, 3 means finished.
	 */
	private byte state;
	private byte[] readBuf = new byte[8];
	/**
	 * bits[0] holds pending input bits, lowest first, and bits[1] counts how many are valid.
	 */
	private long[] bits;
	private short[] litTable, distTable;
	/**
	 * Read cursor into data, shared by every parsing and reading method.
	 */
	int offset;

	/**
	 * Names starting with '/' load as class resources, others open as file connection URLs; a null
	 * from either loader makes the private constructor throw.
	 */
	public ZipArchive(String name) throws IOException {
		this(name.startsWith("/") ? readResource(name) : readFile(name));
	}

	/**
	 * Returns the whole file, or null when it is missing, a directory, unreadable or any read
	 * fails; once opened, the connection is closed on every path.
	 */
	private static byte[] readFile(String name) {
		FileConnection in = null;
		try {
			in = (FileConnection) Connector.open(name, Connector.READ);
			if (!in.exists() || in.isDirectory() || !in.canRead()) {
				return null;
			}
			byte[] buf = new byte[(int) in.fileSize()];
			DataInputStream di = in.openDataInputStream();
			try {
				di.readFully(buf);
			} finally {
				di.close();
			}
			return buf;
		} catch (Throwable e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Throwable e) {
				}
			}
		}
	}

	private static byte[] readResource(String name) {
		// name.getClass() is String, and the leading '/' makes the resource path absolute.
		InputStream in = name.getClass().getResourceAsStream(name);
		if (in != null) {
			try {
				DataInputStream di = new DataInputStream(in);
				// The array is sized by available(), which is taken as the full resource length.
				byte[] buf = new byte[in.available()];
				di.readFully(buf);
				di.close();
				return buf;
			} catch (Throwable e) {
			} finally {
				try {
					in.close();
				} catch (Throwable ignore) {
				}
			}
		}
		return null;
	}

	private ZipArchive(byte[] data) throws IOException {
		// An archive must be longer than the 22-byte end-of-central-directory record.
		if (data == null || data.length < 23) {
			throw new IOException();
		}
		this.data = data;
		this.dataLength = data.length;
		if (!readCentralDirectory()) {
			throw new IOException();
		}

		eof = false;
		state = 0;
		bits = new long[2];
		windowPos = 0;
		bytesOut = 0;
		outPos = 0;
		outStart = 0;
		readPos = 0;

		litTable = new short[9 * 128];
		distTable = new short[128];
		output = new byte[4 * 331];
	}

	/**
	 * Drops the archive bytes and tables; a later readEntry fails on the null data and returns
	 * null.
	 */
	public final void close() {
		data = null;
		entries = null;
		bits = null;
		litTable = null;
		distTable = null;
	}

	/**
	 * Copies len window bytes from pos, split in two when the range reaches the end; e.g. pos
	 * 32760, len 20 copies 8 bytes from the end, then 12 from index 0.
	 */
	private void copyFromWindow(int pos, int len, byte[] buf, int off) {
		if (pos + len < window.length) {
			System.arraycopy(window, pos, buf, off, len);
		} else {
			System.arraycopy(window, pos, buf, off, window.length - pos);
			System.arraycopy(window, 0, buf, (window.length - pos) + off, len
					- (window.length - pos));
		}
	}

	/**
	 * Writes len bytes into the window at pos, wrapping past the end to index 0 the same way
	 * copyFromWindow reads.
	 */
	private void copyToWindow(int pos, int len, byte[] buf, int off) {
		if (len + pos < window.length) {
			System.arraycopy(buf, off, window, pos, len);
		} else {
			System.arraycopy(buf, off, window, pos, window.length - pos);
			System.arraycopy(buf, off + (window.length - pos), window, 0, len
					- (window.length - pos));
		}
	}

	/**
	 * Fills output until free space drops to 300 bytes, input runs out or the final block ends.
	 * Unread bytes are first shifted to the front so the free space is one contiguous run.
	 */
	private void inflate() throws IOException {
		byte[] output = this.output;
		System.arraycopy(output, readPos, output, 0, outPos - readPos);
		outPos -= readPos;
		readPos = 0;
		outStart = outPos;

		// With no stored bytes pending and under 15 bits buffered, top up before the loop tests
		// for input.
		if (remaining == 0 && bits[1] < 15) {
			fillBits();
		}
		while (output.length - outPos > 300
				&& (bits[1] > 0 || remaining > 0)
				&& state != 3) {
			// Reads the block header, 1 bit final flag then 2-bit type, and prepares that block's
			// tables or stored length.
			if (state == 0) {
				int[] ldcodes = new int[30];
				int[] ldsymbols = new int[30];
				byte[] ldbits = new byte[30];
				int[] lcodes = new int[286];
				int[] lsymbols = new int[286];
				byte[] lbits = new byte[286];
				lastBlock = readBits(1) == 1;
				blockType = readBits(2);
				if (blockType == 3) {
					throw new IllegalArgumentException();
				} else if (blockType == 1) {
					ZipWriter.setupFixedTrees(lcodes, lbits, ldcodes, ldbits);
					for (int i = 0; i < lsymbols.length; i++) {
						lsymbols[i] = i;
					}
					for (int i = 0; i < ldsymbols.length; i++) {
						ldsymbols[i] = i;
					}
					ZipWriter.buildDecodeTree(lcodes, lbits, lsymbols, litTable);
					ZipWriter.buildDecodeTree(ldcodes, ldbits, ldsymbols, distTable);
				} else if (blockType == 2) {
					// Dynamic block: HLIT, HDIST and HCLEN arrive with offsets 257, 1 and 4 added.
					byte[] codeLengthLengths = new byte[19];
					int hlit = readBits(5) + 257;
					int hdist = readBits(5) + 1;
					int hclen = readBits(4) + 4;
					int[] codeLengthOrder = { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15 };
					int[] codeLengthSymbols = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18 };
					int[] codeLengthCodes = new int[19];
					// Code-length code lengths come as 3-bit values in the permuted order; unsent
					// ones stay 0.
					for (int i = 0; i < hclen; i++) {
						codeLengthLengths[codeLengthOrder[i]] = (byte) readBits(3);
					}
					// As with the literal and distance tables below, lengths become canonical
					// codes, are reversed and built into a decode table.
					ZipWriter.assignCanonicalCodes(codeLengthCodes, codeLengthLengths);
					ZipWriter.reverseCodes(codeLengthCodes, codeLengthLengths);
					short[] codeTable = new short[76];
					ZipWriter.buildDecodeTree(codeLengthCodes, codeLengthLengths, codeLengthSymbols, codeTable);
					// Cleared so symbols past HLIT or HDIST keep length 0.
					for (int i = 0; i < lbits.length; i++) {
						lbits[i] = 0;
					}
					for (int i = 0; i < ldbits.length; i++) {
						ldbits[i] = 0;
					}
					byte length = 0;
					// One run covers both tables, crossing into distances at hlit: 0-15 set a
					// length, 16 repeats the previous length 3-6 times, 17 writes 3-10 zeros, 18
					// writes 11-138 zeros. Example: symbol 18 with extra bits 5 writes 16 zeros.
					for (int i = 0; i < hlit + hdist;) {
						if (bits[1] < 15) {
							fillBits();
						}
						int symbol = ZipWriter.decodeSymbol(bits, codeTable);
						int repeat = symbol;
						if (symbol < 16) {
							repeat = 1;
							length = (byte) symbol;
						} else if (symbol == 16) {
							repeat = readBits(2) + 3;
						} else if (symbol == 17) {
							repeat = readBits(3) + 3;
							length = 0;
						} else if (symbol == 18) {
							repeat = readBits(7) + 11;
							length = 0;
						}
						for (int i2 = 0; i2 < repeat; i2++) {
							if (i < hlit) {
								lbits[i] = length;
							} else {
								ldbits[i - hlit] = length;
							}
							i++;
						}
					}
					ZipWriter.assignCanonicalCodes(lcodes, lbits);
					for (int i = 0; i < lsymbols.length; i++) {
						lsymbols[i] = i;
					}
					ZipWriter.reverseCodes(lcodes, lbits);
					ZipWriter.buildDecodeTree(lcodes, lbits, lsymbols, litTable);
					for (int i = 0; i < ldsymbols.length; i++) {
						ldsymbols[i] = i;
					}
					ZipWriter.assignCanonicalCodes(ldcodes, ldbits);
					ZipWriter.reverseCodes(ldcodes, ldbits);
					ZipWriter.buildDecodeTree(ldcodes, ldbits, ldsymbols, distTable);
				} else {
					// Stored block: drop bits to the next byte boundary, then LEN and its
					// complement NLEN must sum to 0xffff.
					readBits((int) (bits[1] & 7));
					remaining = readBits(8);
					remaining |= readBits(8) << 8;
					if (bits[1] < 15) {
						fillBits();
					}
					int nlen = (readBits(8))
							| ((readBits(8)) << 8);
					if (remaining + nlen != 0xffff) {
						throw new IOException("3");
					}
					// bytes already held in the bit buffer go out first
					while (bits[1] != 0 && remaining > 0) {
						int value = readBits(8);
						window[windowPos] = (byte) value;
						windowPos++;
						windowPos &= 32768 - 1;
						output[outPos] = (byte) value;
						outPos++;
						remaining--;
					}
				}
				state = 1;
			}
			if (state == 1) {
				// Stored data is copied from the archive as far as output space allows and
				// mirrored into the window for later back-references.
				if (blockType == 0) {
					if (remaining > 0) {
						int n = remaining;
						if (output.length - outPos <= n) {
							n = output.length - outPos;
						}
						n = readData(output, outPos, n);
						copyToWindow(windowPos, n, output, outPos);
						outPos += n;
						windowPos += n;
						windowPos &= 32768 - 1;
						remaining -= n;
					} else {
						// An exhausted stored block ends the stream if it was final, otherwise the
						// next header is read.
						if (lastBlock) {
							state = 2;
						} else {
							state = 0;
						}
						if (bits[1] < 15) {
							fillBits();
						}
					}
				} else {
					if (bits[1] < 15) {
						fillBits();
					}
					// Symbols below 256 are literal bytes, 256 ends the block and 257-285 start a
					// length/distance pair.
					int symbol = ZipWriter.decodeSymbol(bits, litTable);
					if (symbol < 256) {
						window[windowPos] = (byte) symbol;
						windowPos++;
						windowPos &= 32768 - 1;
						output[outPos] = (byte) symbol;
						outPos++;
					} else if (symbol == 256) {
						if (lastBlock) {
							state = 2;
						} else {
							state = 0;
						}
					} else if (symbol > 285) {
						throw new IOException("1");
					} else {
						// lengthBase holds pairs of extra-bit count and base; symbol 266 reads
						// lengthBase[18] extra bits and adds lengthBase[19].
						int len = ZipWriter.lengthBase[(symbol - 257) * 2];
						len = readBits(len) + ZipWriter.lengthBase[(symbol - 257) * 2 + 1];
						if (bits[1] < 15) {
							fillBits();
						}
						symbol = ZipWriter.decodeSymbol(bits, distTable);
						// distBase is laid out the same way, indexed by distance symbol.
						int dist = ZipWriter.distBase[symbol * 2];
						dist = readBits(dist) + ZipWriter.distBase[symbol * 2 + 1];
						// start is where the match begins in the window, wrapped to stay
						// non-negative.
						int start = windowPos - dist;
						start += start < 0 ? window.length : 0;
						// Copying whole chunks of dist bytes from the same start, then the
						// remainder, repeats the pattern when the match overlaps itself; e.g. len
						// 10, dist 3 gives three 3-byte copies then 1 byte.
						for (int i = 0; i < len / dist; i++) {
							copyFromWindow(start, dist, output, outPos);
							copyToWindow(windowPos, dist, output, outPos);
							outPos += dist;
							windowPos += dist;
							windowPos &= (window.length - 1);
						}
						int n = len % dist;
						copyFromWindow(start, n, output, outPos);
						copyToWindow(windowPos, n, output, outPos);
						outPos += n;
						windowPos += n;
						windowPos &= (window.length - 1);
					}
					if (bits[1] < 15) {
						fillBits();
					}
				}
			}
			// After the final block: record the total, align to a byte and consume 8 more bytes;
			// state 3 stops the loop.
			if (state == 2) {
				state = 3;
				// The running total is kept modulo 2^32.
				bytesOut = (bytesOut + outPos - outStart) & 0xffffffffL;
				readBits((int) (bits[1] & 7));
				readBits(8);
				readBits(8);
				readBits(8);
				readBits(8);
				readBits(8);
				readBits(8);
				readBits(8);
				readBits(8);
			}
		}
		// State 3 is excluded because state 2 already added this call's output.
		if (state != 3) {
			bytesOut = (bytesOut + outPos - outStart) & 0xffffffffL;
		}
	}

	/**
	 * Returns and drops the lowest n buffered bits, refilling first when fewer than n are held;
	 * the int mask needs n below 32.
	 */
	private int readBits(long n) {
		if (n == 0) {
			return 0;
		}
		if (bits[1] < n) {
			fillBits();
		}
		int r = (int) (bits[0] & ((1 << (int) n) - 1));
		bits[0] >>>= (int) n;
		bits[1] -= n;
		return r;
	}

	/**
	 * Appends whole bytes above the held bits, reading 7 minus held/8 bytes so the total stays at
	 * most 63 bits; e.g. 10 bits held reads 6 bytes, giving 58. At end of data it sets eof and
	 * adds nothing.
	 */
	private void fillBits() {
		if (!eof) {
			byte[] bytes = readBuf;
			int len = (int) (8 - bits[1] / 8 - 1);
			int n;
			if ((n = readData(bytes, 0, len)) == -1) {
				eof = true;
			}
			for (int i = 0; i < n; i++) {
				// Clear that byte lane before OR-ing in the unsigned byte.
				bits[0] &= ~(255L << ((int) bits[1]));
				if (bytes[i] < 0) {
					bits[0] |= (long) (bytes[i] + 256) << ((int) bits[1]);
				} else {
					bits[0] |= (long) (bytes[i]) << ((int) bits[1]);
				}
				bits[1] += 8;
			}
		}
	}

	/**
	 * Returns how many of len bytes are left after offset, or -1 when none remain.
	 */
	private int available(int len) {
		int i = dataLength - offset;
		if (i == 0) {
			return -1;
		}
		if (len > i) {
			return i;
		}
		return len;
	}

	final void skip(int n) {
		offset += n;
	}

	/**
	 * Copies up to len bytes from offset into the given array and advances offset; returns the
	 * count, or -1 at end of data.
	 */
	private int readData(byte[] data, int off, int len) {
		int n;
		if ((n = available(len)) > 0) {
			System.arraycopy(this.data, offset, data, off, n);
			offset += n;
		}
		return n;
	}

	final int readShort() {
		// Little-endian 16-bit value; offset advances by 2, and readInt likewise reads 32 bits.
		return (data[offset++] & 0xff) | ((data[offset++] & 0xff) << 8);
	}

	private int readInt() {
		return (data[offset++] & 0xff) | ((data[offset++] & 0xff) << 8)
				| ((data[offset++] & 0xff) << 16)
				| ((data[offset++] & 0xff) << 24);
	}

	/**
	 * Reads central header
	 */
	private boolean readCentralDirectory() {
		// Scans backwards from the last position a 22-byte end record can start, looking for its
		// signature 0x504b0506; a stop below index 20 counts as not found.
		final int offset = dataLength - 22;
		byte[] data = this.data;

		int i = offset;
		while (i > 0) {
			if (data[i] == 80
					&& data[i + 1] == 75
					&& data[i + 2] == 5
					&& data[i + 3] == 6) {
				break;
			}
			i--;
		}

		if (i < 20) {
			return false;
		}

		// Bytes 16-19 of the end record hold the central directory's start, which becomes the
		// cursor.
		this.offset = i + 16;
		this.offset = readInt();
		entries = new Vector();

		Vector entries = this.entries;
		// Slot 0 is held by this object so a manifest found later can take index 0.
		entries.addElement(this);
		while (true) {
			// The 4 signature bytes are read big-endian to compare with 0x504b0102; any other
			// value ends the directory.
			if ((((data[this.offset++] & 0xff) << 24)
					| ((data[this.offset++] & 0xff) << 16)
					| ((data[this.offset++] & 0xff) << 8)
					| (data[this.offset++] & 0xff)) != 0x504b0102) {
				break;
			}

			ZipEntry e = new ZipEntry(null);
			// Skips the version made-by and version-needed fields.
			skip(4);
			e.flags = readShort();
			e.method = (short) readShort();
			e.modTime = readInt();
			e.crc = readInt();
			e.compressedSize = readInt();
			e.size = readInt();

			e.nameLength = readShort();
			int extraLength = readShort();
			int commentLength = readShort();

			// Skips disk number and internal and external attributes to reach the local header
			// offset.
			skip(8);
			e.offset = readInt();
			// The name is decoded with the default charset and backslashes become slashes;
			// nameLength keeps the raw byte count.
			e.name = new String(this.data, this.offset, e.nameLength)
					.replace('\\', '/');
			e.nameBytes = e.name.getBytes();
			skip(e.nameLength);

			if (!e.isDirectory()) {
				if (e.name.equals("META-INF/MANIFEST.MF")) {
					entries.setElementAt(e, 0);
				} else {
					entries.addElement(e);
				}
			}
			skip(extraLength + commentLength);
		}

		return true;
	}

	/**
	 * Returns the entry's uncompressed bytes, or null on an implausible size or any error. Local
	 * header offset 26 holds the name and extra lengths, which are skipped to reach the data;
	 * method 8 is inflated, any other method is copied as stored.
	 */
	public final byte[] readEntry(ZipEntry entry) {
		byte[] array = null;
		offset = entry.offset + 26;
		try {
			int uncompressedSize = entry.size;
			int n = 0;
			skip(readShort() + readShort());
			int method = entry.method;
			// stored data cannot be longer than what follows the header,
			// and deflate expands each input byte to at most 1032 bytes
			long limit = (long) dataLength - offset;
			if (method == 8) {
				limit *= 1032L;
			}
			if (uncompressedSize < 0 || uncompressedSize > limit) {
				return null;
			}
			array = new byte[uncompressedSize];
			if (method == 8) {
				// Each compressed entry starts with fresh inflater state.
				reset();
				while (uncompressedSize - n > 0) {
					// inflate runs up to twice while unread output is short of output.length -
					// 300, then the buffered bytes are copied out, capped at what the entry still
					// needs.
					if (outPos - readPos < output.length - 300) {
						inflate();
					}
					if (outPos - readPos < output.length - 300) {
						inflate();
					}
					final int buffered = outPos - readPos;
					final int count = (uncompressedSize - n > buffered)
							? buffered : uncompressedSize - n;
					System.arraycopy(output, readPos, array, n, count);
					// without progress the position steps back until the copy fails
					n += count != 0 ? count : -1;
					readPos += count;
				}
			} else {
				// A stored copy takes at most what remains of the archive, leaving any shortfall
				// zero in array.
				if ((n = available(uncompressedSize)) > 0) {
					System.arraycopy(data, offset, array, 0, n);
					offset += n;
				}
			}
		} catch (Throwable e) {
			return null;
		}

		return array;
	}

	/**
	 * Clears stream position and bit state only; the window and decode tables keep their contents.
	 */
	private void reset() {
		eof = false;
		state = 0;
		bits = new long[2];
		windowPos = 0;
		bytesOut = 0;
		outPos = 0;
		outStart = 0;
		readPos = 0;
	}

}
