package de.vw.exam.server.shared.common.em;

import javax.persistence.EntityManager;

/**
 * Managers are stacked per session, so nested calls see the innermost one.
 */
public interface IExamEntityManagerProvider {

	/** @return the current EntityManager of the session */
	EntityManager getEntityManager();

	/** @return the EntityManager that was current before the current one, or null */
	EntityManager getEntityManagerBeforeCurrent();

}
