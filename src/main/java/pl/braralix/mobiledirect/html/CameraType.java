/*
 * Maps integer codes to camera kinds, building a code-to-constant lookup once when the enum class
 * loads.
 */
package pl.braralix.mobiledirect.html;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

public enum CameraType {
    System(1),
    Touch(2);

    private int _value;
    CameraType(int value) {
        _value = value;
    }

    private static final Map<Integer, CameraType> _lookup = new LinkedHashMap<Integer, CameraType>();

    static {
        for (CameraType s : EnumSet.allOf(CameraType.class))
            _lookup.put(s.getValue(), s);
    }

    /**
     * Unknown codes, such as 0 or 3, fall back to Touch rather than returning null.
     */
    public static CameraType getType(int value) {
        CameraType type = _lookup.get(value);
        return type == null ? CameraType.Touch : type;
    }

    public int getValue() {
        return _value;
    }
}
