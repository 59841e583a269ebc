/*
 * Exercises sessions, groups, circles and lookups of AuthChange. Each test logs in fresh users
 * with Exam.login and does its work in Exam.call jobs, each with its own AuthChange bound to a
 * session id. The private helpers read the current user's id, persist entities straight through
 * the session's entity manager without going through the API, and reduce entities to id sets so
 * results compare regardless of order.
 */
package de.vw.exam.server.bo.authorization;

import static de.vw.exam.server.bo.authorization.create.AuthorizationPOFactory.createSessionPO;
import static de.vw.exam.server.bo.authorization.create.AuthorizationPOFactory.createXmAuthRelAdmin2GroupPO;
import static de.vw.exam.server.bo.authorization.create.AuthorizationPOFactory.createXmAuthRelUser2GroupPO;
import static de.vw.exam.server.shared.common.log.SyslogCode.MODIFY_GROUP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import de.vw.exam.server.bo.authorization.impl.AuthChange;
import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserGroupOrCirclePO;
import de.vw.exam.server.data.design.po.authorization.XmSessionPO;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.server.shared.common.exception.InvalidUserException;
import de.vw.exam.server.shared.common.exception.SessionExpiredException;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;

public class GroupsAndSessionsTest {

	@Test
	public void sessionsAreStoredRefreshedAndLoggedOut() {
		// Only s1 is a real login; s2 and s3 are bare ids that get a session row only when the
		// copies below are persisted.
		String s1 = Exam.login("sam", null), s2 = AuthChange.createSessionId(), s3 = AuthChange.createSessionId();
		int u = userId(s1);
		// 3,600,000 ms is one hour.
		Date hourAgo = new Date(System.currentTimeMillis() - 3600000);
		XmSessionPO copy = Exam.call(s1, a -> {
			// s3 gets login time 0, the epoch, and does not show up in the session lists expected
			// below.
			persist(s1, createSessionPO(s3, a.getCurrentSession(), new Date(0), null));
			return persist(s1, createSessionPO(s2, a.getCurrentSession(), hourAgo, "7"));
		});
		// The copy keeps the locale, client and user of s1's session and takes script id "7" and
		// the given login time.
		assertEquals("de client-sam " + u + " 7 " + hourAgo.getTime(), copy.getLocale() + " " + copy.getClientProcessUuid()
				+ " " + copy.getUserId() + " " + copy.getScriptId() + " " + copy.getLoginTime().getTime());
		// Refreshing sets the refreshed time after hourAgo, and the session then counts as active.
		assertEquals(List.of(true, true), Exam.call(s2, a -> List.of(a.refreshCurrentSession().getRefreshedTime().after(hourAgo),
				a.existActiveSessions())));
		// Both logouts expect exactly [s1] in the user's list, and afterwards both s1 and s2 are
		// rejected as expired.
		assertEquals(List.of(s1), logout(s2, u));
		assertEquals(List.of(s1), logout(s1, u));
		for (String s : List.of(s1, s2)) {
			assertThrows(SessionExpiredException.class, () -> Exam.call(s, a -> a.getCurrentSession()));
		}
	}

	@Test
	public void groupsAndCirclesHoldMembersAndManagers() {
		String sid = Exam.login("gus", null);
		int m = userId(sid), u = userId(Exam.login("uli", null));
		int c = Exam.call(sid, a -> a.createCircle("C8", "c").getId());
		int g = Exam.call(sid, a -> a.createGroup("G8", "g", c).getId());
		// u becomes a member of g, m a manager of g, and the group g a manager of circle c.
		Exam.call(sid, a -> {
			a.addMember(createXmAuthRelUser2GroupPO(u, g), MODIFY_GROUP);
			a.addManager(createXmAuthRelAdmin2GroupPO(m, g), MODIFY_GROUP);
			a.addManager(createXmAuthRelAdmin2GroupPO(g, c), MODIFY_GROUP);
			return null;
		});
		// u's membership is u itself, 1 and 3 (the ids the name lookups in the next test expect
		// for SYSTEM_CIRCLE_USE and SYSTEM_GROUP_USE), g, and c reached through g. Members of c
		// include c itself, g and u; only u is a user and only g is a group.
		assertEquals(List.of(Set.of(u, 1, 3, g, c), Set.of(c, g, u), Set.of(u), Set.of(g), List.of(m)),
				Exam.call(sid, a -> List.of(a.findMembership(u), a.findMembers(c), ids(a.findMemberUsers(c)),
						ids(a.findMemberGroups(c)), a.findMemberManagers(g))));
		// m is admin of g as its direct manager. u is admin of c because its group g manages c,
		// but not of g. The manageable sets are {g} for m and {c} for u.
		assertEquals(List.of(true, true, false, true, Set.of(g), Set.of(c)),
				Exam.call(sid, a -> List.of(a.isGroupOrCircleAdmin(g), a.isGroupOrCircleAdmin(u, c), a.isGroupOrCircleAdmin(u, g),
						a.hasGroupOrCircleAdmin(c), a.getGroupAndCirclesManageable(), a.getGroupAndCirclesManageable(u))));
		// With g no longer managing c and u out of g, c has no admin and its members shrink to {c,
		// g}.
		assertEquals(List.of(false, Set.of(c, g), Set.of(c, g, u)), Exam.call(sid, a -> {
			a.removeManager(a.findAdministrationRelation(g, c), MODIFY_GROUP);
			a.removeMember(a.findAuthorizedRelation(u, g), MODIFY_GROUP);
			boolean has = a.hasGroupOrCircleAdmin(c);
			Set<Integer> before = a.findMembers(c);
			// The relation is persisted directly first and then handed to modifyMember, after
			// which u is a member of c again.
			a.modifyMember(persist(sid, createXmAuthRelUser2GroupPO(u, c)));
			return List.of(has, before, a.findMembers(c));
		}));
		// A system group name cannot be taken for a new group.
		assertThrows(IllegalParameterException.class, () -> Exam.call(sid, a -> a.createGroup("SYSTEM_GROUP_USE", null, c)));
	}

	@Test
	public void usersGroupsAndCirclesAreFoundByIdAndName() {
		String sid = Exam.login("Ida", null);
		int u = userId(sid);
		int c = Exam.call(sid, a -> a.createCircle("C9", null).getId());
		int g = Exam.call(sid, a -> a.createGroup("G9", null, c).getId());
		// Name lookups ignore case: "IDA"/"test", "ida"/"TEST" and "test\Ida" with a null domain
		// all find the user Exam.login stored in domain TEST.
		assertEquals(List.of(u, u, u, u, g, g, c, Set.of(g, 3), Set.of(c, 1)), Exam.call(sid, a -> List.of(a.getUser(u).getId(),
				a.findUserByName("IDA", "test").getId(), a.findUserByName("test\\Ida", null).getId(),
				a.getUserByName("ida", "TEST").getId(), a.getAuthorized(g).getId(), a.getGroupByName("G9").getId(),
				a.getCircleByName("C9").getId(), ids(a.getGroupByName(List.of("G9", "SYSTEM_GROUP_USE")).values()),
				ids(a.getCircleByName(List.of("C9", "SYSTEM_CIRCLE_USE")).values()))));
		// The full lists also contain the system ids 3 and 4 for groups and 1 and 2 for circles.
		// SYSTEM_CIRCLE_ADMIN counts as a system entry, while G9 does not.
		assertEquals(List.of(true, true, true, true, false), Exam.call(sid, a -> List.of(ids(a.findAllUsers()).contains(u),
				ids(a.findAllGroups()).containsAll(Set.of(g, 3, 4)), ids(a.findAllCircles()).containsAll(Set.of(c, 1, 2)),
				a.isSystemUserOrGroupOrCircle(a.getCircleByName("SYSTEM_CIRCLE_ADMIN")),
				a.isSystemUserOrGroupOrCircle(a.getGroupByName("G9")))));
		// An unknown user throws. The name list throws too, because C9 names a circle and not a
		// group.
		assertThrows(InvalidUserException.class, () -> Exam.call(sid, a -> a.getUserByName("nobody", "TEST")));
		assertThrows(InvalidUserException.class, () -> Exam.call(sid, a -> a.getGroupByName(List.of("G9", "C9"))));
	}

	/**
	 * Logs out the given session, then lists the session ids still stored for the user.
	 */
	private static List<String> logout(String sid, int u) {
		return Exam.call(sid, a -> {
			a.logoutCurrentSession();
			return a.findAllSessionsOfUser(u).stream().map(XmSessionPO::getSessionId).collect(Collectors.toList());
		});
	}

	private static int userId(String sid) {
		return Exam.call(sid, a -> a.getCurrentSession().getUserId());
	}

	/**
	 * Bypasses the API, so none of its checks or side effects apply.
	 */
	private static <T> T persist(String sid, T po) {
		ExamEntityManagerProvider.getInstance(sid).getEntityManager().persist(po);
		return po;
	}

	private static Set<Integer> ids(Collection<? extends XmAuthUserGroupOrCirclePO> pos) {
		return pos.stream().map(XmAuthUserGroupOrCirclePO::getId).collect(Collectors.toSet());
	}

}
