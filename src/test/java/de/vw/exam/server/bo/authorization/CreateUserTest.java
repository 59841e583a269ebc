/*
 * Checks that creating a user through the authorization API stores its name, domain and extra
 * properties, and puts it into the system circle and system group of its role: USE when no roles
 * are given, ADMIN when requested.
 */
package de.vw.exam.server.bo.authorization;

import static org.junit.Assert.assertEquals;

import de.vw.exam.server.bo.authorization.api.AdditionalUserProps;
import de.vw.exam.server.bo.authorization.impl.AuthChange;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserPO;
import de.vw.exam.shared.ws1.basetypes.AuthRole;

import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;

public class CreateUserTest {

	@Test
	public void createUserStoresItAndMakesItMemberOfTheSystemCircleAndGroupOfItsRoles() {
		String sessionId = AuthChange.createSessionId();
		AdditionalUserProps props = new AdditionalUserProps("Anna", "Alt", "anna@vw.de", "EE", "VW");
		// With domain "vw" and null roles, the stored user reads back below as name "anna", domain
		// "VW" and roles [USE].
		int userId = Exam.api().createUser(sessionId, "Anna", "vw", props, "tester", null).getId();
		int adminId = Exam.api().createUser(sessionId, "Boss", null, null, null, EnumSet.of(AuthRole.ADMIN)).getId();

		XmAuthUserPO user = Exam.call(sessionId, a -> a.getUser(userId));
		assertEquals("anna VW Anna Alt anna@vw.de EE VW tester [USE]", user.getName() + " " + user.getDomain() + " "
				+ user.getForeName() + " " + user.getLastName() + " " + user.getEmail() + " " + user.getDepartment() + " "
				+ user.getCompany() + " " + user.getDescription() + " " + user.getRoles());
		assertEquals(Set.of("SYSTEM_CIRCLE_USE", "SYSTEM_GROUP_USE"), memberships(sessionId, userId));
		assertEquals(Set.of("SYSTEM_CIRCLE_ADMIN", "SYSTEM_GROUP_ADMIN"), memberships(sessionId, adminId));
	}

	/**
	 * findMembership also returns the user's own id, which the filter drops; the remaining ids are
	 * turned into names. SoftLockTest reuses this helper.
	 */
	static Set<String> memberships(String sessionId, int id) {
		return Exam.call(sessionId, a -> a.findMembership(id).stream().filter(m -> m != id)
				.map(m -> a.getAuthorized(m).getName()).collect(Collectors.toSet()));
	}

}
