package de.vw.exam.server.shared.common.callercontext;

/** The version of a version configuration that the client works on. */
public class VersionPicker {

	/**
	 * Fixed at creation; changing it needs a new picker.
	 */
	private final boolean writable;

	/** @param writable the client works on the latest, changeable state */
	public VersionPicker(boolean writable) {
		this.writable = writable;
	}

	public boolean isWritable() {
		return writable;
	}

}
