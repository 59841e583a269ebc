/*
 * Tests element rights, circle–domain relations, deleting a user, and the check methods of
 * AuthChange. Each tree is built by tree() from a base id d: domain d, package d+1, and elements
 * d+2 and d+3 under the package, all in model domain d. Every test logs in its own users, grants
 * rights with createElementRights inside Exam.call jobs, and compares the results as strings. Id
 * collections are printed through TreeSet, so their order does not matter.
 */
package de.vw.exam.server.bo.authorization;

import static de.vw.exam.shared.ws1.basetypes.AuthRight.ADMIN;
import static de.vw.exam.shared.ws1.basetypes.AuthRight.READABLE;
import static de.vw.exam.shared.ws1.basetypes.AuthRight.VISIBLE;
import static de.vw.exam.shared.ws1.basetypes.AuthRight.WRITABLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import de.vw.exam.server.bo.authorization.api.DataAccessAuthorizationException;
import de.vw.exam.server.bo.authorization.api.DataModificationAuthorizationException;
import de.vw.exam.server.bo.authorization.create.AuthorizationPOFactory;
import de.vw.exam.server.bo.authorization.impl.AuthChange;
import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.data.design.po.authorization.XmAuthRelDomain2CirclePO;
import de.vw.exam.server.data.design.po.authorization.XmAuthRelUser2ElementPO;
import de.vw.exam.server.data.design.po.softlock.XmSoftLockPO;
import de.vw.exam.server.data.design.po.softlock.devel.SoftLockUtil;
import de.vw.exam.server.data.design.po.types.IdObjBranch;
import de.vw.exam.server.shared.common.exception.NonExistentElementException;
import de.vw.exam.server.shared.common.exception.OperationNotPossibleException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.server.shared.common.log.SyslogCode;
import de.vw.exam.shared.ws1.basetypes.AuthRole;

import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.Test;

public class RightsTest {

	@Test
	public void rightsReachDownToTheElementAndTheNearestAssignedRightDecides() {
		// rex holds EMERGENCY_USER and no element rights at all; the checks for him below still
		// pass.
		String s = Exam.login("ria", null), w = Exam.login("rob", null), e = Exam.login("rex", EnumSet.of(AuthRole.EMERGENCY_USER));
		int u = user(s), v = user(w);
		tree(s, 1000);
		List<Long> all = List.of(1000L, 1001L, 1002L, 1003L);
		// u gets VISIBLE on 1000 directly, READABLE on 1000 through group gr, and WRITABLE on
		// 1002; v gets READABLE on 1003.
		int g = Exam.call(s, a -> {
			int c = a.createCircle("c10", null).getId(), gr = a.createGroup("g10", null, c).getId();
			member(a, u, gr);
			a.createElementRights(VISIBLE, u, 1000L);
			a.createElementRights(READABLE, gr, 1000L);
			a.createElementRights(WRITABLE, u, 1002L);
			a.createElementRights(READABLE, v, 1003L);
			return gr;
		});
		// The list forms return the ids that lack the right. For example, isReadable(all) gives
		// [1003] while isReadable(1003L) is false, and isWritable(all) leaves out only 1002. 1003
		// is not readable for u because v's assignment there is nearer than gr's READABLE on 1000.
		// filterTreeElementsForAssignedRight keeps only the elements that carry a READABLE
		// assignment, 1000 and 1003.
		assertEquals("true true true false false [1003] [1000, 1001, 1003] [] [1000, 1001, 1002, 1003]"
				+ " true false [VISIBLE, READABLE] [1000, 1003]", Exam.call(s, a -> a.isVisible(1002L) + " "
				+ a.isReadable(1002L) + " " + a.isWritable(1002L) + " " + a.isReadable(1003L) + " " + a.isManagable(1002L)
				+ " " + sort(a.isReadable(all)) + " " + sort(a.isWritable(all)) + " " + sort(a.isVisible(all)) + " "
				+ sort(a.isManagable(all)) + " " + a.hasRight(READABLE, 1002L, Set.of(g)) + " "
				+ a.hasRight(READABLE, 1003L, Set.of(g)) + " " + a.getAssignedRightsAtElement(1000L, Set.of(u, g)) + " "
				+ sort(a.filterTreeElementsForAssignedRight(all, READABLE))));
		// Missing read and write rights throw distinct exceptions. For rob, who has READABLE only
		// on 1003, the invisible 1002 is reported as nonexistent.
		assertThrows(DataAccessAuthorizationException.class, () -> run(s, a -> a.checkReadable(1003L)));
		assertThrows(DataModificationAuthorizationException.class, () -> run(s, a -> a.checkWritable(List.of(1001L))));
		assertThrows(NonExistentElementException.class, () -> run(w, a -> a.checkVisible(1002L)));
		run(e, a -> {
			a.checkVisible(all);
			a.checkWritable(all);
			a.checkManagable(all);
		});
		// The count 1 is the single assignment left at 1003, v's READABLE.
		assertEquals(1, (int) Exam.call(s, a -> {
			a.deleteElementRights(WRITABLE, u, 1002L);
			return a.deleteElementRights(List.of(1003L));
		}));
		// Without any assignment at 1003, gr's READABLE on 1000 reaches 1003 again.
		assertEquals("false true", Exam.call(s, a -> a.isWritable(1002L) + " " + a.isReadable(1003L)));
		// The group's VISIBLE on 1001 reaches v only after v joins g. Caches are cleared between
		// the two reads.
		assertEquals("false true", Exam.call(w, a -> {
			a.createElementRights(VISIBLE, g, 1001L);
			boolean before = a.isVisible(1001L);
			member(a, v, g);
			a.clearCaches();
			return before + " " + a.isVisible(1001L);
		}));
	}

	@Test
	public void modelDomainsOfCirclesAndTheirRights() {
		String s = Exam.login("dan", null);
		int u = user(s);
		tree(s, 2000);
		tree(s, 2100);
		// Circle ci is related to model domains 2000 and 2100; u and group g each get READABLE on
		// 2002 and 2102.
		int[] cg = Exam.call(s, a -> {
			int ci = a.createCircle("c11", null).getId(), g = a.createGroup("g11", null, ci).getId();
			member(a, u, g);
			a.createCircleDomainRel(2000L, ci);
			a.createCircleDomainRel(2100L, ci);
			for (long el : List.of(2002L, 2102L)) {
				a.createElementRights(READABLE, u, el);
				a.createElementRights(READABLE, g, el);
			}
			return new int[] { ci, g };
		});
		int c = cg[0], g = cg[1];
		// u reaches both domains of c through its group g. Element 2002 belongs to model domain
		// 2000.
		assertEquals("[" + c + "] [2000, 2100] [2000, 2100] 2000", Exam.call(s, a -> a.findCirclesOfModelDomain(2000L)
				.stream().map(r -> r.getId().getToCircleId()).collect(Collectors.toList()) + " "
				+ domains(a.findModelDomainsOfCircle(c)) + " " + domains(a.findModelDomainsOfUserOrGroup(u)) + " "
				+ a.getModelDomain(2002L)));
		// The first delete removes one relation of c; the second removes all that remain.
		assertEquals("[2100] []", Exam.call(s, a -> {
			a.deleteCircleDomainRel(2000L, c);
			String one = "" + domains(a.findModelDomainsOfCircle(c));
			a.deleteCircleDomainRel(c);
			return one + " " + domains(a.findModelDomainsOfCircle(c));
		}));
		// Only u's right in domain 2000 goes; g keeps both of its rights.
		run(s, a -> a.deleteElementRightsOfUserInDomain(u, 2000L));
		assertEquals("[2102] [2002, 2102]", Exam.call(s, a -> rights(a, u) + " " + rights(a, g)));
		// Deleting by domain removes every assignment in 2000, g's included.
		run(s, a -> a.deleteElementRightsInDomain(List.of(2000L)));
		assertEquals("[2102] [2102]", Exam.call(s, a -> rights(a, u) + " " + rights(a, g)));
	}

	@Test
	public void deletingAUserLeavesNothingOfIt() {
		String s = Exam.login("olga", null), x = Exam.login("xena", null);
		int u = user(x);
		// Two soft locks of xena, on elements 3001 and 3002, both on branch 0.
		IdObjBranch l1 = new IdObjBranch(3001, 0), l2 = new IdObjBranch(3002, 0);
		run(s, a -> {
			int c = a.createCircle("c12", null).getId(), g = a.createGroup("g12", null, c).getId();
			member(a, u, g);
			a.addManager(AuthorizationPOFactory.createXmAuthRelAdmin2GroupPO(u, g), SyslogCode.MODIFY_GROUP);
			a.createElementRights(READABLE, u, 3000L);
			for (IdObjBranch id : List.of(l1, l2)) {
				XmSoftLockPO lock = new XmSoftLockPO();
				lock.setId(id);
				SoftLockUtil.fillSoftLock(lock, "cx", u, new Date());
				ExamEntityManagerProvider.getInstance(s).getEntityManager().persist(lock);
			}
		});
		// Deleting the sessions fails while xena's session is fresh. After her refreshed time is
		// set 15 hours back (15 × 3,600,000 = 54,000,000 ms), the same call below succeeds.
		assertThrows(OperationNotPossibleException.class, () -> run(s, a -> a.deleteAllSessions(u)));
		run(x, a -> a.getCurrentSession().setRefreshedTime(new Date(System.currentTimeMillis() - 15 * 3600000L)));
		// Only l1 is released, so one of xena's two locks remains.
		run(s, a -> {
			a.deleteSoftLock(List.of(l1));
			a.deleteAllAuthorizedRelations(u);
			a.deleteAllAdministrationRelations(u);
		});
		assertEquals(1, (int) Exam.call(s, a -> a.findSoftLocksOfUser(u).size()));
		run(s, a -> {
			a.deleteAllSoftLocks(u);
			a.deleteAllElementRights(u);
			a.deleteAllSessions(u);
			a.deleteAuthorized(u);
		});
		// After all the deletes the user is no longer found, and every list of its relations,
		// locks, rights and sessions is empty.
		assertEquals("null [] [] [] [] []", Exam.call(s, a -> a.findAuthorized(u) + " " + a.findAuthorizedRelationsTo(u)
				+ " " + a.findAdministrationRelationsTo(u) + " " + a.findSoftLocksOfUser(u) + " "
				+ a.findAssignedRightsOfUser(u) + " " + a.findAllSessionsOfUser(u)));
	}

	@Test
	public void checksPassOnGoodDataAndThrowOnTheirFault() {
		String s = Exam.login("ada", EnumSet.of(AuthRole.ADMIN));
		int u = user(s);
		// ada manages g without being a member of it. 4000 has her ADMIN and c's VISIBLE; 4100 has
		// g's ADMIN; 4200 has only c's VISIBLE; 4300 has her READABLE.
		int[] gc = Exam.call(s, a -> {
			int c = a.createCircle("c13", null).getId(), g = a.createGroup("g13", null, c).getId();
			a.addManager(AuthorizationPOFactory.createXmAuthRelAdmin2GroupPO(u, g), SyslogCode.MODIFY_GROUP);
			a.createElementRights(ADMIN, u, 4000L);
			a.createElementRights(VISIBLE, c, 4000L);
			a.createElementRights(ADMIN, g, 4100L);
			a.createElementRights(VISIBLE, c, 4200L);
			a.createElementRights(READABLE, u, 4300L);
			return new int[] { g, c };
		});
		run(s, a -> {
			a.checkDomainRights(Map.of(4000L, () -> "D"), RejectedOperation.DELETE, "x");
			a.checkHiddenRootRights(4000L);
			a.checkGroupOrCircleAdmin(Set.of(gc[0]));
		});
		// Neither 4100, with ADMIN held only by g, nor 4200, with only VISIBLE, passes the domain
		// check for ada.
		for (long d : List.of(4100L, 4200L)) {
			assertThrows(OperationNotPossibleException.class,
					() -> run(s, a -> a.checkDomainRights(Map.of(d, () -> "D"), RejectedOperation.DELETE, "x")));
		}
		assertThrows(OperationNotPossibleException.class, () -> run(s, a -> a.checkHiddenRootRights(4300L)));
		// ada has no manager relation to circle c.
		assertThrows(OperationNotPossibleException.class, () -> run(s, a -> a.checkGroupOrCircleAdmin(Set.of(gc[1]))));
		// The check throws for ada here and passes once a second ADMIN user, abe, exists.
		assertThrows(OperationNotPossibleException.class, () -> run(s, a -> a.checkLastAdministrator(a.getUser(u))));
		Exam.login("abe", EnumSet.of(AuthRole.ADMIN));
		run(s, a -> a.checkLastAdministrator(a.getUser(u)));
	}

	/** domain d, d+1 below it, d+2 and d+3 below that */
	private static void tree(String s, long d) {
		// The root has no parent, and every node's model domain id is d, the root's own id.
		Exam.tree(s, d, null, "D", d);
		Exam.tree(s, d + 1, d, "P", d);
		Exam.tree(s, d + 2, d + 1, "E", d);
		Exam.tree(s, d + 3, d + 1, "F", d);
	}

	private static int user(String s) {
		return Exam.call(s, a -> a.getCurrentSession().getUserId());
	}

	private static void member(AuthChange a, int from, int to) {
		a.addMember(AuthorizationPOFactory.createXmAuthRelUser2GroupPO(from, to), SyslogCode.MODIFY_GROUP);
	}

	/**
	 * Adapts a Consumer to the Function that Exam.call expects by returning null.
	 */
	private static void run(String s, Consumer<AuthChange> job) {
		Exam.call(s, a -> {
			job.accept(a);
			return null;
		});
	}

	private static Set<Long> sort(Collection<Long> ids) {
		return new TreeSet<>(ids);
	}

	private static Set<Long> domains(Collection<XmAuthRelDomain2CirclePO> rels) {
		return sort(rels.stream().map(r -> r.getId().getFromDomainId()).collect(Collectors.toList()));
	}

	/**
	 * Element ids of the rights assigned to the user or group with the given id.
	 */
	private static Set<Long> rights(AuthChange a, int id) {
		return sort(a.findAssignedRightsOfUser(id).stream().map(XmAuthRelUser2ElementPO::getId)
				.map(r -> r.getElementId()).collect(Collectors.toList()));
	}

}
