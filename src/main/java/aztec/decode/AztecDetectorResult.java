/*
 * Carries the sampled bit grid and corner points of a located Aztec symbol, plus the layout values
 * a decoder needs to read it: the compact flag, the data block count, the layer count and any
 * errors already corrected during detection.
 */
package aztec.decode;

import com.google.zxing.common.BitMatrix;

import com.google.zxing.common.DetectorResult;
import com.google.zxing.ResultPoint;

/**
 * <p>Extends {@link DetectorResult} with more information specific to the Aztec format,
 * like the number of layers and whether it's compact.</p>
 */
public final class AztecDetectorResult extends DetectorResult {

  public final boolean compact;
  public final int nbDatablocks;
  public final int nbLayers;
  public final int extraErrors;

  public AztecDetectorResult(BitMatrix bits,
                             ResultPoint[] points,
                             boolean compact,
                             int nbDatablocks,
                             int nbLayers,
                             int extraErrors) {
    super(bits, points);
    this.compact = compact;
    this.nbDatablocks = nbDatablocks;
    this.nbLayers = nbLayers;
    this.extraErrors = extraErrors;
  }


}
