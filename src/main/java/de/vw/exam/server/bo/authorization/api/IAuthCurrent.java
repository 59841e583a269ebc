package de.vw.exam.server.bo.authorization.api;

/** The rights of the current session's user. */
public interface IAuthCurrent {

	boolean isVisible(Long elementId);

	boolean isManagable(Long elementId);
}
