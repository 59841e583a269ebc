/*
 * Rolls back the transaction when elements are missing; one constructor names a single id, the
 * other prints the whole collection, e.g. "Elements [4, 7] do not exist".
 */
package de.vw.exam.server.shared.common.exception;

import java.util.Collection;

import javax.ejb.ApplicationException;

@ApplicationException(rollback = true)
public class NonExistentElementException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NonExistentElementException(Long elementId) {
		super("Element " + elementId + " does not exist");
	}

	public NonExistentElementException(Collection<Long> elementIds) {
		super("Elements " + elementIds + " do not exist");
	}
}
