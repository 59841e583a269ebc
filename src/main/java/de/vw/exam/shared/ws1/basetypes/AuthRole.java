/*
 * Roles of a user; the nested Enumerator, shared as one instance, copies role collections into an
 * EnumSet.
 */
package de.vw.exam.shared.ws1.basetypes;

import java.util.Collection;
import java.util.EnumSet;

public enum AuthRole {
	USE,
	ADMIN,
	EMERGENCY_USER;

	private static final Enumerator ENUMERATOR = new Enumerator();

	public static Enumerator getEnumeratorClass() {
		return ENUMERATOR;
	}

	public static class Enumerator {

		/** Like {@link EnumSet#copyOf(Collection)}, but also for an empty collection. */
		public EnumSet<AuthRole> copyOf(Collection<AuthRole> roles) {
			// Starting from noneOf avoids the IllegalArgumentException that EnumSet.copyOf throws
			// for an empty collection that is not an EnumSet.
			EnumSet<AuthRole> result = EnumSet.noneOf(AuthRole.class);
			result.addAll(roles);
			return result;
		}
	}
}
