/*
 * Decodes the bits of a located Aztec symbol through ZXing's Aztec decoder into DecodedData.
 */
package bitstream;

import aztec.decode.AztecDetectorResult;

import com.google.zxing.FormatException;
import com.google.zxing.aztec.decoder.Decoder;
import com.google.zxing.common.DecoderResult;

import common.DecodedData;

public final class AztecDecoder {

  public DecodedData decode(AztecDetectorResult detectorResult) throws FormatException {
    DecoderResult r = new Decoder().decode(new com.google.zxing.aztec.AztecDetectorResult(
        detectorResult.getBits(), detectorResult.points, detectorResult.compact,
        detectorResult.nbDatablocks, detectorResult.nbLayers));
    return new DecodedData(r.getText(), r.getRawBytes(), r.getByteSegments(), r.getECLevel(),
        r.getErrorsCorrected(), r.getSymbologyModifier());
  }
}
