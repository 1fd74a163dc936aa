/*
 * A reader that turns a located symbol's bit grid into a decoded result.
 */
package core;

import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.common.DetectorResult;

import java.util.Map;

public interface Reader {
  Result decode(DetectorResult detector, Map<DecodeHintType,?> hints) throws NotFoundException, FormatException;
}
