/*
 * Locates an Aztec symbol in a bit matrix through ZXing's Aztec detector, plain or mirrored, and
 * carries what it found over into the project's AztecDetectorResult.
 */
package geometry;

import aztec.decode.AztecDetectorResult;

import com.google.zxing.NotFoundException;
import com.google.zxing.aztec.detector.Detector;
import com.google.zxing.common.BitMatrix;

public final class AztecDetector {

  private final Detector detector;

  public AztecDetector(BitMatrix image) {
    detector = new Detector(image);
  }

  public AztecDetectorResult detect(boolean mirror) throws NotFoundException {
    com.google.zxing.aztec.AztecDetectorResult r = detector.detect(mirror);
    return new AztecDetectorResult(r.getBits(), r.getPoints(), r.isCompact(), r.getNbDatablocks(),
        r.getNbLayers(), r.getErrorsCorrected());
  }
}
