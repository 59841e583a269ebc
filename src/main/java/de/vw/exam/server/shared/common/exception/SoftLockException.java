/*
 * Rolls back the transaction and lists the locked elements and the users holding them, each
 * printed by its collection's toString.
 */
package de.vw.exam.server.shared.common.exception;

import java.util.Collection;

import javax.ejb.ApplicationException;

@ApplicationException(rollback = true)
public class SoftLockException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SoftLockException(Collection<String> elements, Collection<String> users) {
		super("Elements " + elements + " are locked by " + users);
	}
}
