/*
 * Composite key of a right: the int id of a user, group or circle, the long element id and the
 * right stored as one char. The char is the first letter of the AuthRight literal, written by
 * setAuthority and mapped back by getAuthority, and it takes part in equals and hashCode, so each
 * right on an element is a separate key.
 */
package de.vw.exam.server.data.design.po.types;

import de.vw.exam.shared.ws1.basetypes.AuthRight;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import org.eclipse.jdt.annotation.Nullable;

/** Id of a right of a user, group or circle on an element. */
@Embeddable
public class IdUserElementRelation implements Serializable {

	private static final long serialVersionUID = 1L;

	private int userOrGroupId;
	private long elementId;
	/** the first letter of the right's literal */
	@Column(length = 1)
	private char rightKind;

	public int getUserOrGroupId() {
		return userOrGroupId;
	}

	public void setUserOrGroupId(int userOrGroupId) {
		this.userOrGroupId = userOrGroupId;
	}

	public long getElementId() {
		return elementId;
	}

	public void setElementId(long elementId) {
		this.elementId = elementId;
	}

	/**
	 * Scans AuthRight in declaration order and returns the first right whose literal starts with
	 * the stored char; if none does, the result is null.
	 */
	public @Nullable AuthRight getAuthority() {
		for (AuthRight right : AuthRight.values()) {
			if (right.getLiteral().charAt(0) == rightKind) {
				return right;
			}
		}
		return null;
	}

	public void setAuthority(AuthRight right) {
		// Only the first letter is kept, so the mapping back relies on the literals starting with
		// different letters, as V, R, W and A do.
		this.rightKind = right.getLiteral().charAt(0);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof IdUserElementRelation)) {
			return false;
		}
		IdUserElementRelation other = (IdUserElementRelation) obj;
		return userOrGroupId == other.userOrGroupId && elementId == other.elementId && rightKind == other.rightKind;
	}

	@Override
	public int hashCode() {
		// Example: id 1, element 2 and READABLE ('R', 82) give (31 + 2) * 31 + 82 = 1105.
		return (31 * userOrGroupId + Long.hashCode(elementId)) * 31 + rightKind;
	}
}
