package de.vw.exam.server.shared.common;

import de.vw.exam.shared.ws1.basetypes.AuthRole;
import de.vw.exam.shared.ws1.basetypes.devel.AuthRoleUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/** One system circle and one system group for each role of {@link AuthRoleUtil#WITH_AFFECTED_SYSTEM_CIRCLE_OR_GROUP}. */
public class ExamServerSharedConstants {

	private static final String SYSTEM_CIRCLE_PREFIX = "SYSTEM_CIRCLE_";
	private static final String SYSTEM_GROUP_PREFIX = "SYSTEM_GROUP_";

	/**
	 * Built from the role set: USE and ADMIN give SYSTEM_CIRCLE_USE and SYSTEM_CIRCLE_ADMIN;
	 * EMERGENCY_USER gets none.
	 */
	public static final @NonNull List<String> SYSTEM_CIRCLE_NAMES = names(SYSTEM_CIRCLE_PREFIX);
	public static final @NonNull List<String> SYSTEM_GROUP_NAMES = names(SYSTEM_GROUP_PREFIX);

	private ExamServerSharedConstants() {
		// no instance
	}

	private static @NonNull List<String> names(String prefix) {
		List<String> result = new ArrayList<>();
		for (AuthRole role : AuthRoleUtil.WITH_AFFECTED_SYSTEM_CIRCLE_OR_GROUP) {
			result.add(prefix + role.name());
		}
		return Collections.unmodifiableList(result);
	}

	/** @return the name of the role's system circle, null if it has none */
	public static @Nullable String getSystemCircleName(AuthRole role) {
		// Gives the same names as the lists; a role outside the set gives null, not a name.
		return AuthRoleUtil.WITH_AFFECTED_SYSTEM_CIRCLE_OR_GROUP.contains(role) ? SYSTEM_CIRCLE_PREFIX + role.name() : null;
	}

	/** @return the name of the role's system group, null if it has none */
	public static @Nullable String getSystemGroupName(AuthRole role) {
		return AuthRoleUtil.WITH_AFFECTED_SYSTEM_CIRCLE_OR_GROUP.contains(role) ? SYSTEM_GROUP_PREFIX + role.name() : null;
	}

	public static boolean isSystemCircleName(String name) {
		// Exact, case-sensitive match against the fixed list; null gives false.
		return SYSTEM_CIRCLE_NAMES.contains(name);
	}

	public static boolean isSystemGroupName(String name) {
		return SYSTEM_GROUP_NAMES.contains(name);
	}
}
