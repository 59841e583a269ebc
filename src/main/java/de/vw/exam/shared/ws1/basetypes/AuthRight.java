package de.vw.exam.shared.ws1.basetypes;

/** Rights on an element; the order is used as index (0-3). */
public enum AuthRight {
	/**
	 * Reordering changes the indices 0-3; first letters of literals must stay distinct.
	 */
	VISIBLE("Visible"),
	READABLE("Readable"),
	WRITABLE("Writable"),
	ADMIN("Admin");

	private final String literal;

	private AuthRight(String literal) {
		this.literal = literal;
	}

	public String getName() {
		return name();
	}

	/** @return the literal; its first letter is the stored kind */
	public String getLiteral() {
		return literal;
	}
}
