/*
 * Application exception that rolls back the transaction and names the id of the expired session.
 */
package de.vw.exam.server.shared.common.exception;

import javax.ejb.ApplicationException;

@ApplicationException(rollback = true)
public class SessionExpiredException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SessionExpiredException(String sessionId) {
		super("Session " + sessionId + " has expired");
	}
}
