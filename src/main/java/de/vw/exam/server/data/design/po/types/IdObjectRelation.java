/*
 * Composite key pairing two int ids, the source and target of a relation; equals and hashCode
 * compare both in order, so swapping from and to gives a different key.
 */
package de.vw.exam.server.data.design.po.types;

import java.io.Serializable;

import javax.persistence.Embeddable;

/** Id of a relation from a user or group to a group or circle. */
@Embeddable
public class IdObjectRelation implements Serializable {

	private static final long serialVersionUID = 1L;

	private int fromId;
	private int toId;

	public int getFromId() {
		return fromId;
	}

	public void setFromId(int fromId) {
		this.fromId = fromId;
	}

	public int getToId() {
		return toId;
	}

	public void setToId(int toId) {
		this.toId = toId;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof IdObjectRelation)) {
			return false;
		}
		IdObjectRelation other = (IdObjectRelation) obj;
		return fromId == other.fromId && toId == other.toId;
	}

	@Override
	public int hashCode() {
		// Example: from 1, to 2 gives 33, while from 2, to 1 gives 63.
		return 31 * fromId + toId;
	}
}
