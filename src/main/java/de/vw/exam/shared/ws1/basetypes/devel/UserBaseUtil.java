package de.vw.exam.shared.ws1.basetypes.devel;

public class UserBaseUtil {

	private UserBaseUtil() {
		// no instance
	}

	/** @return {@code DOMAIN\name}, or only the name without domain */
	public static String getFullName(String name, String domain) {
		if (domain == null) {
			return name;
		}
		return domain + '\\' + name;
	}

	/**
	 * @return [name in lower case, domain in upper case]; without a domain it is taken from {@code DOMAIN\name}
	 */
	public static String[] splitFullName(String name, String domain) {
		// A null name gives back the domain unchanged, neither upper-cased nor split.
		if (name == null) {
			return new String[] { null, domain };
		}
		String theName = name;
		String theDomain = domain;
		int index = name.indexOf('\\');
		// The domain is read from the name only when none is given, so "TEST\Ida" with null gives
		// ["ida", "TEST"]. With a domain given, the backslash stays in the name.
		if ((theDomain == null) && (index >= 0)) {
			theDomain = name.substring(0, index);
			theName = name.substring(index + 1);
		}
		return new String[] { theName.toLowerCase(), (theDomain == null) ? null : theDomain.toUpperCase() };
	}
}
