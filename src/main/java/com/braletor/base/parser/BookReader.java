/*
 * Reads byte ranges at any offset of a file through one forward-only DataInputStream. currentPos
 * records where the stream stands: a read at or after it skips forward by reading and discarding
 * bytes, and a read before it reopens the file and skips from the start. Reads and skips of 16 KiB
 * or more go through 16 KiB scratch arrays. I/O errors are printed, not thrown.
 */
package com.braletor.base.parser;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class BookReader {
    private String filePath;
    private DataInputStream datainputstream;
    /**
     * Chunk size for reads and skips; a request smaller than this uses one array of its exact
     * size.
     */
    private static final int BUFFER = 1024 * 16;
    /**
     * Stream offset after the last read; read compares the next offset with it to choose between
     * skipping forward and reopening.
     */
    private int currentPos = 0;
    private int totalLen;

    /**
     * Open errors are printed, not thrown. A file that is missing or can't be opened leaves
     * totalLen at 0, so the caller sees an empty book.
     */
    public BookReader(String path) throws Exception {
        try {
            filePath = path;
            datainputstream = openDataInputStream();
        } catch (Exception e) {
            e.printStackTrace();
            totalLen = 0;
        }
    }

    public int getTotalLen() {
        return totalLen;
    }


    private DataInputStream openDataInputStream() throws IOException {
        destroy();// stop the old
        // File.length gives 0 for a missing file, and the FileInputStream below then throws.
        totalLen = (int) new File(filePath).length();
        return new DataInputStream(new FileInputStream(filePath));
    }


    // two bytes, low byte first
    private int bytesToInt(byte[] bi) {
        int s = 0;
        for (int i = 0; i < 2; i++) {
            // Adding 256 to a negative byte makes it unsigned; {1, 2} gives 1 + 2 * 256 = 513.
            s += (bi[i] < 0 ? bi[i] + 256 : (int) bi[i]) << i * 8;
        }
        return s;
    }

    public void destroy() {
        try {
            if (datainputstream != null) {
                datainputstream.close();
                // Nulling the field makes a second call do nothing.
                datainputstream = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int read(byte[] bytes, int offset, int lengthToRead) {
        // An offset outside 0..totalLen reads nothing, returns 0 and leaves bytes untouched.
        if (offset < 0 || offset > totalLen)
            return 0;
        if (offset < currentPos) {// go back or from 0 to the offset position
            skip(offset, true);
            currentPos = 0;
        } else {// go forward or do nothing
            skip(offset - currentPos, false);//go forward
        }

        // Clamps the read to the end of the file; at offset totalLen it reads zero bytes.
        if (offset + lengthToRead > totalLen) {
            lengthToRead = totalLen - offset;
        }
        byte[] what = new byte[lengthToRead];
        if (lengthToRead < BUFFER) {
            try {
                datainputstream.read(what);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            byte[] bs;
            // Example: 51200 bytes are read as three 16384-byte chunks, then the last 2048.
            int k = lengthToRead / BUFFER;
            int p = 0;
            for (int i = 0; i < k; i++) {
                bs = new byte[BUFFER];
                try {
                    datainputstream.read(bs);
                    System.arraycopy(bs, 0, what, p, BUFFER);
                    p += BUFFER;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            bs = new byte[lengthToRead - p];
            try {
                datainputstream.read(bs);
                System.arraycopy(bs, 0, what, p, bs.length);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Copies to the start of bytes, which must hold at least what.length bytes.
        System.arraycopy(what, 0, bytes, 0, what.length);
        currentPos = offset + what.length;
        System.gc();
        // Returns the array's length, not a count of bytes read.
        return bytes.length;
    }

    private void skip(final int lengthToSkip, boolean reopen) {
        if (reopen) {
            try {
                datainputstream.close();
                // Reopening puts the stream back at byte 0, so lengthToSkip then counts from the
                // start of the file.
                datainputstream = openDataInputStream();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (lengthToSkip <= 0) {
            return;
        }
        if (BUFFER > lengthToSkip) {
            byte[] bs = new byte[lengthToSkip];
            try {
                datainputstream.read(bs);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            byte[] bs;
            // Example: 40000 bytes are skipped as two 16384-byte chunks and a 7232-byte remainder.
            int k = lengthToSkip / BUFFER;
            for (int i = 0; i < k; i++) {
                bs = new byte[BUFFER];
                try {
                    datainputstream.read(bs);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            bs = new byte[lengthToSkip - k * BUFFER];
            try {
                datainputstream.read(bs);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        System.gc();
    }
}
