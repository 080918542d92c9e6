/*
 * Turns scan intent extras into a set of ZXing formats, or null for every format. A SCAN_FORMATS
 * extra wins over SCAN_MODE whenever it is present. If none of its names are known, the result is
 * null and SCAN_MODE is not consulted.
 */
package app.sdk.core.impl.scancode.decode;

import android.content.Intent;

import com.google.zxing.BarcodeFormat;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

/**
 * Reads the barcode formats a scan intent asks for: "SCAN_FORMATS" (comma separated format names)
 * or "SCAN_MODE" (PRODUCT_MODE, ONE_D_MODE, QR_CODE_MODE, DATA_MATRIX_MODE, AZTEC_MODE, PDF417_MODE).
 * Null means every format.
 */
public final class DecodeFormatParser {

    /**
     * Retail formats, which are also part of the ONE_D_MODE set.
     */
    private static final Set<BarcodeFormat> PRODUCT_FORMATS = EnumSet.of(BarcodeFormat.UPC_A,
            BarcodeFormat.UPC_E, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.RSS_14,
            BarcodeFormat.RSS_EXPANDED);
    /**
     * Added to the product formats for ONE_D_MODE.
     */
    private static final Set<BarcodeFormat> INDUSTRIAL_FORMATS = EnumSet.of(BarcodeFormat.CODE_39,
            BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.ITF, BarcodeFormat.CODABAR);

    private DecodeFormatParser() {
    }

    public static Collection<BarcodeFormat> parseDecodeFormats(Intent intent) {
        String formats = intent.getStringExtra("SCAN_FORMATS");
        if (formats != null) {
            Set<BarcodeFormat> result = EnumSet.noneOf(BarcodeFormat.class);
            for (String name : Arrays.asList(formats.split(","))) {
                try {
                    // Example: "QR_CODE, EAN_13, foo" gives {EAN_13, QR_CODE}; trim removes the
                    // spaces, foo is skipped, and names must match the enum case exactly.
                    result.add(BarcodeFormat.valueOf(name.trim()));
                } catch (IllegalArgumentException ignored) {
                    // unknown format names are skipped
                }
            }
            // An empty set becomes null, meaning every format.
            return result.isEmpty() ? null : result;
        }
        String mode = intent.getStringExtra("SCAN_MODE");
        if (mode == null) {
            return null;
        }
        switch (mode) {
            case "PRODUCT_MODE":
                // The shared constant set is returned itself, not a copy.
                return PRODUCT_FORMATS;
            case "ONE_D_MODE": {
                // Copied so the constant is not modified; the result holds 6 + 5 = 11 formats.
                Set<BarcodeFormat> oneD = EnumSet.copyOf(PRODUCT_FORMATS);
                oneD.addAll(INDUSTRIAL_FORMATS);
                return oneD;
            }
            case "QR_CODE_MODE":
                return EnumSet.of(BarcodeFormat.QR_CODE);
            case "DATA_MATRIX_MODE":
                return EnumSet.of(BarcodeFormat.DATA_MATRIX);
            case "AZTEC_MODE":
                return EnumSet.of(BarcodeFormat.AZTEC);
            case "PDF417_MODE":
                return EnumSet.of(BarcodeFormat.PDF_417);
            // An unknown mode gives null, meaning every format.
            default:
                return null;
        }
    }
}
