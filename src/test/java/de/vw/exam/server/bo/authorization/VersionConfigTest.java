/*
 * Tests three things. AuthVersionConfig decides whether version configs are usable and editable
 * from element rights. Versioned elements are writable only under VersionPickers placed in
 * CallerContext's id-to-picker map. ModelAPIParentHierarchy reads parents, model domains and full
 * names from the stored tree. Configs and element versions are persisted straight through the
 * session's entity manager, and results are compared as strings.
 */
package de.vw.exam.server.bo.authorization;

import static de.vw.exam.server.data.design.po.structure.XmVersionConfigPO.ConfigKind.*;
import static de.vw.exam.shared.ws1.basetypes.AuthRight.*;
import static org.junit.Assert.*;

import de.vw.exam.server.bo.authorization.api.UnmodifiableVersionException;
import de.vw.exam.server.bo.authorization.impl.AuthVersionConfig;
import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.data.design.fullname.FullNameParentHierarchyFetcher;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigPO;
import de.vw.exam.server.data.design.po.types.IdObjBranch;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.callercontext.VersionPicker;
import de.vw.exam.server.shared.common.exception.SoftLockException;
import de.vw.exam.shared.ws1.basetypes.AuthRight;

import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;

public class VersionConfigTest {

	@Test
	public void versionConfigsAreUsableAndEditableByRights() {
		String s = Exam.login("vc", null);
		int u = user(s);
		Exam.tree(s, 100, null, "D", 100);
		Exam.tree(s, 101, 100L, "MC", 100);
		Exam.tree(s, 102, 100L, "TS", 100);
		// 101 is a model config, 103 a release config whose test suite is element 102, and 104 is
		// non-versioned. 999 is never stored.
		persist(s, vc(101, MODEL_CONFIG, null), vc(103, RELEASE_CONFIG, 102L), vc(104, NON_VERSIONED, null));
		// The list results are the ids that fail the check. Without rights, only 104 is usable and
		// nothing is editable, and all four single checks on 101 and 103 are false.
		assertEquals("[101, 103, 999] [101, 103, 104, 999] falsefalsefalsefalse", configs(s));
		grant(s, u, 101L, VISIBLE);
		grant(s, u, 102L, VISIBLE);
		// VISIBLE on 101 and on 103's suite 102 makes both configs usable, but neither editable.
		assertEquals("[999] [101, 103, 104, 999] truefalsetruefalse", configs(s));
		grant(s, u, 101L, READABLE, ADMIN);
		// READABLE and ADMIN on 101 make 101 editable; 103 stays uneditable with only VISIBLE on
		// its suite. 104 and 999 are never editable here.
		assertEquals("[999] [103, 104, 999] truetruetruefalse", configs(s));
	}

	@Test
	public void versionedElementIsWritableOnlyUnderAWritablePicker() {
		String s = Exam.login("ver1", null), t = Exam.login("ver2", null);
		Exam.tree(s, 200, null, "D2", 200);
		Exam.tree(s, 201, 200L, "E", 200);
		Exam.tree(s, 202, 200L, "F", 200);
		for (int u : List.of(user(s), user(t))) {
			// Both users get every right on domain 200, so the results below depend only on the
			// pickers and locks.
			grant(s, u, 200L, AuthRight.values());
		}
		// Element 201 gets versions under configs 210 and 211; 202 has none.
		persist(s, ver(1, 210), ver(2, 211));
		// The map is shared through CallerContext and is cleared in finally, so its pickers do not
		// outlive this test.
		Map<Long, VersionPicker> pickers = CallerContext.getData().getId2Picker();
		try {
			// With no pickers, 201 is not writable and is the only id the list form reports. A
			// read-only picker for 211 changes nothing.
			assertEquals("false [201]", writable(s));
			pickers.put(210L, new VersionPicker(true));
			pickers.put(211L, new VersionPicker(false));
			assertEquals("false [201]", writable(s));
			assertThrows(UnmodifiableVersionException.class,
					() -> Exam.call(s, a -> { a.checkWritableWithoutSoftLock(201L); return null; }));
			// Once both of 201's configs have writable pickers, every element is writable.
			pickers.put(211L, new VersionPicker(true));
			assertEquals("true []", writable(s));
			List<IdObjBranch> ids = List.of(new IdObjBranch(201, 0), new IdObjBranch(202, 0));
			Exam.api().aquireLock(s, ids, Exam.hierarchy());
			// With the flag true the lock holder passes. With false, the holder fails, and t fails
			// with true as well.
			Exam.call(s, a -> { a.checkWritable(ids, true); return null; });
			assertThrows(SoftLockException.class, () -> Exam.call(s, a -> { a.checkWritable(ids, false); return null; }));
			assertThrows(SoftLockException.class, () -> Exam.call(t, a -> { a.checkWritable(ids, true); return null; }));
		} finally {
			pickers.clear();
		}
	}

	@Test
	public void hierarchyLoadsParentsFromTheModelTree() {
		// "h" is a bare session id with no login; storing tree elements under it works.
		Exam.tree("h", 300, null, "Dom", 300);
		Exam.tree("h", 301, 300L, "Pkg", 300);
		Exam.tree("h", 302, 301L, "El", 300);
		ModelAPIParentHierarchy h = Exam.hierarchy();
		// Nothing is mapped for 302 yet, before any parent query on this new hierarchy.
		assertNull(h.getMapped(302L));
		// The unknown id 399 has no parent. The full name joins the names from the domain down:
		// "Dom/Pkg/El".
		assertEquals("301 null 300 Dom/Pkg/El", h.getParentId(302L) + " " + h.getParentId(399L) + " "
				+ h.getModelDomain(302L) + " " + new FullNameParentHierarchyFetcher(h, 302L).fullName());
	}

	private static int user(String s) {
		return Exam.call(s, a -> a.getCurrentSession().getUserId());
	}

	private static void grant(String s, int u, Long id, AuthRight... rights) {
		Exam.call(s, a -> { for (AuthRight r : rights) a.createElementRights(r, u, id); return null; });
	}

	private static void persist(String s, Object... pos) {
		Exam.call(s, a -> { for (Object po : pos) ExamEntityManagerProvider.getInstance(s).getEntityManager().persist(po); return null; });
	}

	private static XmVersionConfigPO vc(long id, XmVersionConfigPO.ConfigKind kind, Long suite) {
		XmVersionConfigPO po = new XmVersionConfigPO();
		po.setId(id);
		po.setConfigKind(kind);
		po.setTestSuiteId(suite);
		return po;
	}

	/**
	 * Every version belongs to element 201; picker is the id of its version config.
	 */
	private static XmElementVersionPO ver(long id, long picker) {
		XmElementVersionPO po = new XmElementVersionPO();
		po.setId(id);
		po.setElementId(201L);
		po.setVersionConfigId(picker);
		return po;
	}

	/**
	 * Builds an AuthVersionConfig for the session and prints the unusable ids, the uneditable ids,
	 * and then usable and editable for 101 and for config 103 as a loaded entity.
	 */
	private static String configs(String s) {
		return Exam.call(s, a -> {
			AuthVersionConfig v = new AuthVersionConfig(s, Exam.lookup("ModelAPILocal"), Exam.lookup("VersionConfigAPILocal"));
			List<Long> ids = List.of(101L, 103L, 104L, 999L);
			XmVersionConfigPO rc = ExamEntityManagerProvider.getInstance(s).getEntityManager().find(XmVersionConfigPO.class, 103L);
			return new TreeSet<>(v.isUsable(ids)) + " " + new TreeSet<>(v.isEditable(ids)) + " " + v.isUsable(101L)
					+ v.isEditable(101L) + v.isUsable(rc) + v.isEditable(rc);
		});
	}

	private static String writable(String s) {
		// Reports 201 alone, then the ids among 201 and 202 that are not writable.
		return Exam.call(s, a -> a.isWritable(201L) + " " + a.isWritable(List.of(201L, 202L)));
	}

}
