/*
 * Checks the NEED_RESULT_POINT_CALLBACK hint: its value must be a ResultPointCallback or null,
 * anything else throws ClassCastException.
 */
package core;

import com.google.zxing.ResultPointCallback;

public final class CallbackHint {
  private CallbackHint() {}

  public static ResultPointCallback checkCallback(Object value) {
    return (ResultPointCallback) value;
  }
}
