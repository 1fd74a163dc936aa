/*
 * Tests the Aztec reader on symbols drawn by ZXing's AztecWriter. The cases are a symbol with one
 * flipped data module and one flipped mode-message module, a mirrored symbol, and an empty image,
 * plus BitSource reads that cross byte boundaries.
 */
package aztec.decode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import bitstream.BitSource;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.aztec.AztecWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;
import org.junit.Test;

public class AztecReaderTest {
    private static Result read(BitMatrix m) throws Exception {
        // Passes the whole matrix with no points and no hints.
        return new AztecReader().decode(new DetectorResult(m, null), null);
    }

    @Test
    public void decodesAztecSymbolCountingCorrectedErrors() throws Exception {
        // a 15-module compact symbol drawn 6 pixels a module from (5, 5)
        BitMatrix m = new AztecWriter().encode("invite 42", BarcodeFormat.AZTEC, 100, 100);
        // Each i flips one pixel of a 6 x 6 block. Module (7, 0) starts at x = 5 + 7*6 = 47, y =
        // 5; module (4, 2) at x = 5 + 4*6 = 29, y = 5 + 2*6 = 17.
        for (int i = 0; i < 36; i++) {
            m.flip(47 + i % 6, 5 + i / 6);   // data module (7, 0)
            m.flip(29 + i % 6, 17 + i / 6);  // mode message module (4, 2): the detector corrects it
        }
        Result r = read(m);
        assertEquals("invite 42", r.getText());
        // Both flipped modules are expected in the count.
        assertEquals(2, r.getResultMetadata().get(ResultMetadataType.ERRORS_CORRECTED));
        assertEquals("]z0", r.getResultMetadata().get(ResultMetadataType.SYMBOLOGY_IDENTIFIER));
    }

    @Test
    public void mirroredSymbolAndNoSymbol() throws Exception {
        BitMatrix m = new AztecWriter().encode("mirror", BarcodeFormat.AZTEC, 100, 100);
        BitMatrix f = new BitMatrix(m.getWidth(), m.getHeight());
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++) if (m.get(x, y)) f.set(m.getWidth() - 1 - x, y);
        assertEquals("mirror", read(f).getText());
        // A blank image has no symbol to find.
        assertThrows(NotFoundException.class, () -> read(new BitMatrix(60, 60)));
    }

    @Test
    public void bitSourceReadsAcrossBytes() {
        BitSource s = new BitSource(new byte[] {(byte) 0xA5, 0x3C, (byte) 0xF0});
        assertEquals(0x5, s.readBits(3));
        // After the first 3 bits of 0xA5, the next 10 bits are 00101 and 00111, which is 0xA7; 11
        // bits remain.
        assertEquals(0xA7, s.readBits(10));
        assertThrows(IllegalArgumentException.class, () -> s.readBits(0));
        assertThrows(IllegalArgumentException.class, () -> s.readBits(33));
        assertThrows(IllegalArgumentException.class, () -> s.readBits(12));
        // The refused 12-bit read left the position alone: bits 100 and 11110000 give 0x4F0.
        assertEquals(0x4F0, s.readBits(11));
    }
}
