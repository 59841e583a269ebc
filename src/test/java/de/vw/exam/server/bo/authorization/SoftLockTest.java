/*
 * Tests soft locks through AuthorizationAPI and AuthChange. setUp logs in three users once for the
 * class and builds domain 1, package 2, elements 3 to 19 under it, and a separate root 90 in its
 * own domain 90. Each user gets VISIBLE, READABLE and WRITABLE on 1 only. Each test locks element
 * ids of its own, so the tests share the static state without touching each other's locks. po
 * reads a lock straight from the entity manager, and age back-dates a lock's extendedAt to
 * simulate expiry.
 */
package de.vw.exam.server.bo.authorization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.data.design.fullname.FullNameParentHierarchyFetcher;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserPO;
import de.vw.exam.server.data.design.po.softlock.XmSoftLockPO;
import de.vw.exam.server.data.design.po.types.IdObjBranch;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.exception.NonExistentElementException;
import de.vw.exam.server.shared.common.exception.SoftLockException;
import de.vw.exam.shared.ws1.basetypes.AuthRight;
import de.vw.exam.shared.ws1.basetypes.AuthRole;

import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class SoftLockTest {

	static final String[] NAMES = {"anna", "bert", "dora"};
	/**
	 * Indexed like NAMES: each user's session id, the expected "userId client-name" text of its
	 * locks, and its user id.
	 */
	static String[] s = new String[3], who = new String[3];
	static int[] u = new int[3];

	@BeforeClass
	public static void setUp() {
		for (int i = 0; i < 3; i++) {
			s[i] = Exam.login(NAMES[i], null);
			u[i] = Exam.call(s[i], a -> a.getCurrentSession().getUserId());
			// Matches locks(): Exam.login opens the session with client "client-" plus the name.
			who[i] = u[i] + " client-" + NAMES[i];
		}
		Exam.tree(s[0], 1, null, "Dom", 1);
		Exam.tree(s[0], 2, 1L, "Pkg", 1);
		for (long e = 3; e < 20; e++) {
			Exam.tree(s[0], e, 2L, "E" + e, 1);
		}
		// No rights are granted on 90, so no user can see it.
		Exam.tree(s[0], 90, null, "Other", 90);
		Exam.call(s[0], a -> {
			for (int id : u) {
				for (AuthRight r : List.of(AuthRight.VISIBLE, AuthRight.READABLE, AuthRight.WRITABLE)) {
					a.createElementRights(r, id, 1L);
				}
			}
			return null;
		});
	}

	static List<IdObjBranch> ids(long... e) {
		return LongStream.of(e).mapToObj(x -> new IdObjBranch(x, 0)).collect(Collectors.toList());
	}

	/**
	 * Returns null when no lock row exists for the element on branch 0.
	 */
	static XmSoftLockPO po(long e) {
		return Exam.call(s[0], a -> ExamEntityManagerProvider.getInstance(s[0]).getEntityManager()
				.find(XmSoftLockPO.class, new IdObjBranch(e, 0)));
	}

	/** @return holder and client of each lock, "-" for none */
	static String locks(long... e) {
		// For example, with anna's id 5 a lock of hers reads "5 client-anna".
		return LongStream.of(e).mapToObj(SoftLockTest::po)
				.map(p -> p == null ? "-" : p.getUserId() + " " + p.getCreatedByClient()).collect(Collectors.joining(", "));
	}

	/** Sets the lock's extendedAt back by ms; @return its time */
	static long age(long e, long ms) {
		// The change is made on the managed entity inside the job, so later reads see the
		// back-dated time.
		return Exam.call(s[0], a -> {
			XmSoftLockPO p = ExamEntityManagerProvider.getInstance(s[0]).getEntityManager()
					.find(XmSoftLockPO.class, new IdObjBranch(e, 0));
			p.setExtendedAt(new Date(System.currentTimeMillis() - ms));
			return p.getExtendedAt().getTime();
		});
	}

	static void lock(int i, long... e) {
		Exam.api().aquireLock(s[i], ids(e), Exam.hierarchy());
	}

	/**
	 * 31 minutes, 1,860,000 ms. Aging by this makes a lock count as expired below.
	 */
	static final long EXPIRED = 31 * 60000;

	@Test
	public void aquireLock() {
		lock(0, 3, 4);
		assertEquals(who[0] + ", " + who[0], locks(3, 4));
		SoftLockException e = assertThrows(SoftLockException.class, () -> lock(1, 3));
		// The message names the element by its full path and the holder as DOMAIN\name.
		assertEquals("Elements [Dom/Pkg/E3] are locked by [TEST\\anna]", e.getMessage());
		age(4, EXPIRED);
		// With 4 back-dated, bert takes it over, while 3 stays with anna.
		lock(1, 4);
		assertEquals(who[0] + ", " + who[1], locks(3, 4));
		// anna cannot see 90, so the call fails as nonexistent and no lock is stored.
		assertThrows(NonExistentElementException.class, () -> lock(0, 90));
		assertEquals("-", locks(90));
	}

	@Test
	public void aquireStealLock() {
		lock(0, 5);
		// Stealing takes anna's fresh lock without any aging.
		Exam.api().aquireStealLock(s[1], ids(5), Exam.hierarchy());
		assertEquals(who[1], locks(5));
	}

	@Test
	public void refreshLock() {
		lock(0, 6);
		lock(1, 7);
		// One minute back is not expired, and it makes any later refresh show as a larger time.
		long t6 = age(6, 60000), t7 = age(7, 60000);
		// Element 6 is anna's, so bert's refresh fails. The next check shows that his own 7 was
		// not refreshed either.
		assertThrows(SoftLockException.class, () -> Exam.api().refreshLock(s[1], ids(7, 6), Exam.hierarchy()));
		assertEquals(t6 + " " + t7, po(6).getExtendedAt().getTime() + " " + po(7).getExtendedAt().getTime());
		Exam.api().refreshLock(s[0], ids(6), Exam.hierarchy());
		assertTrue(po(6).getExtendedAt().getTime() > t6);
	}

	@Test
	public void releaseLock() {
		lock(0, 8);
		// A foreign release fails and leaves the lock with anna.
		assertThrows(SoftLockException.class, () -> Exam.api().releaseLock(s[1], ids(8), Exam.hierarchy()));
		assertEquals(who[0], locks(8));
		Exam.api().releaseLock(s[0], ids(8), Exam.hierarchy());
		assertEquals("-", locks(8));
	}

	@Test
	public void saveAuthorizedMovesUserToTheSystemCircleAndGroupOfItsNewRoles() {
		// carl starts with null roles, which CreateUserTest shows end up as USE.
		int id = Exam.api().createUser(s[0], "carl", "TEST", null, null, null).getId();
		XmAuthUserPO user = Exam.call(s[0], a -> a.getUser(id));
		user.startRecording();
		user.setRoles(EnumSet.of(AuthRole.ADMIN));
		Exam.api().saveAuthorized(s[0], user);
		assertEquals(EnumSet.of(AuthRole.ADMIN), Exam.call(s[0], a -> a.getUser(id).getRoles()));
		assertEquals(Set.of("SYSTEM_CIRCLE_ADMIN", "SYSTEM_GROUP_ADMIN"), CreateUserTest.memberships(s[0], id));
	}

	@Test
	public void findAndFilterSoftLocks() {
		// dora holds 11 and 12, anna holds 13, and 12 is then expired.
		lock(2, 11, 12);
		lock(0, 13);
		age(12, EXPIRED);
		Map<Long, XmSoftLockPO> found = Exam.call(s[2], a -> {
			assertEquals(u[2], a.findSoftLock(new IdObjBranch(11, 0)).getUserId());
			// The expired 12 still counts among dora's locks.
			assertEquals(Set.of(11L, 12L), a.findSoftLocksOfUser(u[2]).stream()
					.map(p -> p.getId().getElementId()).collect(Collectors.toSet()));
			// Only elements with a stored lock appear, keyed by element id; 14 has none.
			Map<Long, XmSoftLockPO> m = a.findSoftLock(ids(11, 12, 13, 14));
			assertEquals(Set.of(11L, 12L, 13L), m.keySet());
			// Names are given only for 13, the element named in the message.
			Map<Long, IFullNameFetcher> names = Map.of(13L, new FullNameParentHierarchyFetcher(Exam.hierarchy(), 13L));
			SoftLockException e = assertThrows(SoftLockException.class, () -> a.filterSoftLocks(m, "client-dora", u[2], names));
			assertEquals("Elements [Dom/Pkg/E13] are locked by [TEST\\anna]", e.getMessage());
			return m;
		});
		// After the throw the job still returns m, which the filter has cut down to 11 alone.
		assertEquals(Set.of(11L), found.keySet());
	}

}
