/*
 * An unchecked error for elements that may not be modified. As an EJB application exception, it
 * reaches the caller unwrapped and rolls the transaction back.
 */
package de.vw.exam.server.bo.authorization.api;

import java.util.List;

import javax.ejb.ApplicationException;

@ApplicationException(rollback = true)
public class DataModificationAuthorizationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DataModificationAuthorizationException(List<String> elements) {
		super("No right to modify " + elements);
	}
}
