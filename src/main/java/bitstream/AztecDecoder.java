/*
 * Decodes the bits of a located Aztec symbol through ZXing's Aztec decoder.
 */
package bitstream;

import aztec.decode.AztecDetectorResult;

import com.google.zxing.FormatException;
import com.google.zxing.aztec.decoder.Decoder;
import com.google.zxing.common.DecoderResult;

public final class AztecDecoder {

  public DecoderResult decode(AztecDetectorResult detectorResult) throws FormatException {
    return new Decoder().decode(new com.google.zxing.aztec.AztecDetectorResult(
        detectorResult.getBits(), detectorResult.getPoints(), detectorResult.compact,
        detectorResult.nbDatablocks, detectorResult.nbLayers));
  }
}
