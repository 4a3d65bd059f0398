/*
 * Writes a ZIP archive to a file opened through the file connection API, either storing each
 * entry's bytes as they are or compressing them with DEFLATE. Callers construct the writer, then
 * for each entry call putNextEntry followed by write, or copy an already compressed entry with
 * addRawEntry, and finish with close, which writes the central directory; starting a new entry
 * first closes the open one. Bytes written to a compressed entry collect in a lookahead buffer,
 * compress finds LZ77 matches through per-quarter hash tables over a 32 KB window and buffers
 * literal and match symbols, and flushBlock turns them into Huffman coded blocks through
 * writeBits. Every writer method advances one running byte offset that headers record as
 * positions, so closeEntry can patch a local header still held in the buffer and otherwise appends
 * a data descriptor.
 */
package app.store;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import unnamed.PipeList;

public final class ZipWriter
{
    /**
     * Symbols of the current dynamic block: a literal takes one byte (a literal 0xFF takes two,
     * the second being zero) and a match takes seven bytes; flushBlock decodes this layout again.
     */
    private byte[] symbols;
    /**
     * Ring buffer of the most recent bytes already coded; the positions stored in the hash tables
     * index into it.
     */
    private byte[] window;
    /**
     * Bytes used in symbols; flushBlock sets it back to zero.
     */
    private int symbolCount;
    /**
     * Next write position in window, wrapping to zero at the window length.
     */
    private int windowPos;
    /**
     * One table per quarter of the window, mapping a three-byte key to the window positions where
     * those bytes occurred; reset fills indexes 0 to 3, and compress picks one by windowPos
     * divided by a quarter of the window length.
     */
    private PipeList[] hashTables = new PipeList[5];
    /**
     * Input bytes not yet coded; while an entry is open, compress leaves the last 300 of them so
     * keys and match comparisons can read past the current position.
     */
    private byte[] lookahead;
    private int lookaheadLen;
    /**
     * Number of leading lookahead bytes already coded; they are shifted out only at the start of
     * the next compress call.
     */
    private int consumed;
    /**
     * Bit writer state: index 0 holds the pending bits that do not yet make a whole byte, index 1
     * how many of them there are.
     */
    private int[] bitState;
    /**
     * Codes and lengths of the block being written, already bit-reversed for writeBits; they stay
     * in place until the next flushBlock so the end-of-block code of this block can still be
     * written with them.
     */
    private int[] literalCodes;
    private byte[] literalLengths;
    private int[] distCodes;
    private byte[] distLengths;
    /**
     * Symbol counts gathered for the next dynamic block; flushBlock clears them after writing that
     * block's trees.
     */
    private int[] literalFreq;
    private int[] distFreq;
    /**
     * Zero until the first block header of an entry is written; flushBlock then sets it, so each
     * later block first ends the previous one.
     */
    private int status;
    /**
     * When set, the next block header carries the final-block bit.
     */
    private boolean lastBlock;
    /**
     * When false, compress emits only literals and keeps no window or hash entries.
     */
    private boolean useLz77;
    /**
     * Block type written into each header: 2 selects dynamic Huffman trees built per block, 1 the
     * fixed trees.
     */
    private int blockType;

    /**
     * Table for the standard reflected CRC-32 that ZIP headers carry, one value per byte.
     */
    private static final int[] crcTable;

    /**
     * When set, close writes the central directory; when clear, closeEntry of a compressed entry
     * writes the checksum and size itself and closes the file.
     */
    private boolean writeCentralDirectory;
    private FileConnection file;
    static final int[] lengthBase;
    static final int[] distBase;
    /**
     * ZipEntry objects in the order they were started, read by close to build the central
     * directory.
     */
    private Vector entries;
    /**
     * Running CRC-32 of the uncompressed bytes of the open entry.
     */
    private int crc;
    private ZipEntry currentEntry;
    private int method;
    /**
     * Uncompressed byte count of the open entry.
     */
    private int size;
    /**
     * Archive offset of the open entry's first data byte, so closeEntry can derive the compressed
     * size.
     */
    private int dataStart;
    private OutputStream out;
    /**
     * Pending output bytes; outCount says how many are filled.
     */
    private byte[] outBuffer;
    private int outCount;
    /**
     * Total bytes handed to the output so far, buffered or not.
     */
    private int offset;

    static
    {
        final int[] table = crcTable = new int[256];
        // Each table value is its index run through eight shift steps, xoring in the polynomial
        // whenever the low bit was set.
        for (int k = 0; k < 256; ++k)
        {
            int value = k;
            int bit = 8;
            while (--bit >= 0)
            {
                if ((value & 0x1) != 0)
                    value = 0xEDB88320 ^ value >>> 1;
                else
                    value >>>= 1;
            }
            table[k] = value;
        }
        // pairs of (extra bits, base length) for the length codes 257..285
        lengthBase = new int[] {
            0, 3, 0, 4, 0, 5, 0, 6, 0, 7, 0, 8, 0, 9, 0, 10,
            1, 11, 1, 13, 1, 15, 1, 17, 2, 19, 2, 23, 2, 27, 2, 31,
            3, 35, 3, 43, 3, 51, 3, 59, 4, 67, 4, 83, 4, 99, 4, 115,
            5, 131, 5, 163, 5, 195, 5, 227, 0, 258
        };
        // pairs of (extra bits, base distance) for the distance codes 0..29
        distBase = new int[] {
            0, 1, 0, 2, 0, 3, 0, 4, 1, 5, 1, 7, 2, 9, 2, 13,
            3, 17, 3, 25, 4, 33, 4, 49, 5, 65, 5, 97, 6, 129, 6, 193,
            7, 257, 7, 385, 8, 513, 8, 769, 9, 1025, 9, 1537, 10, 2049, 10, 3073,
            11, 4097, 11, 6145, 12, 8193, 12, 12289, 13, 16385, 13, 24577
        };
    }

    /**
     * Continues a CRC-32 over len bytes of buf from off; the value is complemented on entry and
     * exit, so 0 starts a new checksum and one call's result can be passed straight into the next.
     */
    private static int updateCrc(int crc, final byte[] buf, int off, int len)
    {
        crc = ~crc;
        final int[] table = ZipWriter.crcTable;
        while (--len >= 0)
        {
            // The low byte of crc xor the input byte selects the table value for that byte.
            crc = (table[(crc ^ buf[off++]) & 0xFF] ^ crc >>> 8);
        }
        return ~crc;
    }

    /**
     * Opens the file for writing, emptying it or creating it, and allocates all compressor state;
     * any failure closes the connection and ends in an IOException without a cause.
     */
    public ZipWriter(final String filename) throws IOException
    {
        FileConnection fc = null;
        boolean opened = false;
        try
        {
            // truncate fails when the file does not exist, and create is tried then.
            if ((fc = (FileConnection) Connector.open(filename, Connector.WRITE)) != null)
            {
                try
                {
                    fc.truncate(0L);
                    opened = true;
                }
                catch (Throwable e)
                {
                    try
                    {
                        fc.create();
                        opened = true;
                    }
                    catch (Throwable e2)
                    {
                    }
                }
                if (opened)
                {
                    this.file = fc;
                    this.out = fc.openOutputStream();
                    // Output buffer of 32768 bytes; closeEntry can patch a local header only while
                    // the header and the entry's data all still sit in this buffer.
                    this.outBuffer = new byte[32768];
                    this.outCount = 0;
                    this.offset = 0;
                    // 8 is the ZIP method number for DEFLATE; 0 would store bytes unchanged.
                    this.method = 8;
                    this.writeCentralDirectory = true;
                    this.entries = new Vector();
                    this.currentEntry = null;
                    this.bitState = new int[2];
                    // 1324 bytes leave 1024 bytes to code per round on top of the 300 that
                    // compress holds back.
                    this.lookahead = new byte[1324];
                    this.literalFreq = new int[286];
                    this.distFreq = new int[30];
                    this.window = new byte[32768];
                    this.useLz77 = true;
                    this.symbols = new byte[8192];
                    this.reset();
                }
                else
                {
                    fc.close();
                }
            }
        }
        catch (Throwable t)
        {
            opened = false;
            if (fc != null)
                try
                {
                    fc.close();
                }
                catch (Throwable t2)
                {
                }
        }
        if (!opened)
        {
            throw new IOException();
        }
    }

    /**
     * Prepares a new entry: the first block will be dynamic, status 0 stops flushBlock from
     * writing an end-of-block code before the first header, and fresh hash tables keep matches
     * from reaching positions recorded for earlier entries.
     */
    private void reset()
    {
        this.blockType = 2;
        this.status = 0;
        for (int k = 0; k < 4; k++)
        {
            this.hashTables[k] = new PipeList();
        }
        this.lastBlock = false;
    }

    /**
     * Codes the lookahead bytes up to the end limit, buffering symbols or writing them directly,
     * and records in consumed how far it got; with compressAll false the last 300 bytes wait for
     * more input, with true everything is coded.
     */
    private void compress(final boolean compressAll) throws IOException
    {
        if (this.consumed != 0)
        {
            // Moves the uncoded tail to the front, so the positions used below always start at
            // zero.
            System.arraycopy(this.lookahead, this.consumed, this.lookahead, 0, this.lookaheadLen - this.consumed);
            this.lookaheadLen -= this.consumed;
            this.consumed = 0;
        }
        // Example: 1324 buffered bytes give end 1024 unless compressAll; with fewer than 300 bytes
        // end is not positive and nothing is coded.
        final int end = compressAll ? this.lookaheadLen : (this.lookaheadLen - 300);
        final int[] currentMatch = new int[2];
        final int[] lastMatch = new int[2];
        int pos = 0;
        while (pos < end)
        {
            int distance = 0;
            int matchLen = 1;
            // Matching needs three bytes from pos on, hence pos must stay two bytes short of end.
            if (this.useLz77 && pos < end - 2)
            {
                final int[] candidate = new int[2];
                currentMatch[1] = 0;
                // Every quarter table is searched, since a key can have positions in any part of
                // the window.
                for (int tableIdx = 0; tableIdx < 4; tableIdx++)
                {
                    final PipeList hashTable = this.hashTables[tableIdx];
                    // Each signed byte plus 0x80 lands in 0 to 255, so the three bytes pack into a
                    // 24-bit key without overlap; for the bytes 97, 98, 99 the key is 225 << 16 |
                    // 226 << 8 | 227.
                    final int key = 0x80 + this.lookahead[pos] << 16 | 0x80 + this.lookahead[pos + 1] << 8 | 0x80 + this.lookahead[pos + 2];
                    final int bucket;
                    if (hashTable.powerOfTwo)
                    {
                        // When powerOfTwo is set, the length is treated as a power of two and
                        // masked; otherwise the key is reduced modulo the length. Growth below
                        // keeps the same form.
                        bucket = key & Integer.MAX_VALUE & hashTable.records.length - 1;
                    }
                    else
                    {
                        bucket = (key & Integer.MAX_VALUE) % hashTable.records.length;
                    }
                    Node node = hashTable.records[bucket];
                    while (node != null && node.key != key)
                    {
                        node = node.next;
                    }
                    // A node with this exact key means its stored positions already match the
                    // first three bytes, so comparison below starts at length 3.
                    if (node != null && node.count != 0)
                    {
                        int bestIdx = 0;
                        int bestLen = 0;
                        // Positions are tried newest first, and the search stops early at the
                        // longest allowed length, 258.
                        for (int i = node.count - 1; i >= 0; --i)
                        {
                            int len = 3;
                            for (; len < 258 && pos + len < this.lookahead.length; ++len)
                            {
                                final int windowIdx;
                                // The offset is taken modulo the distance, so a match that runs
                                // past the current position repeats the bytes it copies; with a
                                // stored position 100 and windowPos 102, length 3 compares
                                // window[101].
                                if (node.positions[i] < this.windowPos)
                                {
                                    windowIdx = (node.positions[i] + len % (this.windowPos - node.positions[i])) % this.window.length;
                                }
                                else
                                {
                                    // Same rule for a stored position ahead of windowPos, where
                                    // the distance wraps round the window end.
                                    windowIdx = (node.positions[i] + len % (this.windowPos + this.window.length - node.positions[i])) % this.window.length;
                                }
                                if (this.lookahead[pos + len] != this.window[windowIdx])
                                {
                                    break;
                                }
                            }
                            if (len > bestLen)
                            {
                                bestIdx = i;
                                bestLen = len;
                                if (len == 258)
                                {
                                    break;
                                }
                            }
                        }
                        // Distance back from windowPos, wrapped into the window length; windowPos
                        // 5 and a stored position 32760 in a 32768-byte window give 13.
                        candidate[0] = (this.windowPos - node.positions[bestIdx] + this.window.length) % this.window.length;
                        candidate[1] = bestLen;
                        // Keeps the longest match found across the four tables.
                        if (candidate[1] > currentMatch[1])
                        {
                            currentMatch[0] = candidate[0];
                            currentMatch[1] = candidate[1];
                        }
                    }
                }
                if (currentMatch[1] != 0)
                {
                    // a match longer than any kept so far is only remembered; a literal is emitted for now
                    if (currentMatch[1] > lastMatch[1])
                    {
                        lastMatch[0] = currentMatch[0];
                        lastMatch[1] = currentMatch[1];
                    }
                    else
                    {
                        distance = currentMatch[0];
                        matchLen = currentMatch[1];
                    }
                }
            }
            // At the end of input a match may not run past the last byte, so its length is cut to
            // what remains.
            if (compressAll && end - pos < matchLen)
            {
                matchLen = end - pos;
            }
            // DEFLATE matches are at least three bytes long; shorter ones go out as literal bytes.
            if (matchLen > 2)
            {
                // Example: matchLen 20 finds base 19 at index 12, giving length code 269 with
                // extra value 1; distance 100 finds base 97 at index 13 with extra value 3.
                final int lengthIdx = findCodeIndex(ZipWriter.lengthBase, matchLen);
                final int lengthCode = lengthIdx + 257;
                final byte lengthExtra = (byte) (matchLen - ZipWriter.lengthBase[(lengthIdx << 1) + 1]);
                final int distIdx = findCodeIndex(ZipWriter.distBase, distance);
                final int distExtra = distance - ZipWriter.distBase[(distIdx << 1) + 1];
                if (this.symbols.length != 0)
                {
                    // a match is buffered as 0xFF, length code - 255, length extra bits,
                    // distance code and three bytes of distance extra bits
                    this.symbols[this.symbolCount] = -1;
                    this.symbols[this.symbolCount + 1] = (byte) (lengthCode - 255);
                    this.symbols[this.symbolCount + 2] = lengthExtra;
                    this.symbols[this.symbolCount + 3] = (byte) distIdx;
                    this.symbols[this.symbolCount + 4] = (byte) distExtra;
                    this.symbols[this.symbolCount + 5] = (byte) (distExtra >> 8);
                    this.symbols[this.symbolCount + 6] = (byte) (distExtra >> 16);
                    // Six here plus the common increment below make seven bytes per match.
                    this.symbolCount += 6;
                    this.literalFreq[lengthCode]++;
                    this.distFreq[distIdx]++;
                }
                else
                {
                    // Direct writing uses whichever code tables are current.
                    this.writeBits(this.literalCodes[lengthCode], this.literalLengths[lengthCode]);
                    this.writeBits(lengthExtra, (byte) ZipWriter.lengthBase[2 * (lengthCode - 257)]);
                    this.writeBits(this.distCodes[distIdx], this.distLengths[distIdx]);
                    this.writeBits(distExtra, (byte) ZipWriter.distBase[distIdx << 1]);
                }
            }
            else
            {
                final int literal = this.lookahead[pos] & 0xFF;
                if (this.symbols.length != 0)
                {
                    this.literalFreq[literal]++;
                    this.symbols[this.symbolCount] = (byte) literal;
                    if (literal == 255)
                    {
                        // a literal 0xFF is followed by a zero to tell it apart from a match
                        this.symbolCount++;
                        this.symbols[this.symbolCount] = 0;
                    }
                }
                else
                {
                    this.writeBits(this.literalCodes[literal], this.literalLengths[literal]);
                }
            }
            if (this.symbols.length != 0)
            {
                this.symbolCount++;
                // The eight-byte margin leaves room for the next symbol, at most seven bytes,
                // before the buffer must be turned into a block.
                if (this.symbolCount + 8 > this.symbols.length)
                {
                    this.flushBlock();
                }
            }
            if (this.useLz77)
            {
                // Every coded byte, literal or part of a match, enters the window and has its key
                // recorded, so later matches can point into it.
                for (int l = 0; l < matchLen; ++l)
                {
                    this.window[this.windowPos] = this.lookahead[pos + l];
                    final PipeList list = this.hashTables[this.windowPos / (this.window.length / 4)];
                    // The key reads two bytes past pos + l, which the 300-byte margin keeps inside
                    // the buffered input while an entry is open.
                    final int key = 0x80 + this.lookahead[pos + l] << 16 | 0x80 + this.lookahead[pos + l + 1] << 8 | 0x80 + this.lookahead[pos + l + 2];
                    // windowPos stays below 32768, so it fits a short without turning negative.
                    final short position = (short) this.windowPos;
                    // Grows the table once more than 75 percent of its bucket count is in use; 13
                    // keys in 16 buckets give 81 and grow it to 32 buckets.
                    if (list.size * 100 / list.records.length > 75)
                    {
                        final int newLength;
                        if (list.powerOfTwo)
                        {
                            newLength = list.records.length << 1;
                        }
                        else
                        {
                            newLength = (list.records.length << 1) - 1;
                        }
                        final Node[] newRecords = new Node[newLength];
                        for (int r = 0; r < list.records.length; ++r)
                        {
                            Node node = list.records[r];
                            // Each node is detached and appended to the tail of its new chain, so
                            // nodes sharing a bucket keep their relative order.
                            while (node != null)
                            {
                                final int bucket;
                                if (list.powerOfTwo)
                                {
                                    bucket = node.key & Integer.MAX_VALUE & newLength - 1;
                                }
                                else
                                {
                                    bucket = (node.key & Integer.MAX_VALUE) % newLength;
                                }
                                Node tail = newRecords[bucket];
                                if (tail != null)
                                {
                                    while (tail.next != null)
                                    {
                                        tail = tail.next;
                                    }
                                    tail.next = node;
                                }
                                else
                                {
                                    newRecords[bucket] = node;
                                }
                                final Node moved = node;
                                node = node.next;
                                moved.next = null;
                            }
                        }
                        list.records = newRecords;
                    }
                    final int bucket;
                    if (list.powerOfTwo)
                    {
                        bucket = key & Integer.MAX_VALUE & list.records.length - 1;
                    }
                    else
                    {
                        bucket = (key & Integer.MAX_VALUE) % list.records.length;
                    }
                    Node node = list.records[bucket];
                    Node last = null;
                    while (node != null && node.key != key)
                    {
                        last = node;
                        node = node.next;
                    }
                    if (node != null)
                    {
                        // count is the number of stored positions; the array doubles when it fills.
                        ++node.count;
                        // When this fills the last slot the array doubles, so the store below
                        // always has room.
                        if (node.count == node.positions.length)
                        {
                            final short[] positions = new short[node.positions.length << 1];
                            System.arraycopy(node.positions, 0, positions, 0, node.positions.length);
                            node.positions = positions;
                        }
                        node.positions[node.count - 1] = position;
                    }
                    else
                    {
                        // A new key starts with room for three positions.
                        final Node added = new Node(key, new short[3]);
                        added.positions[0] = position;
                        added.count++;
                        list.records[bucket] = added;
                        ++list.size;
                        if (last != null)
                        {
                            last.next = added;
                        }
                    }
                    // The window advances one byte per coded byte; crossing a quarter boundary
                    // starts overwriting that quarter.
                    if (++(this.windowPos) % (this.window.length / 4) == 0)
                    {
                        if (this.windowPos == this.window.length)
                        {
                            this.windowPos = 0;
                        }
                        // entering a new quarter of the window drops the positions stored for it
                        final PipeList cleared = this.hashTables[this.windowPos / (this.window.length / 4) % 4];
                        for (int r = 0; r < cleared.records.length; ++r)
                        {
                            cleared.records[r] = null;
                        }
                        cleared.size = 0;
                    }
                }
            }
            pos += matchLen;
        }
        // Bytes up to pos are shifted out at the start of the next call; a final match may carry
        // pos past end.
        this.consumed = pos;
    }

    /**
     * Appends the low count bits of value least significant bit first after the pending bits,
     * emits every whole byte to the output buffer and keeps the rest; with 3 pending bits and 7
     * new ones, one byte goes out and 2 bits stay pending. value must fit in count bits.
     */
    private void writeBits(final int value, final byte count) throws IOException
    {
        final int bits = this.bitState[0];
        final int used = this.bitState[1];
        // Clears the target bit range of the old state before merging in value at the current bit
        // position.
        int pending = bits & ~((1 << count) - 1 << used) | value << used;
        int total;
        for (total = used + count; total >= 8; total -= 8)
        {
            final int b = pending & 0xFF;
            if (this.outBuffer.length < this.outCount + 1)
            {
                this.flushBuffer();
            }
            ++(this.offset);
            this.outBuffer[this.outCount++] = (byte) b;
            pending >>>= 8;
        }
        this.bitState[0] = pending;
        this.bitState[1] = total;
    }

    /**
     * Returns the index of the last pair whose base is at most value, by scanning the (extra bits,
     * base) pairs in order; a value below the first base gives -1.
     */
    private static int findCodeIndex(final int[] table, final int value)
    {
        int index = 0;
        while (index < table.length >> 1 && value >= table[(index << 1) + 1])
        {
            ++index;
        }
        return index - 1;
    }

    /**
     * Gives each symbol a canonical code from its length: shorter codes come first, and codes of
     * one length rise with symbol index. Lengths {2, 1, 3, 3} give the codes 2, 0, 6 and 7.
     */
    static void assignCanonicalCodes(final int[] codes, final byte[] lengths)
    {
        int max = 0;
        for (int bits = 0; bits < lengths.length; ++bits)
        {
            max = ((lengths[bits] > max) ? lengths[bits] : max);
        }
        ++max;
        final short[] lengthCounts = new short[max];
        for (int bits = 0; bits < lengths.length; ++bits)
        {
            ++lengthCounts[lengths[bits]];
        }
        int code = 0;
        final int[] nextCode = new int[max];
        // Symbols of length 0 get no code and must not shift the first code of length 1.
        lengthCounts[0] = 0;
        for (int bits = 1; bits < max; ++bits)
        {
            // Parsed as (code plus count of the previous length) shifted left one bit, giving the
            // first code of each length.
            code = code + lengthCounts[bits - 1] << 1;
            nextCode[bits] = code;
        }
        for (int bits = 0; bits < codes.length; ++bits)
        {
            final byte length = lengths[bits];
            if (length != 0)
            {
                codes[bits] = nextCode[length];
                ++nextCode[length];
            }
        }
    }

    /**
     * Reverses each code within its own length, because DEFLATE sends Huffman codes from their
     * highest bit while writeBits emits low bits first; code 6 of length 3 becomes 3.
     */
    static void reverseCodes(final int[] codes, final byte[] lengths)
    {
        for (int i = 0; i < codes.length; ++i)
        {
            final int code = codes[i];
            int j = 0;
            int reversed = 0;
            while (j < lengths[i])
            {
                reversed |= (code >>> j & 0x1);
                ++j;
                reversed <<= 1;
            }
            codes[i] = reversed >>> 1;
        }
    }

    /**
     * Fills the fixed DEFLATE tables: literals 0 to 143 get 8 bits, 144 to 255 get 9 bits, 256 to
     * 279 get 7 bits, 280 to 285 get 8 bits, and every distance gets a 5-bit code; all are then
     * reversed for writeBits.
     */
    static void setupFixedTrees(final int[] literalCodes, final byte[] literalLengths, final int[] distCodes, final byte[] distLengths)
    {
        for (int i = 0; i <= 143; ++i)
        {
            literalCodes[i] = i + 48;
            literalLengths[i] = 8;
        }
        for (int i = 144; i <= 255; ++i)
        {
            literalCodes[i] = i + 400 - 144;
            literalLengths[i] = 9;
        }
        for (int i = 256; i <= 279; ++i)
        {
            literalCodes[i] = i - 256;
            literalLengths[i] = 7;
        }
        for (int i = 280; i < 286; ++i)
        {
            literalCodes[i] = i + 192 - 280;
            literalLengths[i] = 8;
        }
        reverseCodes(literalCodes, literalLengths);
        for (int i = 0; i < distCodes.length; ++i)
        {
            distCodes[i] = i;
            distLengths[i] = 5;
        }
        reverseCodes(distCodes, distLengths);
    }

    /**
     * Builds code lengths by merging the two lightest groups again and again. Every symbol in a
     * merged group gets one bit longer. Zero frequencies weigh Integer.MAX_VALUE and keep length
     * 0, and a lone used symbol gets length 1. lengths must start at zero.
     */
    private static void buildLengths(final int[] freq, final byte[] lengths, final int maxBits)
    {
        final int[] weights = new int[freq.length];
        final int[] groups = new int[freq.length];
        for (short n = 0; n < freq.length; ++n)
        {
            if (freq[n] != 0)
            {
                weights[n] = freq[n];
            }
            else
            {
                weights[n] = Integer.MAX_VALUE;
            }
            groups[n] = n;
        }
        // Each round picks the two lightest live weights; a finished group keeps its sum in one
        // slot while its other slots hold Integer.MAX_VALUE.
        while (true)
        {
            int smallest;
            int second;
            if (weights[0] < weights[1])
            {
                smallest = 0;
                second = 1;
            }
            else
            {
                smallest = 1;
                second = 0;
            }
            for (int i = 2; i < freq.length; ++i)
            {
                if (weights[i] < weights[smallest])
                {
                    second = smallest;
                    smallest = i;
                }
                else if (weights[i] < weights[second])
                {
                    second = i;
                }
            }
            // No second live weight means all groups are merged; frequencies {5, 1, 1} end here
            // with lengths {1, 2, 2}.
            if (weights[second] == Integer.MAX_VALUE)
            {
                if (weights[smallest] != Integer.MAX_VALUE && lengths[smallest] == 0)
                {
                    lengths[smallest] = 1;
                }
                break;
            }
            weights[smallest] += weights[second];
            final int mergedGroup = groups[second];
            weights[second] = Integer.MAX_VALUE;
            // Relabels the second group into the first, and every symbol of either group gets one
            // bit longer.
            for (int i = 0; i < freq.length; ++i)
            {
                if (groups[i] == mergedGroup)
                {
                    groups[i] = groups[smallest];
                    ++lengths[i];
                }
                else if (groups[i] == groups[smallest])
                {
                    ++lengths[i];
                }
            }
        }
        // Lengths only have to be shortened when some exceed maxBits.
        int overLimit = 0;
        for (int j = 0; j < lengths.length; ++j)
        {
            if (lengths[j] > maxBits)
            {
                ++overLimit;
            }
        }
        if (overLimit == 0)
        {
            return;
        }
        // shorten the codes that are longer than allowed
        final short[] longCodes = new short[overLimit];
        int remaining = 0;
        for (short s = 0; s < lengths.length; ++s)
        {
            if (lengths[s] > maxBits)
            {
                longCodes[remaining++] = s;
            }
        }
        int shortest = 0;
        for (int i = 0; i < lengths.length; ++i)
        {
            if (lengths[i] != 0 && lengths[shortest] > lengths[i])
            {
                shortest = i;
            }
        }
        // Each round lengthens the longest code still under the limit, gives the longest
        // over-limit code that new length and shortens one other over-limit code of equal length.
        while (remaining != 0)
        {
            int donor = shortest;
            for (int i = 0; i < lengths.length; ++i)
            {
                if (lengths[i] < maxBits && lengths[donor] < lengths[i])
                {
                    donor = i;
                }
            }
            short longest = 0;
            short sibling = 0;
            for (int i = 0; i < longCodes.length; ++i)
            {
                if (lengths[longCodes[i]] > lengths[longest])
                {
                    longest = longCodes[i];
                }
                else if (lengths[longCodes[i]] == lengths[longest])
                {
                    sibling = longCodes[i];
                }
            }
            ++lengths[donor];
            lengths[longest] = lengths[donor];
            --lengths[sibling];
            --remaining;
            if (lengths[sibling] == maxBits)
            {
                --remaining;
            }
        }
    }

    /**
     * Builds a decoding tree for codes read least significant bit first: tree holds pairs of child
     * indexes, node 0 is the root, and a leaf has -1 in its first slot and the symbol value in its
     * second. tree must hold two slots per node that the codes create.
     */
    static void buildDecodeTree(final int[] codes, final byte[] lengths, final int[] values, final short[] tree)
    {
        for (int i = 0; i < tree.length; ++i)
        {
            tree[i] = 0;
        }
        short next = 1;
        for (int index = 0; index < codes.length; ++index)
        {
            if (lengths[index] != 0)
            {
                short node = 0;
                for (short bit = 0; bit < lengths[index]; ++bit)
                {
                    // An unused node gets two fresh children on first visit, numbered from next.
                    if (tree[node << 1] == 0)
                    {
                        tree[node << 1] = next;
                        ++next;
                        tree[(node << 1) + 1] = next;
                        ++next;
                    }
                    node = tree[(node << 1) + (codes[index] >>> bit & 0x1)];
                }
                tree[node << 1] = -1;
                tree[(node << 1) + 1] = (short) values[index];
            }
        }
    }

    /**
     * Walks the tree one bit at a time from the low end of bits[0], shifting each used bit out and
     * lowering the count in bits[1], and returns the value of the leaf reached; reaching child 0
     * again ends in an IOException.
     */
    static int decodeSymbol(final long[] bits, final short[] tree) throws IOException
    {
        short node = 0;
        do
        {
            if (tree[node << 1] == -1)
            {
                return tree[(node << 1) + 1];
            }
            node = tree[(node << 1) + (int) (bits[0] & 0x1L)];
            bits[0] >>>= 1;
            bits[1] -= 1L;
        } while (node != 0);
        throw new IOException("5");
    }

    /**
     * Closes any open entry, writes a local header for the new one with the writer's method and
     * the current time, and resets the compressor, so the following write calls fill this entry.
     */
    public final void putNextEntry(final String name) throws IOException
    {
        final ZipEntry entry = new ZipEntry(name);
        final long now = System.currentTimeMillis();
        final Calendar calendar = Calendar.getInstance();
        if (now > 0L)
        {
            calendar.setTime(new Date(now));
        }
        // MS-DOS date and time
        entry.modTime = calendar.get(Calendar.YEAR) - 1980 << 25 | calendar.get(Calendar.MONTH) + 1 << 21 | calendar.get(Calendar.DAY_OF_MONTH) << 16 | calendar.get(Calendar.HOUR_OF_DAY) << 11 | calendar.get(Calendar.MINUTE) << 5 | calendar.get(Calendar.SECOND) >> 1;
        if (this.currentEntry != null)
        {
            this.closeEntry();
        }
        // Flag 8 announces that the CRC and sizes may follow the data in a descriptor, since they
        // are not known yet.
        entry.flags = 8;
        entry.method = (short) this.method;
        this.currentEntry = entry;
        this.entries.addElement(entry);
        // The header offset is kept so closeEntry can find the header and close can list it in the
        // central directory.
        entry.offset = this.offset;
        this.writeInt(0x04034b50);
        // 10 is the version needed for stored data, 20 for DEFLATE.
        this.writeShort((entry.method == 0) ? 10 : 20);
        this.writeEntryHeader(entry);
        this.writeRaw(entry.nameBytes);
        this.size = 0;
        this.crc = 0;
        this.reset();
        // Compressed size is later measured from here.
        this.dataStart = this.offset;
    }

    /**
     * Copies an entry's compressed data from another archive unchanged, reusing its recorded CRC
     * and sizes; the entry object is moved to this archive with its new offset.
     */
    public final void addRawEntry(final ZipEntry zipEntry, final ZipArchive zipArchive) throws IOException
    {
        if (this.currentEntry != null)
        {
            this.closeEntry();
        }
        // Field 26 of a local header is the name length, followed by the extra field length, and
        // the data starts after both.
        zipArchive.offset = zipEntry.offset + 26;
        zipArchive.skip(zipArchive.readShort() + zipArchive.readShort());
        // CRC and sizes are already known, so the header needs no descriptor flag.
        zipEntry.flags = 0;
        this.entries.addElement(zipEntry);
        zipEntry.offset = this.offset;
        this.writeInt(0x04034b50);
        this.writeShort(zipEntry.isDirectory() ? 10 : 20);
        this.writeEntryHeader(zipEntry);
        this.writeRaw(zipEntry.nameBytes);
        // compressedSize is the number of stored data bytes, so the data is copied unchanged.
        this.writeRaw(zipArchive.data, zipArchive.offset, zipEntry.compressedSize);
    }

    /**
     * Adds bytes to the open entry: compressed entries feed the lookahead buffer in chunks that
     * fit and code each chunk, stored entries go straight to the output; the CRC and size cover
     * the uncompressed bytes.
     */
    public final void write(final byte[] data) throws IOException
    {
        final int length = data.length;
        if (this.method != 0)
        {
            int done = 0;
            this.crc = updateCrc(this.crc, data, 0, length);
            while (done != length)
            {
                // compress frees space only when its next call shifts out the coded bytes, so a
                // round can copy nothing and merely trigger that shift.
                if (this.lookahead.length - this.lookaheadLen >= length - done)
                {
                    System.arraycopy(data, done, this.lookahead, this.lookaheadLen, length - done);
                    this.lookaheadLen += length - done;
                    done = length;
                }
                else
                {
                    System.arraycopy(data, done, this.lookahead, this.lookaheadLen, this.lookahead.length - this.lookaheadLen);
                    done += this.lookahead.length - this.lookaheadLen;
                    this.lookaheadLen = this.lookahead.length;
                }
                this.compress(false);
            }
        }
        else
        {
            this.writeRaw(data, 0, length);
            this.crc = updateCrc(this.crc, data, 0, length);
        }
        this.size += length;
    }

    /**
     * Ends the open entry: for DEFLATE it codes the remaining input, ends the last block and pads
     * to a byte boundary, then records sizes and CRC either by rewriting the buffered local header
     * or by appending a data descriptor.
     */
    public final void closeEntry() throws IOException
    {
        if (this.currentEntry == null)
        {
            return;
        }
        if (this.method == 8)
        {
            // A normal pass first, so the final pass below has at most the held-back tail left.
            this.compress(false);
            if (this.blockType == 2)
            {
                // flush first when the rest of the input may not fit into the symbol buffer
                if (this.symbolCount + 8 + (this.lookaheadLen - this.consumed << 3) / 3 > this.symbols.length)
                {
                    this.flushBlock();
                }
                this.compress(true);
                this.lastBlock = true;
                this.flushBlock();
            }
            else
            {
                this.compress(true);
            }
            // Code 256 ends the last block, using the tables that block was written with.
            this.writeBits(this.literalCodes[256], this.literalLengths[256]);
            // Pads with zero bits up to the next byte boundary.
            if ((this.bitState[1] & 0x7) != 0)
            {
                this.writeBits(0, (byte) (8 - (this.bitState[1] & 0x7)));
            }
            if (!this.writeCentralDirectory)
            {
                this.writeInt(this.crc);
                this.writeInt(this.size);
                this.flushBuffer();
                this.close();
            }
        }
        final ZipEntry zipEntry = this.currentEntry;
        zipEntry.size = this.size;
        final int end = this.offset;
        zipEntry.compressedSize = end - this.dataStart;
        zipEntry.crc = this.crc;
        // Offset 6 in the local header is the flags field, where the rewritten fields begin.
        final int headerPos = zipEntry.offset + 6;
        final int rewind = this.offset - headerPos;
        boolean rewritten;
        // the local header can be patched only while it is still in the buffer
        if (rewind <= this.outCount)
        {
            // Moving outCount back lets writeEntryHeader overwrite those bytes in place; it cannot
            // trigger a flush because the bytes already fit the buffer.
            this.outCount -= rewind;
            this.offset = headerPos;
            rewritten = true;
        }
        else
        {
            rewritten = false;
        }
        if (!rewritten)
        {
            // The header could not be patched, so flag 8 stays set and a signed descriptor with
            // CRC and both sizes follows the data.
            this.writeInt(0x08074b50);
            this.writeInt(zipEntry.crc);
            this.writeInt(zipEntry.compressedSize);
            this.writeInt(zipEntry.size);
        }
        else
        {
            zipEntry.flags = 0;
            this.writeEntryHeader(zipEntry);
            // Restores the buffer end and offset to just after the entry's data.
            this.outCount += end - this.offset;
            this.offset = end;
        }
        this.flushBuffer();
        this.currentEntry = null;
    }

    /**
     * Writes the 24 header bytes shared by local and central records, from the flags to a zero
     * extra field length.
     */
    private void writeEntryHeader(final ZipEntry zipEntry) throws IOException
    {
        this.writeShort(zipEntry.flags);
        this.writeShort(zipEntry.method);
        this.writeInt(zipEntry.modTime);
        this.writeInt(zipEntry.crc);
        this.writeInt(zipEntry.compressedSize);
        this.writeInt(zipEntry.size);
        this.writeShort(zipEntry.nameLength);
        this.writeShort(0);
    }

    /**
     * Finishes the archive: closes an open entry, writes one central record per entry and the end
     * record, flushes, and closes the stream and file; it then drops the buffers, so the writer is
     * not used after it.
     */
    public final void close()
    {
        try
        {
            if (this.writeCentralDirectory && this.entries != null)
            {
                if (this.currentEntry != null)
                {
                    this.closeEntry();
                }
                final int start = this.offset;
                int directorySize = 0;
                final int count = this.entries.size();
                for (int n = 0; n < count; ++n)
                {
                    final ZipEntry zipEntry = (ZipEntry) this.entries.elementAt(n);
                    // Central record: signature and version made by, version needed, the shared
                    // fields, then zero comment length, disk number and internal attributes,
                    // external attributes and the local header offset.
                    this.writeInt(0x02014b50);
                    this.writeShort(20);
                    this.writeShort(zipEntry.isDirectory() ? 10 : 20);
                    this.writeEntryHeader(zipEntry);
                    this.writeShort(0);
                    this.writeShort(0);
                    this.writeShort(0);
                    this.writeInt(zipEntry.isDirectory() ? 0x41c00010 : 0x81800020);
                    this.writeInt(zipEntry.offset);
                    this.writeRaw(zipEntry.nameBytes);
                    // 46 fixed bytes per central record plus the name.
                    directorySize += 46 + zipEntry.nameLength;
                }
                // End record: signature, zero disk numbers, the entry count for this disk and in
                // total, directory size, directory start and a zero comment length.
                this.writeInt(0x06054b50);
                this.writeInt(0);
                this.writeShort(count);
                this.writeShort(count);
                this.writeInt(directorySize);
                this.writeInt(start);
                this.writeShort(0);
                this.flushBuffer();
                this.entries = null;
            }
            else
            {
                this.flushBuffer();
            }
            this.outBuffer = null;
            this.out.close();
            if (this.file != null)
            {
                this.file.close();
            }
        }
        catch (Throwable t)
        {
            // A failed write still releases the stream and the connection.
            try
            {
                this.out.close();
                this.file.close();
            }
            catch (Throwable t2)
            {
            }
        }
        this.symbols = null;
        this.lookahead = null;
        this.literalFreq = null;
    }

    /**
     * Starts a new block: ends the previous one if any, writes the header bits, builds this
     * block's trees (for dynamic blocks also writing them), then writes all buffered symbols with
     * the new codes.
     */
    private void flushBlock() throws IOException
    {
        if (this.status == 0)
        {
            this.status = 4;
        }
        else
        {
            this.writeBits(this.literalCodes[256], this.literalLengths[256]);
        }
        if (this.lastBlock)
        {
            this.writeBits(1, (byte) 1);
        }
        else
        {
            this.writeBits(0, (byte) 1);
        }
        this.writeBits(this.blockType, (byte) 2);
        this.literalCodes = new int[286];
        this.literalLengths = new byte[286];
        this.distCodes = new int[30];
        this.distLengths = new byte[30];
        if (this.blockType == 1)
        {
            setupFixedTrees(this.literalCodes, this.literalLengths, this.distCodes, this.distLengths);
        }
        else if (this.blockType == 2)
        {
            // Forcing counts for distance codes 0 and 1 gives the distance tree at least two codes
            // even in a block without matches.
            for (int n = 0; n < 2; ++n)
            {
                if (this.distFreq[n] == 0)
                {
                    this.distFreq[n] = 1;
                }
            }
            // The end-of-block code must get a length, since it is written with these tables when
            // the block ends.
            this.literalFreq[256] = 1;
            buildLengths(this.literalFreq, this.literalLengths, 15);
            assignCanonicalCodes(this.literalCodes, this.literalLengths);
            reverseCodes(this.literalCodes, this.literalLengths);
            buildLengths(this.distFreq, this.distLengths, 15);
            assignCanonicalCodes(this.distCodes, this.distLengths);
            reverseCodes(this.distCodes, this.distLengths);
            final byte[] litLengths = this.literalLengths;
            final byte[] dstLengths = this.distLengths;
            // Trailing unused literal codes are not sent; symbol 256 always has a length, so
            // litCount ends at 257 or more.
            int litCount = 285;
            while (litLengths[litCount] == 0 && litCount > 29)
            {
                --litCount;
            }
            ++litCount;
            int distCount = 29;
            while (dstLengths[distCount] == 0 && distCount > 0)
            {
                --distCount;
            }
            ++distCount;
            // Literal and distance lengths form one sequence, so repeat codes may run across the
            // boundary between them.
            final byte[] allLengths = new byte[litCount + distCount];
            int filled = 0;
            for (int i = 0; i < litCount; ++i)
            {
                allLengths[filled] = litLengths[i];
                ++filled;
            }
            for (int j = 0; j < distCount; ++j)
            {
                allLengths[filled] = dstLengths[j];
                ++filled;
            }
            // order in which the code length code lengths are sent
            final int[] codeLengthOrder = { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15 };
            final byte[] encoded = new byte[litCount + distCount];
            int encodedCount = 0;
            final int[] codeLengthFreq = new int[19];
            for (int k = 0; k < allLengths.length; ++k)
            {
                // Runs of four or more equal lengths are written as the value followed by a repeat
                // code and its extra value.
                if (k + 3 < allLengths.length && allLengths[k] == allLengths[k + 1] && allLengths[k] == allLengths[k + 2] && allLengths[k] == allLengths[k + 3])
                {
                    if (allLengths[k] == 0)
                    {
                        encoded[encodedCount] = 0;
                        int run = 4;
                        while (k + run < allLengths.length && allLengths[k] == allLengths[k + run] && run < 139)
                        {
                            ++run;
                        }
                        // After the first zero, 17 repeats 3 to 10 zeros and 18 repeats 11 to 138;
                        // a run of 8 becomes 0, then 17 with extra 4 for 7 more zeros.
                        if (run < 12)
                        {
                            encoded[encodedCount + 1] = 17;
                            encoded[encodedCount + 2] = (byte) (run - 3 - 1);
                        }
                        else
                        {
                            encoded[encodedCount + 1] = 18;
                            encoded[encodedCount + 2] = (byte) (run - 11 - 1);
                        }
                        k += run - 1;
                    }
                    else
                    {
                        encoded[encodedCount] = allLengths[k];
                        encoded[encodedCount + 1] = 16;
                        int run = 4;
                        while (k + run < allLengths.length && allLengths[k] == allLengths[k + run] && run < 7)
                        {
                            ++run;
                        }
                        // 16 repeats the previous length 3 to 6 times; a run of 5 becomes the
                        // value, then 16 with extra 1.
                        encoded[encodedCount + 2] = (byte) (run - 4);
                        k += run - 1;
                    }
                    // Counts the value and the repeat code; the extra value that follows is not a
                    // symbol.
                    ++codeLengthFreq[encoded[encodedCount]];
                    ++codeLengthFreq[encoded[encodedCount + 1]];
                    encodedCount += 2;
                }
                else
                {
                    encoded[encodedCount] = allLengths[k];
                    ++codeLengthFreq[encoded[encodedCount]];
                }
                ++encodedCount;
            }
            final byte[] codeLengthLengths = new byte[19];
            final int[] codeLengthCodes = new int[19];
            // Code lengths of the code-length alphabet are limited to 7 bits, since each is sent
            // in three bits.
            buildLengths(codeLengthFreq, codeLengthLengths, 7);
            assignCanonicalCodes(codeLengthCodes, codeLengthLengths);
            reverseCodes(codeLengthCodes, codeLengthLengths);
            // HLIT, HDIST and HCLEN are sent as counts minus 257, 1 and 4.
            this.writeBits(litCount - 257, (byte) 5);
            this.writeBits(distCount - 1, (byte) 5);
            int codeLengthCount = 18;
            // Trailing zero lengths in the transmission order are not sent.
            while (codeLengthLengths[codeLengthOrder[codeLengthCount]] == 0 && codeLengthCount > 0)
            {
                --codeLengthCount;
            }
            ++codeLengthCount;
            this.writeBits(codeLengthCount - 4, (byte) 4);
            for (int l = 0; l < codeLengthCount; ++l)
            {
                this.writeBits(codeLengthLengths[codeLengthOrder[l]], (byte) 3);
            }
            for (int m = 0; m < encodedCount; ++m)
            {
                this.writeBits(codeLengthCodes[encoded[m]], codeLengthLengths[encoded[m]]);
                // Repeat codes are followed by their extra bits: 2 for 16, 3 for 17, 7 for 18.
                if (encoded[m] > 15)
                {
                    switch (encoded[m])
                    {
                        case 16:
                        {
                            this.writeBits(encoded[m + 1], (byte) 2);
                            ++m;
                            break;
                        }
                        case 17:
                        {
                            this.writeBits(encoded[m + 1], (byte) 3);
                            ++m;
                            break;
                        }
                        default:
                        {
                            this.writeBits(encoded[m + 1], (byte) 7);
                            ++m;
                            break;
                        }
                    }
                }
            }
            for (int n = 0; n < 286; ++n)
            {
                this.literalFreq[n] = 0;
            }
            for (int n = 0; n < 30; ++n)
            {
                this.distFreq[n] = 0;
            }
        }
        for (int k = 0; k < this.symbolCount; ++k)
        {
            int symbol;
            // Bytes above 127 are stored negative; adding 256 restores 0 to 255.
            if ((symbol = this.symbols[k]) < 0)
            {
                symbol += 256;
            }
            if (symbol != 255)
            {
                this.writeBits(this.literalCodes[symbol], this.literalLengths[symbol]);
            }
            else
            {
                ++k;
                // A zero after 0xFF marks a literal 255; anything else is a match.
                if (this.symbols[k] == 0)
                {
                    this.writeBits(this.literalCodes[255], this.literalLengths[255]);
                }
                else
                {
                    if (this.symbols[k] <= 0)
                    {
                        throw new IOException("illegal code decoded");
                    }
                    final int lengthCode = 255 + this.symbols[k];
                    ++k;
                    final byte lengthExtra = this.symbols[k];
                    ++k;
                    final byte distIdx = this.symbols[k];
                    ++k;
                    final int distExtra = this.symbols[k] & 0xFF | (this.symbols[k + 1] & 0xFF) << 8 | (this.symbols[k + 2] & 0xFF) << 16;
                    k += 3;
                    this.writeBits(this.literalCodes[lengthCode], this.literalLengths[lengthCode]);
                    this.writeBits(lengthExtra, (byte) ZipWriter.lengthBase[2 * (lengthCode - 257)]);
                    this.writeBits(this.distCodes[distIdx], this.distLengths[distIdx]);
                    this.writeBits(distExtra, (byte) ZipWriter.distBase[distIdx << 1]);
                    // Steps back one, because the loop's increment moves past the match's last
                    // byte.
                    --k;
                }
            }
        }
        this.symbolCount = 0;
    }

    /**
     * Hands buffered bytes to the stream and empties the buffer.
     */
    private void flushBuffer() throws IOException
    {
        if (this.outCount > 0)
        {
            this.out.write(this.outBuffer, 0, this.outCount);
            this.outCount = 0;
        }
    }

    private void writeRaw(final byte[] b, final int off, final int len) throws IOException
    {
        if (len <= 0)
        {
            return;
        }
        // Data that fits in the free space is buffered; anything larger flushes the buffer and
        // goes straight to the stream, after which closeEntry can no longer patch that entry's
        // header.
        if (len < this.outBuffer.length - this.outCount)
        {
            System.arraycopy(b, off, this.outBuffer, this.outCount, len);
            this.outCount += len;
        }
        else
        {
            this.flushBuffer();
            this.out.write(b, off, len);
        }
        this.offset += len;
    }

    private void writeRaw(final byte[] data) throws IOException
    {
        this.writeRaw(data, 0, data.length);
    }

    /**
     * Writes the low 16 bits, low byte first, as ZIP headers require.
     */
    private void writeShort(final int value) throws IOException
    {
        if (this.outBuffer.length < this.outCount + 2)
        {
            this.flushBuffer();
        }
        this.offset += 2;
        this.outBuffer[this.outCount++] = (byte) value;
        this.outBuffer[this.outCount++] = (byte) (value >> 8);
    }

    /**
     * Writes all 32 bits, low byte first.
     */
    private void writeInt(final int value) throws IOException
    {
        if (this.outBuffer.length < this.outCount + 4)
        {
            this.flushBuffer();
        }
        this.offset += 4;
        this.outBuffer[this.outCount++] = (byte) value;
        this.outBuffer[this.outCount++] = (byte) (value >> 8);
        this.outBuffer[this.outCount++] = (byte) (value >> 16);
        this.outBuffer[this.outCount++] = (byte) (value >> 24);
    }
}
