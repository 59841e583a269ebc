/*
 * isNull treats both null and 0 as no id; asPO boxes an int id.
 */
package de.vw.exam.shared.ws1.basetypes.devel;

public class IdUtilAuth {

	private IdUtilAuth() {
		// no instance
	}

	public static boolean isNull(Integer id) {
		return (id == null) || (id.intValue() == 0);
	}

	public static Integer asPO(int id) {
		return Integer.valueOf(id);
	}
}
