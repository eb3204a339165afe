/*
 * Reads a book file as two-byte, low-byte-first characters, keeping one 50 KiB part of the file in
 * memory and walking it one character at a time in either direction. index moves through the
 * current part, and readChar rolls to the neighbouring part when index runs off either end. Each
 * roll starts a BufferThread that loads the following part in the background and publishes it
 * through the static nextBuff and bfThread fields. The reader, the prefetched part and the thread
 * marker are static, so one book is open at a time. setPosition must run before any read, because
 * readChar uses the buffer it loads.
 */
package com.braletor.base.parser;

import java.io.EOFException;
import java.io.IOException;

public class BookParser {

    /**
     * Bytes per part; at two bytes a character, a full part holds 25600 characters.
     */
    private static final int partSize = 50 * 1024;
    /**
     * Part loaded by the last prefetch thread; rollBuffer takes it when its number matches the
     * part being rolled to.
     */
    private static BufferHolder nextBuff;
    /**
     * Non-null while a prefetch thread is loading; the constructor and rollBuffer poll until it
     * clears.
     */
    private static BufferThread bfThread;
    private int partNumMax = 0;


    /**
     * 开始读取的文件
     */
    private static BookReader bookReader;
    /**
     * 当前buffer中的字符下标
     */
    public int index = 0;

    /**
     * 文章大小
     */
    public int totalSize;
    /**
     * buffer加载器
     */
    private BufferHolder buffer;


    public BookParser(String path) throws Exception {
        // 打开书籍文件
        while (getBfThread() != null) { // 等待上一本书的预读线程结束
            Thread.sleep(200);
        }
        // Drops a part left from the previous book so rollBuffer can't take it for a part of this
        // one.
        setNextBuff(null);
        bookReader = new BookReader(path);
        totalSize = bookReader.getTotalLen();
        // Highest valid part number. Example: 102400 bytes gives 2, minus 1 for the exact
        // multiple, so parts 0 and 1; 102401 bytes gives 2. An empty book gives -1, so every roll
        // fails its range check.
        partNumMax = totalSize / partSize;
        if (totalSize % partSize == 0) {
            partNumMax--;
        }
    }


    // 释放资源
    public void close() {
        bookReader.destroy();
    }


    /**
     * 升序遍历文章
     */
    public char readNextChar() throws Exception {
        // Returns the character at index, then steps forward, so index then names the next
        // character to return.
        char currentChar = readChar();
        index++;
        return currentChar;
    }

    /**
     * 降序遍历文章
     */
    public char readBackChar() throws Exception {
        // Returns the character at index, then steps back; after a forward read this first returns
        // the character just past it. Example: at index 5, readNextChar gives c5 and leaves 6,
        // then readBackChar gives c6 and leaves 5.
        char currentChar = readChar();
        index--;
        return currentChar;
    }

    /**
     * 读取当前字符的函数
     */
    private char readChar() throws Exception {
        // Byte position totalSize is one past the last character, and -2 is part 0 with index -1,
        // one before the first.
        if (getPosition() == totalSize || getPosition() == -2) {
            throw new EOFException();
        }
        // Stepping backwards off the first part or forwards off the last ends the walk, so no roll
        // goes out of range.
        if ((index == -1 && buffer.partNum <= 0) || (index == buffer.getBuffer().length && (buffer.partNum + 1) * partSize >= totalSize)) {
            throw new EOFException();
        }
        if (index == buffer.getBuffer().length) {  // 下一个 Buffer
            rollBuffer(buffer.partNum + 1);
            index = 0;
        } else if (index <= -1) { // 上一个 buffer
            rollBuffer(buffer.partNum - 1);
            // After a backward roll the walk continues from the last character of the previous
            // part.
            index = buffer.getBuffer().length - 1;
        }
        return buffer.getBuffer()[index];
    }

    /**
     * 滚动 Buffer
     */
    private void rollBuffer(int newBuffPartNum) throws Exception {
        if (buffer != null && newBuffPartNum == buffer.partNum) { // 还是当前的buffer就不roll
            return;
        }
        if (newBuffPartNum < 0) {
            throw new RuntimeException("Negative buffer num");
        }
        if (newBuffPartNum > partNumMax) {
            throw new RuntimeException("Buffer num too large");
        }

        while (getBfThread() != null) { // 等待预读线程结束
            Thread.sleep(200);
        }


        BufferHolder ntBuf = getNextBuff();
        if (ntBuf != null && newBuffPartNum == ntBuf.partNum) { // 预读线程已读好的就直接使用
            buffer = ntBuf;
            setNextBuff(null);
        } else {
            // With no matching prefetch, the part is read on this thread, which blocks until the
            // file read ends.
            buffer = new BufferHolder(newBuffPartNum);
            buffer.read();
        }


        // Roll 成功后,启动下一个 buffer 的预读线程
        BufferThread bt = new BufferThread(newBuffPartNum + 1);
        // Part newBuffPartNum + 1 is prefetched even after the last part; that read gets zero
        // bytes and an empty buffer, and the range check above keeps rollBuffer from ever using
        // it.
        bt.setPriority(2);
        bt.start();
    }

    /**
     * 当前在文件中的字节位置
     */
    public synchronized int getPosition() {
        int pos = 0;
        if (buffer != null) {
            try {
                // A byte offset, not a character offset: part 1 with index 50 gives 51200 + 100 =
                // 51300. With no buffer loaded it reports 0.
                pos = buffer.partNum * partSize + index * 2;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return pos;
    }

    /**
     * 从文件中的某个字节位置开始读取
     *
     * @param pos
     */
    public synchronized void setPosition(int pos) {
        // Java division truncates toward zero, so pos -10 lands in part 0 with index -5, which the
        // check below clamps to 0.
        int bufPartNum = pos / partSize;
        try {
            if (bufPartNum < 0) {
                bufPartNum = 0;
            } else if (bufPartNum > partNumMax) {
                bufPartNum = partNumMax;
            }
            rollBuffer(bufPartNum);
            // A pos past the last part (totalSize, an exact multiple of partSize) means its end.
            index = pos / partSize > bufPartNum ? buffer.getBuffer().length : (pos % partSize) / 2; // 根据pos修改 index
            // Clamping keeps index on a real character: a pos equal to a totalSize that is an
            // exact multiple of partSize ends on the last character, length - 1.
            if (index < 0) {
                index = 0;
            } else if (index >= buffer.getBuffer().length) {
                index = buffer.getBuffer().length - 1;
            }
        } catch (Exception e) {
            // A failed roll, such as the range error for an empty book, is printed and leaves
            // buffer and index as they were.
            e.printStackTrace();
        }
    }

    /**
     * True once a part is loaded and pos falls on one of the first two characters, bytes 0 to 3; a
     * negative pos also passes, since truncating division puts it in part 0 with idx at most 0.
     */
    public boolean isStart(int pos) {
        int bufPartNum = pos / partSize;
        int idx = (pos % partSize) / 2;
        if (buffer != null && bufPartNum <= 0 && idx <= 1) {
            return true;
        }
        return false;
    }

    public boolean isEnd(int pos) {
        int bufPartNum = pos / partSize;
        int idx = (pos % partSize) / 2;
        // Compares against the total size of the book.
        if (buffer != null && pos >= totalSize) {
            // True once a part is loaded and pos is at or past totalSize.
            return true;
        }
        return false;
    }

    /**
     * Buffer 加载的线程类
     */
    static class BufferThread extends Thread {

        private BufferHolder holder;

        public BufferThread(int fillNum) {
            setHolder(new BufferHolder(fillNum));
            // 加载之前先标识，防止roll在加载方法里面不断
            BookParser.setBfThread(this);
        }

        @Override
        public void run() {
            try {
                getHolder().read();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // nextBuff is set before bfThread is cleared, so a thread that stops waiting finds the
            // holder already published. A failed read is printed and its holder is still
            // published.
            BookParser.setNextBuff(getHolder());
            BookParser.setBfThread(null); // 释放标识到主线程
        }


        private synchronized void setHolder(BufferHolder holder) {
            this.holder = holder;
        }

        private synchronized BufferHolder getHolder() {
            return this.holder;
        }
    }

    /**
     * 读取器
     */
    static class BufferHolder {

        private char[] buffer;
        volatile int blockSize = partSize;
        volatile int partNum;

        public BufferHolder(int num) {
            partNum = num;
        }

        public void read() throws IOException {
            // Only the bytes the part really holds, so the last part ends at the end of the book.
            int len = Math.min(blockSize, bookReader.getTotalLen() - partNum * partSize);
            // Rounded down to an even count so each character gets both its bytes: a last part of
            // 8801 bytes reads 8800, and a negative remainder gives an empty array.
            byte[] bys = new byte[len > 0 ? len & ~1 : 0];
            if (bookReader.read(bys, partNum * partSize, bys.length) == -1) {
                throw new IOException();
            }
            // Every two bytes give one char, so index * 2 stays the byte offset in the part.
            buffer = unicodebytes2str(bys).toCharArray();
        }




        /**
         * Pairs are low byte first. The byte-order mark FF FE and the carriage return 0D 00 each
         * become a space, so the character count stays half the byte count. The even length from
         * read is needed, since each pass takes two bytes.
         */
        private String unicodebytes2str(byte unicodebytes[]) {
            if (unicodebytes == null)
                return "";
            StringBuffer result = new StringBuffer("");
            int i = 0;
            while (i < unicodebytes.length) {
                byte low = unicodebytes[i++];
                byte high = unicodebytes[i++];
                if (low == (byte) 0xff && high == (byte) 0xfe) {
                    result.append(' ');
                } else if (low == (byte) 0x0d && high == (byte) 0x00) {
                    result.append(' ');
                } else {
                    // Example: low 0x41 with high 0x00 gives 'A'; masking low with 0xff drops the
                    // sign extension of a negative byte.
                    result.append((char) (low & 0x00ff | high << 8 & 0xff00));
                }
            }
            return result.toString();
        }

        public synchronized char[] getBuffer() {
            return buffer;
        }
    }

    /**
     * These static accessors lock on BookParser.class, which the reading thread and the prefetch
     * thread share.
     */
    public synchronized static BufferHolder getNextBuff() {
        return nextBuff;
    }

    public synchronized static void setNextBuff(BufferHolder nextBuff) {
        BookParser.nextBuff = nextBuff;
    }

    public synchronized static BufferThread getBfThread() {
        return bfThread;
    }

    public synchronized static void setBfThread(BufferThread bfThread) {
        BookParser.bfThread = bfThread;
    }

}
