/*
 * Maps each right to its English display text, which differs from its literal, e.g. ADMIN shows as
 * "Manage"; a null right fails in the switch.
 */
package de.vw.exam.shared.ws1.basetypes.devel;

import de.vw.exam.shared.ws1.basetypes.AuthRight;

public class EnumPresentationUtil {

	private EnumPresentationUtil() {
		// no instance
	}

	public static String getEnglishText(AuthRight right) {
		switch (right) {
		case VISIBLE:
			return "View";
		case READABLE:
			return "Read";
		case WRITABLE:
			return "Write";
		case ADMIN:
			return "Manage";
		default:
			throw new IllegalArgumentException(String.valueOf(right));
		}
	}
}
