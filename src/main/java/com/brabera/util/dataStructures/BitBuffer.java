package com.brabera.util.dataStructures;

/**
 * An efficient dynamic buffer for handling bit data.
 */

public class BitBuffer
{
  public BitBuffer() { this(16); }

  /** conctruct with given initial buf size */
  public BitBuffer(int bufSize) {
    this.bufSize = bufSize;
    buf = new int[bufSize];
  }

  public BitBuffer(BitBuffer bb) {
    this(bb.size);
    add(bb);
  }

  public BitBuffer(byte[] byteBuf) {
    // Rounds up to whole ints, e.g. 5 bytes need 2.
    this((byteBuf.length+3)/4);
    add(byteBuf);
  }

  public void ensureBitCapacity(int nBits) { ensureCapacity(intCnt(nBits)); }

  /** make sure our capacity is >= min */
  public synchronized void ensureCapacity(int min) {
    if (min > bufSize) resizeBuf(Math.max(min, bufSize<<1));
  }

  private void resizeBuf(int newBufSize) {
    this.bufSize = newBufSize;
    int[] newBuf = new int[bufSize];
    if (size > 0) System.arraycopy(buf, 0, newBuf, 0, size);
    buf = newBuf;
  }

  /** reset buffer to empty */
  public synchronized void clear() {
    while (size > 0) buf[--size] = 0;
    bitSize = 0;
  }

  /** make sure buf has no excess space */
  public synchronized void trimToSize() {
    if (bufSize > size) resizeBuf(size);
  }

  public synchronized void addBits(int bits, int nbits) {
    if (nbits <= 0) return;

    ensureBitCapacity(bitSize+nbits);

    addBits2(bits, nbits);
  }

  /**
   * Packs the low nbits of bits into the words MSB-first, right after the last valid bit. The
   * caller must already have ensured capacity, and nbits must be 0..32 to index masks.
   */
  private void addBits2(int bits, int nbits) {
    bits &= masks[nbits];
    int bitPos = bitSize&31;
    bitSize += nbits;
    // A bit position of 0 means the current word is full, or the buffer is empty, so a new word is
    // opened.
    if (bitPos == 0) size++;
    // Negative when the bits spill into the next word. For example, bitPos=28 and nbits=8 give
    // shift=-4: the top 4 bits fill the current word, and the low 4 land at the top of the next
    // word with shift=28.
    int shift = 32 - bitPos - nbits;
    if (shift < 0) {
      // it won't fit in current word, add to two words
      int back = -shift;
      // Writes into the current last word, then bumps size to open the following word.
      buf[size++-1] |= bits>>>back;
      bits &= masks[back];
      // shift, to move it outside of original int
      shift += 32;
    }
    buf[size-1] |= bits<<shift;
  }

  /** add the high bits of bits.  ie: if nbits==24, lowest 8 bits of bits are ignored. */
  public void addHiBits(int bits, int nbits) {
    addBits(bits>>>(32-nbits), nbits);
  }

  public synchronized void add(byte[] byteBuf) {
    if (byteBuf.length == 0) return;
    ensureBitCapacity(bitSize + 8*byteBuf.length);
    for (byte b : byteBuf) addBits2(b, 8);
  }

  public synchronized void add(BitBuffer bb) {
    if (bb.bitSize <= 0) return;
    ensureBitCapacity(bitSize+bb.bitSize);
    int len = bb.size-1;
    for (int i = 0; i < len; i++) {
      addBits2(bb.buf[i], 32);
    }
    int endbc = bb.bitSize&31;
    if (endbc == 0) endbc = 32;  // in case bitSize is an even multiple of 32
    // hiBits will ensure that the last [32-endbc] bits are ignored.
    addHiBits(bb.buf[len], endbc);
  }

  public String toHexStr() { return toHexStr(false); }
  
  public synchronized String toHexStr(boolean spaceSeparate) {
    StringBuffer sb = new StringBuffer(size*9);
    for (int i = 0; i < size; i++) {
      if (spaceSeparate && i > 0) sb.append(' ');
      String hexStr = Integer.toHexString(buf[i]);
      for (int l = 8-hexStr.length(); l-- > 0; ) sb.append('0');
      sb.append(hexStr);
    }
    // Trims hex digits past the last valid nibble. bitSize=40 gives ((43&31)>>>2)=2 digits kept in
    // the last word, so extra=6. A multiple of 32 gives extra=8, which means nothing is trimmed.
    int extra = 8 - (((bitSize+3)&31)>>>2);
    if (extra != 8) sb.setLength(sb.length()-extra);
    return sb.toString();
  }
  
  public synchronized String toString() {
    StringBuffer sb = new StringBuffer(size*9+10);
    sb.append('[');
    sb.append(bitSize);
    sb.append(": ");
    sb.append(toHexStr(true));
    sb.append(']');
    return sb.toString();
  }

  /** get size of an underlying int buffer */
  public int getIntSize() { return size; }

  public int getBitSize() { return bitSize; }

  /**
   * Returns the live array, whose length may exceed getIntSize().
   */
  public int[] getIntBuf() { return buf; }        
  
  public int getByteSize() { return (bitSize+7)>>3; }

  public void add1s(int nbits) { addXs(-1, nbits); }

  public void add0s(int nbits) { addXs(0, nbits); }
  
  synchronized void addXs(int x, int nbits) {
    while (nbits >= 32) {
      addBits(x, 32);
      nbits -= 32;
    }
    addBits(x, nbits);
  }
    
  public synchronized void invert() {
    for (int i = 0; i < size; i++) {
      buf[i] ^= -1;
    }
    int r = bitSize&31;
    if (r > 0) {
      // Flips the low 32-r padding bits back, undoing the inversion of bits past bitSize.
      buf[size-1] ^= masks[32-r];
    }
  }

  public byte[] toByteArray() {
    int nbytes = getByteSize();
    byte[] out = new byte[nbytes];
    if (nbytes > 0) {
      int i, j, j2;
      for (i = j = 0; i < size-1; i++) {
        int val = buf[i];
        out[j++] = (byte) (val>>>24);
        out[j++] = (byte) (val>>>16);
        out[j++] = (byte) (val>>>8);
        out[j++] = (byte) val;
      }
      int val = buf[size-1];
      // The last word is emitted from its high byte down, stopping once getByteSize() bytes are
      // written.
      j2 = 24;
      while (j < nbytes) {
        out[j++] = (byte) (val>>>j2);
        j2 -= 8;
      }
    }
    return out;
  }
  
  public int getBit(int i) {
    // Bit 0 is the most significant bit of word 0.
    int bitPos = 31 - (i&31);
    return (buf[i>>>5] >>> bitPos) & 0x1;
  }
  
  public boolean is1(int i) { return getBit(i) != 0; }

  public String toBinaryStr() {
    StringBuffer sb = new StringBuffer(bitSize);
    for (int i = 0; i < bitSize; i++) {
      sb.append(getBit(i));
    }
    return sb.toString();
  }

  public void setBitSize(int newBitSize) {
    int oldBitSize = bitSize;
    if (newBitSize >= oldBitSize) {
      add0s(newBitSize - oldBitSize);
      return;
    }
    bitSize = newBitSize;
    int newSize = size;
    size = intCnt(newBitSize);
    // Number of unused low bits in the new last word; 32 means the word is exactly full and
    // nothing is cleared.
    int lastBit = 32 - (newBitSize & 31);
    if (lastBit < 32) {
      buf[size-1] &= ~masks[lastBit];
    }
    while (size < newSize) buf[--newSize] = 0;
  }

  /** Reverse the digits of the bits. not like revBytes. like 
   *  0x04030201 reverses to 0x80C04020. but note that typically,
   *  there will be partial bits, eg: 0xd0 reverses to 0x0b. */
  public BitBuffer getReversed() {
    BitBuffer out = new BitBuffer(getIntSize());

    // The valid bits of a partial last word sit at its high end; reversing moves them low, where
    // addBits2 takes them first.
    int nb = bitSize & 31;
    if (nb > 0) {
      int val = buf[size-1];
      out.addBits2(Integer.reverse(val), nb);
    }
    for (int i = bitSize>>>5; i-- > 0; ) {
      out.addBits2(Integer.reverse(buf[i]), 32);
    }
    return out;
  }

  private static int intCnt(int bitCnt) {
    return (bitCnt+31)>>>5;
  }

  int size;
  int bitSize;
  int bufSize;
  int[] buf;
  
  /**
   * masks[i] has the low i bits set; masks[0]=0 and masks[32]=-1.
   */
  static final int[] masks = new int[33];
  static {
    int mask = 0;
    for (int i = 0; i <= 32; i++) {
      masks[i] = mask;
      mask <<= 1;
      mask |= 1;
    }
  }
  
}
