/*
 * An unchecked error for a denied right on a list of elements. As an EJB application exception, it
 * reaches the caller unwrapped and marks the transaction for rollback.
 */
package de.vw.exam.server.bo.authorization.api;

import de.vw.exam.shared.ws1.basetypes.AuthRight;
import de.vw.exam.shared.ws1.basetypes.devel.EnumPresentationUtil;

import java.util.List;

import javax.ejb.ApplicationException;

@ApplicationException(rollback = true)
public class DataAccessAuthorizationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DataAccessAuthorizationException(AuthRight right, List<String> elements) {
		// Gives a message such as "No right to <English text of the right> [a, b]", using the
		// list's toString.
		super("No right to " + EnumPresentationUtil.getEnglishText(right) + " " + elements);
	}
}
