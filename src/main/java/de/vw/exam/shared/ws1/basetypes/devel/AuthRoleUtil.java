package de.vw.exam.shared.ws1.basetypes.devel;

import de.vw.exam.shared.ws1.basetypes.AuthRole;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * EMERGENCY_USER is left out, so it has no system circle or group.
 */
public class AuthRoleUtil {

	/** The roles that have a system circle and a system group. */
	public static final Set<AuthRole> WITH_AFFECTED_SYSTEM_CIRCLE_OR_GROUP = Collections.unmodifiableSet(EnumSet.of(AuthRole.USE, AuthRole.ADMIN));

	private AuthRoleUtil() {
		// no instance
	}
}
