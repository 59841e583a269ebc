/*
 * A command-line walk-through of AuthorizationAPI in the embedded container. It creates Anna and
 * Bert, opens a session for each, and stores a domain, a package and two elements. Both users get
 * VISIBLE, READABLE and WRITABLE on the domain. Soft locks on both elements then go through
 * acquire, a refused acquire, steal, refresh and release, with the holders printed after each
 * step. Finally Bert's roles are changed through saveAuthorized.
 */
package de.vw.exam.server.bo.authorization;

import de.vw.exam.server.bo.authorization.api.AdditionalUserProps;
import de.vw.exam.server.bo.authorization.api.local.AuthorizationAPILocal;
import de.vw.exam.server.bo.authorization.impl.AuthChange;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserPO;
import de.vw.exam.server.data.design.po.softlock.XmSoftLockPO;
import de.vw.exam.server.data.design.po.types.IdObjBranch;
import de.vw.exam.shared.ws1.basetypes.AuthRight;
import de.vw.exam.shared.ws1.basetypes.AuthRole;

import java.util.EnumSet;
import java.util.List;

/** Starts the module in the embedded container and runs soft locks and a role change through AuthorizationAPI. */
public class SecurityExample {

	public static void main(String[] args) {
		AuthorizationAPILocal api = Exam.api();
		// The users are created under a fresh id for which no session row is stored.
		String adminSession = AuthChange.createSessionId();
		XmAuthUserPO anna = api.createUser(adminSession, "Anna", "VW", new AdditionalUserProps("Anna", "Alt", null, null, null), null, null);
		XmAuthUserPO bert = api.createUser(adminSession, "Bert", "VW", new AdditionalUserProps("Bert", "Berg", null, null, null), null, null);
		System.out.println("created users " + anna.getName() + " and " + bert.getName() + " with roles " + bert.getRoles());
		// Each session is a new id with a stored session row for that user.
		String annaSession = session(anna);
		String bertSession = session(bert);

		Exam.tree(annaSession, 1000, null, "Domain", 1000);
		Exam.tree(annaSession, 1001, 1000L, "Package", 1000);
		Exam.tree(annaSession, 1002, 1001L, "Element1", 1000);
		Exam.tree(annaSession, 1003, 1001L, "Element2", 1000);
		Exam.call(annaSession, a -> {
			// Rights are granted only on domain 1000 and reach the elements below it.
			for (AuthRight right : EnumSet.of(AuthRight.VISIBLE, AuthRight.READABLE, AuthRight.WRITABLE)) {
				a.createElementRights(right, anna.getId(), 1000L);
				a.createElementRights(right, bert.getId(), 1000L);
			}
			return null;
		});
		System.out.println("stored Domain/Package/Element1 and Element2, granted View, Read and Write on Domain");

		List<IdObjBranch> elements = List.of(new IdObjBranch(1002, 0), new IdObjBranch(1003, 0));
		api.aquireLock(annaSession, elements, Exam.hierarchy());
		System.out.println("anna locked both elements: " + locks(annaSession, elements));
		// The lock held by Anna is expected to refuse Bert's plain acquire; the message is printed
		// and the walk-through goes on.
		try {
			api.aquireLock(bertSession, elements, Exam.hierarchy());
		} catch (RuntimeException e) {
			System.out.println("bert is refused: " + e.getMessage());
		}
		api.aquireStealLock(bertSession, elements, Exam.hierarchy());
		System.out.println("bert stole the locks: " + locks(bertSession, elements));
		api.refreshLock(bertSession, elements, Exam.hierarchy());
		System.out.println("bert refreshed the locks: " + locks(bertSession, elements));
		api.releaseLock(bertSession, elements, Exam.hierarchy());
		System.out.println("bert released the locks: " + locks(bertSession, elements));

		// As in SoftLockTest, recording starts before the role is changed and saved.
		bert.startRecording();
		bert.setRoles(EnumSet.of(AuthRole.ADMIN));
		api.saveAuthorized(annaSession, bert);
		// One is subtracted for the user's own id, which findMembership includes.
		System.out.println("bert now has the roles " + Exam.call(annaSession, a -> a.getUser(bert.getId()).getRoles())
				+ " and is member of " + Exam.call(annaSession, a -> a.findMembership(bert.getId()).size() - 1) + " system circles and groups");
		// Exits explicitly; the container that Exam creates is never closed.
		System.exit(0);
	}

	private static String session(XmAuthUserPO user) {
		String sessionId = AuthChange.createSessionId();
		Exam.call(sessionId, a -> a.createSession("de", "client-" + user.getName(), user.getId()));
		System.out.println("opened session of " + user.getName());
		return sessionId;
	}

	/**
	 * The job returns null, so the text is collected in the StringBuilder from inside the job;
	 * with no locks found it reads "none".
	 */
	private static String locks(String sessionId, List<IdObjBranch> elements) {
		StringBuilder text = new StringBuilder();
		Exam.call(sessionId, a -> {
			for (XmSoftLockPO lock : a.findSoftLock(elements).values()) {
				text.append(lock.getId().getElementId()).append(" by ").append(a.getUser(lock.getUserId()).getName())
						.append(" until ").append(lock.getExtendedAt()).append("; ");
			}
			return null;
		});
		return text.length() == 0 ? "none" : text.toString();
	}

}
