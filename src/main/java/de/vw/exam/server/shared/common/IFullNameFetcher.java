package de.vw.exam.server.shared.common;

/** Delivers the full name of an element, e.g. for messages. */
public interface IFullNameFetcher {

	/**
	 * Returns the name to show for the element in a message.
	 */
	String fullName();
}
