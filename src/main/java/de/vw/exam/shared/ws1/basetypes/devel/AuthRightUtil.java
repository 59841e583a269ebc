/*
 * Turns four flags into a set holding one right per true flag; e.g. visible and readable true give
 * {VISIBLE, READABLE}, and all false give an empty, mutable EnumSet.
 */
package de.vw.exam.shared.ws1.basetypes.devel;

import de.vw.exam.shared.ws1.basetypes.AuthRight;

import java.util.EnumSet;
import java.util.Set;

public class AuthRightUtil {

	private AuthRightUtil() {
		// no instance
	}

	public static Set<AuthRight> get(boolean visible, boolean readable, boolean writable, boolean admin) {
		Set<AuthRight> result = EnumSet.noneOf(AuthRight.class);
		if (visible) {
			result.add(AuthRight.VISIBLE);
		}
		if (readable) {
			result.add(AuthRight.READABLE);
		}
		if (writable) {
			result.add(AuthRight.WRITABLE);
		}
		if (admin) {
			result.add(AuthRight.ADMIN);
		}
		return result;
	}
}
