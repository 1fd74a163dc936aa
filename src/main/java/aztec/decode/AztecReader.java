/*
 * Turns an already sampled bit grid into an Aztec result by running detection and decoding twice:
 * first with detect(false), then with detect(true) if the first pass yields nothing. The points
 * and extra error count from the detector travel alongside the decoder output. They are folded
 * into the returned Result and its metadata.
 */
package aztec.decode;

import bitstream.AztecDecoder;

import com.google.zxing.BarcodeFormat;
import core.CallbackHint;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import core.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.DetectorResult;

import geometry.AztecDetector;

import java.util.List;
import java.util.Map;

/**
 * This implementation can detect and decode Aztec codes in an image.
 */
public final class AztecReader implements Reader {

  /**
   * Locates and decodes an Aztec code in an image.
   *
   * @return the decoded result
   */
  @Override
  public Result decode(DetectorResult detector, Map<DecodeHintType,?> hints)
      throws NotFoundException, FormatException {

      // Both failures of the first pass are kept, so that if the second pass also fails, the first
      // pass's error is the one thrown.
      NotFoundException notFoundException = null;
      FormatException formatException = null;
      AztecDetectorResult detectorResult = null;
      DecoderResult decoderResult = null;
      ResultPoint[] points = null;
      int extraErrors = 0;


        AztecDetector aztecDetector = new AztecDetector(detector.getBits());

      try {
            detectorResult = aztecDetector.detect(false);
            points = detectorResult.getPoints();
            extraErrors = detectorResult.extraErrors;
            AztecDecoder decoder = new AztecDecoder();
            decoderResult = decoder.decode(detectorResult);
      } catch (NotFoundException e) {
          notFoundException = e;
      } catch (FormatException e) {
          formatException = e;
      }
      // The second pass runs only when the first one threw. Its detectorResult, points and
      // extraErrors overwrite the earlier ones, so the metadata always describes the pass that
      // decoded.
      if(decoderResult== null) {
          try {
              detectorResult = aztecDetector.detect(true);
              points = detectorResult.getPoints();
              extraErrors = detectorResult.extraErrors;
              AztecDecoder decoder = new AztecDecoder();
              decoderResult = decoder.decode(detectorResult);
          } catch (NotFoundException | FormatException e) {
              // Prefer the failure of the first (non-mirrored) attempt
              if (notFoundException != null) {
                  throw notFoundException;
              }
              if (formatException != null) {
                  throw formatException;
              }
              throw e;
          }
      }

      if (hints != null) {
          CallbackHint.checkCallback(hints.get(DecodeHintType.NEED_RESULT_POINT_CALLBACK));
      }



      Result result = new Result(
              decoderResult.getText(),
              decoderResult.getRawBytes(),
              points,
              BarcodeFormat.AZTEC,
              0);

      List<byte[]> byteSegments = decoderResult.getByteSegments();
      
      if (byteSegments != null) {
          result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
      }
      String ecLevel = decoderResult.getECLevel();
      if (ecLevel != null) {
          result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
      }

      // The reported count adds the errors fixed by the decoder to those fixed during detection;
      // e.g. 3 decoder corrections plus 1 from detection gives 4.
      int numErrorsCorrected = decoderResult.getErrorsCorrected() + extraErrors;
      result.putMetadata(ResultMetadataType.ERRORS_CORRECTED, numErrorsCorrected);
      // The identifier is "]z" followed by the decoder's modifier, so a modifier value of 0 yields
      // "]z0".
      result.putMetadata(ResultMetadataType.SYMBOLOGY_IDENTIFIER, "]z" + decoderResult.getSymbologyModifier());
      return result;

  }




}
