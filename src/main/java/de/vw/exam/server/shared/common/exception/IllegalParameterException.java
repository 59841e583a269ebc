/*
 * Runtime exception that rolls back the container transaction; its message names the rejected
 * operation, e.g. "DELETE rejected: ...".
 */
package de.vw.exam.server.shared.common.exception;

import javax.ejb.ApplicationException;

@ApplicationException(rollback = true)
public class IllegalParameterException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public IllegalParameterException(RejectedOperation operation, String message) {
		super(operation + " rejected: " + message);
	}
}
