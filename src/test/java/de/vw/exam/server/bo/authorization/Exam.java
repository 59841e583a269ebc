package de.vw.exam.server.bo.authorization;

import de.vw.exam.server.bo.authorization.api.local.AuthorizationAPILocal;
import de.vw.exam.server.bo.authorization.impl.AuthChange;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.data.design.po.structure.XmTreeElementPO;

import java.util.function.Function;

import javax.ejb.embeddable.EJBContainer;
import javax.naming.NamingException;

/** The embedded container of a test run, and the calls that the tests and the example share. */
public final class Exam {

	/**
	 * One container for the whole JVM, created on first lookup and shared by every test class.
	 */
	private static EJBContainer container;

	private Exam() {
	}

	/**
	 * Synchronized so that two first lookups cannot each create a container.
	 */
	@SuppressWarnings("unchecked")
	public static synchronized <T> T lookup(String name) {
		if (container == null) {
			container = EJBContainer.createEJBContainer();
		}
		try {
			return (T) container.getContext().lookup("java:global/exam/" + name);
		} catch (NamingException e) {
			// Wrapped unchecked so that callers and lambdas need no throws clause.
			throw new IllegalStateException(e);
		}
	}

	public static AuthorizationAPILocal api() {
		return lookup("AuthorizationAPILocal");
	}

	public static <T> T call(String sessionId, Function<AuthChange, T> job) {
		// Runs the job through the Caller bean, the way the server's beans reach the
		// authorization.
		return Exam.<Caller>lookup("Caller").call(sessionId, job);
	}

	/** @return a new session of a new user with the given roles */
	public static String login(String name, java.util.Set<de.vw.exam.shared.ws1.basetypes.AuthRole> roles) {
		// This id only carries the createUser call. The returned id is the one read back from
		// createSession, whose client is "client-" plus the name.
		String sessionId = AuthChange.createSessionId();
		int userId = api().createUser(sessionId, name, "TEST", null, null, roles).getId();
		return call(sessionId, a -> a.createSession("de", "client-" + name, userId).getSessionId());
	}

	/** Stores a model tree element; modelDomainId is the id of its model domain. */
	public static Long tree(String sessionId, long id, Long parentId, String name, long modelDomainId) {
		// The id is set by the caller, so each test must use its own ids to keep elements apart.
		return call(sessionId, a -> {
			XmTreeElementPO element = new XmTreeElementPO();
			element.setId(id);
			element.setParentId(parentId);
			element.setName(name);
			element.setModelDomainId(modelDomainId);
			ExamEntityManagerProvider.getInstance(sessionId).getEntityManager().persist(element);
			return element.getId();
		});
	}

	public static ModelAPIParentHierarchy hierarchy() {
		return new ModelAPIParentHierarchy(Exam.<IModelAPI>lookup("ModelAPILocal"));
	}

}
