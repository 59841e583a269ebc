/*
 * An unchecked error for elements that are not their latest version. As an EJB application
 * exception, it rolls the current transaction back.
 */
package de.vw.exam.server.bo.authorization.api;

import java.util.List;

import javax.ejb.ApplicationException;

@ApplicationException(rollback = true)
public class UnmodifiableVersionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UnmodifiableVersionException(List<String> elements) {
		super("Elements " + elements + " are not the latest version and cannot be modified");
	}
}
