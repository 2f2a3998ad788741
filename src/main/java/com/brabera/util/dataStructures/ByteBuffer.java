/*
 * Grows a byte array on demand and exposes it as an append buffer: the add methods write raw bytes
 * or 16-, 32- and 64-bit values in either byte order, set, fill and skip write at an index and
 * extend the length, and subarray, delete and indexOf read or cut the used part. Every writer
 * first calls ensureCapacity, which doubles the backing array when needed and keeps bufSize equal
 * to its length; size marks how many leading bytes are in use. Static helpers cover hashing,
 * comparison, search and hex conversion of plain arrays.
 */
package com.brabera.util.dataStructures;

import java.util.Arrays;

/**
 * An efficient dynamic buffer for handling byte data.
 */
public class ByteBuffer
{

  public static int hashCode(byte[] a) {
    return (a == null? 0 : hashCode(a, a.length));
  }

  /**
   * Hashes only the first size bytes with the same 31-multiplier formula as Arrays.hashCode, so
   * {1,2} gives 31*(31*1+1)+2 = 994.
   */
  public static int hashCode(byte[] a, int size) {
    int hashCode = 1;
    for (int i = 0; i < size; i++)
        hashCode = 31*hashCode + a[i];
    return hashCode;
  }
  
  public static byte[] copyByteArray(byte[] bytes) {
    return copyByteArray(bytes, 0, bytes.length);
  }
  
  public static byte[] copyByteArray(byte[] bytes, int offset, int count) {
    byte[] copy = new byte[count];
    System.arraycopy(bytes, offset, copy, 0, count);
    
    return copy;
  }
  
  public static boolean byteCompare(byte[] bytes1, byte[] bytes2) {
    return bytes1.length == bytes2.length && byteCompare(bytes1, bytes2, bytes1.length);
  }

  /**
   * Compares only the first len bytes, so both arrays must hold at least len of them; the
   * two-array form checks equal lengths first and never looks at the bytes when they differ.
   */
  public static boolean byteCompare(byte[] bytes1, byte[] bytes2, int len) {
    for (int i = 0; i < len; i++) {
      if (bytes1[i] != bytes2[i]) {
        return false;
      }
    }
    return true;
  }

  static class Stamp { // used in order to prevent deadlocks
    byte[] buf;
    int size;
    Stamp(byte[] buf, int size) {
      this.buf = buf;
      this.size = size;
    }
  }

  /**
   * The no-argument constructor starts with room for 16 bytes.
   */
  public ByteBuffer() { this(16); }

  public ByteBuffer(int cap) {
    bufSize = cap;
    buf = new byte[bufSize];
    size = 0;
  }

  /** the given bytes are copied into the new buffer */
  public ByteBuffer(byte[] byteBuf) {
    // The array is copied in, with 16 spare bytes so a few appends fit before the first regrowth.
    this(byteBuf.length+16);
    add(byteBuf);
  }

  /** make sure our capacity is >= min */
  public synchronized void ensureCapacity(int min) {
    if (min > bufSize) {
      // Growth at least doubles: with bufSize 16, min 17 gives 32 but min 40 gives 40, and taking
      // the maximum also handles a capacity of 0 left by trimToSize.
      bufSize = Math.max(min, bufSize<<1);
      byte[] newBuf = new byte[bufSize];
      if (size > 0) System.arraycopy(buf, 0, newBuf, 0, size);
      buf = newBuf;
    }
  }

  /** just an alias for add(byte) */
  public void addByte(int b) { add((byte)b); }

  public synchronized void add(byte b) {
    ensureCapacity(size+1);
    buf[size++] = b;
  }

  public void add(byte[] arr) { add(arr, 0, arr.length); }

  public void add(byte[] arr, int len) { add(arr, 0, len); }

  public synchronized void add(byte[] arr, int offset, int len) {
    ensureCapacity(size+len);
    System.arraycopy(arr, offset, buf, size, len);
    size += len;
  }

  /** add in MSB format */
  public synchronized void addShortMSB(int i) {
    ensureCapacity(size+2);
    // Writes the high byte first, so 0x1234 becomes 12 34; addShort writes 34 12.
    buf[size++] = (byte) (i>>8);
    buf[size++] = (byte) i;
  }

  public void add2(int i) { addShortMSB(i); }
  
  /** add in LSB format */
  public synchronized void addShort(int i) {
    ensureCapacity(size+2);
    buf[size++] = (byte) i;
    buf[size++] = (byte) (i>>8);
  }

  /** add in LSB format */
  public synchronized void addInt(int i) {
    ensureCapacity(size+4);
    // The arithmetic shift is harmless because each step keeps only the low byte.
    buf[size++] = (byte) i;       i >>= 8;
    buf[size++] = (byte) i;       i >>= 8;
    buf[size++] = (byte) i;       i >>= 8;
    buf[size++] = (byte) i;
  }

  /** add in MSB order */
  public synchronized void addIntMSB(int i) {
    ensureCapacity(size+4);
    buf[size++] = (byte) (i>>24);
    buf[size++] = (byte) (i>>16);
    buf[size++] = (byte) (i>>8);
    buf[size++] = (byte) i;
  }
  
  public synchronized void addLong(long l) {
    addLSBytes(l, 8);
  }

  /** add the LSBytes of l */
  public synchronized void addLSBytes(long l, int nbytes) {
    // Writes little-endian: addLSBytes(0x0102, 3) appends 02 01 00, and unsigned shifts make any
    // byte past the eighth zero.
    if (nbytes <= 0) return;
    ensureCapacity(size+nbytes);
    buf[size++] = (byte) l;
    while (--nbytes > 0) {
      l >>>= 8;
      buf[size++] = (byte) l;
    }
  }

  private synchronized Stamp getStamp() {
    return new Stamp(buf, size);
  }

  public void add(ByteBuffer bb) {
    // The other buffer's array and length are snapshotted under its own lock, which is released
    // before this buffer's lock is taken inside add, so no thread holds both locks at once.
    Stamp stamp = bb.getStamp();
    if (stamp.size > 0) {
      add(stamp.buf, stamp.size);
    }
  }

  public int length() { return size; }

  public int capacity() {
    return bufSize;
  }

  /** get the buffer as an array.  it will return same array as buf only if size == bufSize
   * @see getBuf() */
  public synchronized byte[] toArray() {
    return size==bufSize ? getBuf() : getArrayCopy();
  }

  /** return a new array that's just big enough to hold all the data */
  public synchronized byte[] getArrayCopy() {
    byte[] out = new byte[size];
    System.arraycopy(buf, 0, out, 0, size);
    return out;
  }

  public byte[] getBuf() { return buf; }

  public byte at(int i) { return buf[i]; }

  public byte last() { return buf[size-1]; }

  public synchronized byte[] subarray(int fromIndex) {
    return subarray(fromIndex, size);
  }

  public synchronized byte[] subarray(int fromIndex, int endIndex) throws IndexOutOfBoundsException {
    // A range with fromIndex equal to endIndex is legal and yields an empty array.
    if (endIndex > size || fromIndex < 0 || fromIndex > endIndex) throw new IndexOutOfBoundsException();
    int len2 = endIndex-fromIndex;
    byte[] out = new byte[len2];
    if (len2 > 0) {
      System.arraycopy(buf, fromIndex, out, 0, len2);
    }
    return out;
  }

  public synchronized void delete(int fromIndex, int endIndex) throws IndexOutOfBoundsException {
    if (endIndex > size || fromIndex < 0 || fromIndex > endIndex) throw new IndexOutOfBoundsException();
    int len2 = endIndex - fromIndex;
    if (len2 > 0) {
      // Shifts the tail down over the removed range: with size 10, delete(2,5) moves bytes 5..9 to
      // 2..6 and leaves size 7.
      System.arraycopy(buf, endIndex, buf, fromIndex, size - endIndex);
      size -= len2;
    }
  }

  /** reset buffer to empty */
  public synchronized void clear() { size = 0; }

  /** increase size of buffer, leaving the new elements undefined.  we will
   *  not resize down or complain if this doesn't increase size. */
  public synchronized void skip(int numBytes) {
    if (numBytes <= 0) return;
    ensureCapacity(size+numBytes);
    size += numBytes;
  }

  /** set a byte in our buffer, growing it if needed */
  public void set(int i, byte b) {
    // skip does nothing when i is already inside the buffer; with size 3, set(5,b) grows size to 6
    // and leaves bytes 3 and 4 undefined.
    skip(i+1-size);
    buf[i] = b;
  }

  /** set bytes starting at i */
  public void set(int i, byte[] arr) { set(i, arr, arr.length); }

  /** set bytes starting at i */
  public synchronized void set(int i, byte[] arr, int len) {
    if (i < 0 || len < 0) throw new IndexOutOfBoundsException();
    skip(i+len-size);
    System.arraycopy(arr, 0, buf, i, len);
  }
  
  /** set nbytes to b starting at idx */
  public synchronized void fill(int idx, byte b, int nbytes) {
    if (nbytes <= 0) return;
    // idx may equal size but not exceed it, so fill can append at the end but cannot leave a gap.
    if (idx < 0 || idx > size) throw new IndexOutOfBoundsException();
    int end = idx + nbytes;
    skip(end - size);
    for (int i = idx; i < end; i++) {
      buf[i] = b;
    }
  }

  /** set nbytes to end of buffer */
  public synchronized void addMany(byte b, int nbytes) {
    fill(size, b, nbytes);
  }

  public static int indexOf(byte[] outerArray, byte[] innerArray, int fromIndex) {
    return indexOf(outerArray, outerArray.length, innerArray, innerArray.length, fromIndex);
  }
  
  public static int indexOf(byte[] outerArray, int outerLen,
                            byte[] innerArray, int innerLen, int fromIndex) {
    // these next two checks are to work for testing sub-bytebuffers
    if (innerLen > innerArray.length || outerLen > outerArray.length || innerLen < 0) throw new IndexOutOfBoundsException();
    return indexOf2(outerArray, outerLen, innerArray, innerLen, fromIndex);
  }

  private static int indexOf2(byte[] outerArray, int outerLen,
                              byte[] innerArray, int innerLen, int fromIndex) {
    // lim is the last start where the pattern still fits: outerLen 5 and innerLen 2 try starts 0
    // through 3; an empty pattern matches at fromIndex when fromIndex is at most outerLen.
    outer: for (int i = fromIndex, lim = outerLen - innerLen; i <= lim; i++) {
      for (int j = 0; j < innerLen; j++) {
        if (outerArray[i+j] != innerArray[j]) continue outer;
      }
      return i;
    }
    return -1;
  }

  public synchronized int indexOf(byte[] innerArray, int fromIndex) {
    return indexOf(buf, size, innerArray, innerArray.length, fromIndex);
  }

  public int indexOf(ByteBuffer bb, int fromIndex) {
    // Snapshots the pattern buffer before locking this one, the same lock-ordering approach as
    // add(ByteBuffer).
    Stamp pStamp = bb.getStamp();
    synchronized(this) {
      return indexOf(buf, size, pStamp.buf, pStamp.size, fromIndex);
    }
  }

  public synchronized int indexOf(byte b, int fromIndex) {
    // Returns -1 straight away when fromIndex is at or past size.
    for (int end = size; fromIndex < end; fromIndex++) {
      if (buf[fromIndex] == b) return fromIndex;
    }
    return -1;
  }

  /** make sure buf has no excess space */
  public synchronized void trimToSize() {
    if (bufSize > size) {
      bufSize = size;
      byte[] newBuf = new byte[size];
      if (size > 0) System.arraycopy(buf, 0, newBuf, 0, size);
      buf = newBuf;
    }
  }

  /**
   * Shows only the used bytes, two lowercase hex digits each with no separators.
   */
  public String toString() { return toHexString(buf, size); }

  private static final char[] toHex = "0123456789abcdef".toCharArray();

  public static String toHexString(byte[] b) {
    return toHexString(b, b.length);
  }
  
  public static String toHexString(byte[] b, int len) {
    char[] cbuf = new char[len<<1];
    for (int i = 0, k = 0; i < len; i++) {
      // Masking after the shift turns a negative byte into its unsigned nibbles, so -1 prints as
      // "ff".
      cbuf[k++] = toHex[(b[i]>>4) & 0xf];
      cbuf[k++] = toHex[b[i] & 0xf];
    }
    return new String(cbuf);
  }

  private static byte[] fromHex = null;
  /**
   * Builds the decoding table once under the class lock; every entry starts at -1 so any character
   * below 256 that is not a hex digit is rejected, and both lowercase and uppercase a-f map to 10
   * through 15.
   */
  private static synchronized byte[] getHexTable() {
    if (fromHex == null) {
      fromHex = new byte[256];
      Arrays.fill(fromHex, (byte) -1);
      int i = 0;
      for (char c : toHex) {
        fromHex[c] = (byte) i++;
      }
      i = 10;
      char[] upper = "ABCDEF".toCharArray();
      for (char c : upper) {
        fromHex[c] = (byte) i++;
      }
    }
    return fromHex;
  }
  
  public static byte[] parseHexString(String str) {
    if ((str.length() & 1) != 0) throw new RuntimeException("Invalid hex string - odd length.");
    byte[] fromHex = getHexTable();
    char[] cbuf = str.toCharArray();
    byte[] out = new byte[cbuf.length>>>1];
    byte b1, b2;
    for (int i = 0, k = 0; i < out.length; i++) {
      // Each output byte takes two characters: "1aF0" gives 1 and 10 for 0x1a, then 15 and 0 for
      // 0xf0.
      b1 = fromHex[cbuf[k++]];
      b2 = fromHex[cbuf[k++]];
      if (b1 < 0 || b2 < 0) throw new NumberFormatException("Invalid hex characters: " + cbuf[k-2] + cbuf[k-1]);
      out[i] = (byte) ((b1<<4) | b2);
    }
    return out;
  }
  
  /**
   * Count of bytes in use; positions from here to bufSize hold no defined data.
   */
  private int size;
  /**
   * Kept equal to buf.length by the constructor, ensureCapacity and trimToSize.
   */
  private int bufSize;
  private byte[] buf;
}
