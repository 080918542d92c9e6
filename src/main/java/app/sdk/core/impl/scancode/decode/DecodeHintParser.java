package app.sdk.core.impl.scancode.decode;

import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.DecodeHintType;

import java.util.EnumMap;
import java.util.Map;

/**
 * Reads decode hints from the extras of a scan intent, each extra named after its DecodeHintType.
 * Boolean hints take a boolean, the others the value type the hint names.
 */
public final class DecodeHintParser {

    private DecodeHintParser() {
    }

    public static Map<DecodeHintType, Object> parseDecodeHints(Intent intent) {
        Bundle extras = intent.getExtras();
        // Null stands for no hints at all.
        if (extras == null || extras.isEmpty()) {
            return null;
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        for (DecodeHintType hintType : DecodeHintType.values()) {
            // These three are never taken from the intent, even when it carries them.
            if (hintType == DecodeHintType.CHARACTER_SET
                    || hintType == DecodeHintType.NEED_RESULT_POINT_CALLBACK
                    || hintType == DecodeHintType.POSSIBLE_FORMATS) {
                // set by the capture code itself
                continue;
            }
            String name = hintType.name();
            if (!extras.containsKey(name)) {
                continue;
            }
            Object value = extras.get(name);
            // Void-valued hints are flags: only a boolean true turns one on. False, the string
            // "true" or a number leaves it off.
            if (hintType.getValueType().equals(Void.class)) {
                if (Boolean.TRUE.equals(value)) {
                    hints.put(hintType, Boolean.TRUE);
                }
            } else if (value != null && hintType.getValueType().isInstance(value)) {
                hints.put(hintType, value);
            }
        }
        return hints.isEmpty() ? null : hints;
    }
}
