/*
 * Location error codes, each with a fixed integer value. A static table built once at class
 * initialisation maps those integers back to the constants.
 */
package pl.braralix.mobiledirect.html.helper;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum LocationErrorCode {
	NO_ERROR(0),
	FEW_ACCURATE_READING_LOCATION(1),
	NO_READ_LOCATION(2),
	NO_LOCATION_DEACTIVATED_LOCATION(3),
	NO_LOCATION_OFF_GPS_MODULE(4),
	NO_LOCATION_OTHER_PROBLEMS(5);

	private int _value;
	private static final Map<Integer, LocationErrorCode> _lookup;

	static {
		_lookup = new HashMap<>();
		for (LocationErrorCode code : EnumSet.allOf(LocationErrorCode.class)) {
			_lookup.put(code.getValue(), code);
		}
	}

	LocationErrorCode(int value) {
		_value = value;
	}

	public static LocationErrorCode getType(int value) {
		// Returns null for a value with no constant, such as 6 or -1.
		return _lookup.get(value);
	}

	public int getValue() {
		return _value;
	}
}
