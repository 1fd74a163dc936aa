/*
 * What the Aztec decoder read from a symbol: text, raw bytes, byte segments, error correction
 * level, errors corrected and the symbology modifier.
 */
package common;

import java.util.List;

public final class DecodedData {
  public final String text;
  public final byte[] rawBytes;
  public final List<byte[]> byteSegments;
  public final String ecLevel;
  public final Integer errorsCorrected;
  public final int symbologyModifier;

  public DecodedData(String text, byte[] rawBytes, List<byte[]> byteSegments, String ecLevel,
                     Integer errorsCorrected, int symbologyModifier) {
    this.text = text;
    this.rawBytes = rawBytes;
    this.byteSegments = byteSegments;
    this.ecLevel = ecLevel;
    this.errorsCorrected = errorsCorrected;
    this.symbologyModifier = symbologyModifier;
  }
}
