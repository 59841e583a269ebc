/*
 * Rolls back the transaction; the message joins operation, subject and reason, as in "SAVE of
 * subject not possible: reason".
 */
package de.vw.exam.server.shared.common.exception;

import javax.ejb.ApplicationException;

@ApplicationException(rollback = true)
public class OperationNotPossibleException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public OperationNotPossibleException(RejectedOperation operation, String subject, String reason) {
		super(operation + " of " + subject + " not possible: " + reason);
	}
}
