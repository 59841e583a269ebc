package de.vw.exam.server.shared.common.exception;

/** The operation that an exception rejects. */
public enum RejectedOperation {
	/**
	 * The name appears in messages, e.g. "CREATE rejected: ...".
	 */
	CREATE,
	SAVE,
	DELETE
}
