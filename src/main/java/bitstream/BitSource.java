/*
 * Reads unsigned bit fields of 1 to 32 bits, most significant bit first, from a byte array. It
 * keeps a cursor made of byteOffset plus bitOffset, and each read advances it.
 */
package bitstream;

/**
 * <p>
 * This provides an easy abstraction to read bits at a time from a sequence of bytes, where the
 * number of bits read is not often a multiple of 8.
 * </p>
 */
public final class BitSource {
  public final byte[] bytes;
  /**
   * byteOffset is the byte now being read, and bitOffset (0 to 7) is how many of its high bits
   * were already consumed.
   */
  public int byteOffset;
  public int bitOffset;

  /**
   * @param bytes bytes from which this will read bits. Bits will be read from the first byte first.
   * Bits are read within a byte from most-significant to least-significant bit.
   */
  public BitSource(byte[] bytes) {
    this.bytes = bytes;
  }


  /**
   * @param numBits number of bits to read
   * @return int representing the bits read. The bits will appear as the least-significant
   *         bits of the int
   * @throws IllegalArgumentException if numBits isn't in [1,32] or more than is available
   */
  public int readBits(int numBits) {
    int result = 0;

    if (numBits < 1 || numBits > 32 || numBits > bitsAvailable()) {
      throw new IllegalArgumentException(String.valueOf(numBits));
    }

    int bitOffset = this.bitOffset;
    int byteOffset = this.byteOffset;

    // First, read remainder from current byte
    if (bitOffset > 0) {
      // The partly consumed byte is finished first; e.g. bitOffset 3 and numBits 4 give bitsLeft
      // 5, toRead 4, bitsToNotRead 1 and mask 0x1E, so bits 4 to 1 of that byte are taken.
      int bitsLeft = 8 - bitOffset;
      int toRead = numBits < bitsLeft ? numBits : bitsLeft;
      int bitsToNotRead = bitsLeft - toRead;
      int mask = (0xFF >> (8 - toRead)) << bitsToNotRead;
      result = (bytes[byteOffset] & mask) >> bitsToNotRead;
      numBits -= toRead;
      bitOffset += toRead;
      if (bitOffset == 8) {
        bitOffset = 0;
        byteOffset++;
      }
    }

    // Next read whole bytes
    if (numBits > 0) {
      while (numBits >= 8) {
        // Masking with 0xFF stops the sign of a negative byte from filling the upper bits of
        // result.
        result = (result << 8) | (bytes[byteOffset] & 0xFF);
        byteOffset++;
        numBits -= 8;
      }

      // Finally read a partial byte
      if (numBits > 0) {
        int bitsToNotRead = 8 - numBits;
        int mask = (0xFF >> bitsToNotRead) << bitsToNotRead;
        result = (result << numBits) | ((bytes[byteOffset] & mask) >> bitsToNotRead);
        // byteOffset is left unchanged here because the byte is only partly read, and the next
        // call resumes in it.
        bitOffset += numBits;
      }
    }

    this.bitOffset = bitOffset;
    this.byteOffset = byteOffset;

    return result;
  }

  /**
   * @return number of bits that can be read successfully
   */
  public int bitsAvailable() {
    return 8 * (bytes.length - byteOffset) - bitOffset;
  }

}
