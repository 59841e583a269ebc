package de.vw.exam.server.shared.common.exception;

import java.util.Collection;

import javax.ejb.ApplicationException;

/** No user, group or circle; the kind is the discriminator U, G or C ('?' for any of them). */
@ApplicationException(rollback = true)
public class InvalidUserException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public InvalidUserException(String name, char kind) {
		super("Unknown " + kindText(kind) + " " + name);
	}

	/**
	 * Names all unknown names in one message, e.g. Unknown Group [a, b].
	 */
	public InvalidUserException(Collection<String> names, char kind) {
		super("Unknown " + kindText(kind) + " " + names);
	}

	private static String kindText(char kind) {
		switch (kind) {
		case 'U':
			return "User";
		case 'G':
			return "Group";
		case 'C':
			return "Circle";
		// Any other letter, including '?', names all three kinds.
		default:
			return "User, Group or Circle";
		}
	}
}
