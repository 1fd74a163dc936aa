/*
 * The bit grid of a symbol and the corner points it was found at.
 */
package core;

import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;

public class DetectorResult {

  public final BitMatrix bits;
  public final ResultPoint[] points;

  public DetectorResult(BitMatrix bits, ResultPoint[] points) {
    this.bits = bits;
    this.points = points;
  }

  public final BitMatrix getBits() {
    return bits;
  }
}
