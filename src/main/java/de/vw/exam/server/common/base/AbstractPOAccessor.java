package de.vw.exam.server.common.base;

import de.vw.exam.server.common.em.ExamEntityManagerProvider;

import javax.persistence.EntityManager;

/** Base of the classes that read and write persistent objects through the session's current EntityManager. */
public abstract class AbstractPOAccessor {

	protected final String sessionId;

	/**
	 * Taken once at construction, so an EntityManager pushed for the session later is not seen
	 * here.
	 */
	protected final EntityManager em;

	protected AbstractPOAccessor(String sessionId) {
		this.sessionId = sessionId;
		this.em = ExamEntityManagerProvider.getInstance(sessionId).getEntityManager();
	}

}
