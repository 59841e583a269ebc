/*
 * Embeddable composite key pairing a long model domain id with an int circle id; equals and
 * hashCode compare both parts, so JPA and hash maps, such as the one AbstractPODao.find builds,
 * treat equal pairs as one key.
 */
package de.vw.exam.server.data.design.po.types;

import java.io.Serializable;

import javax.persistence.Embeddable;

/** Id of the relation of a model domain to a circle. */
@Embeddable
public class IdDomainCircleRelation implements Serializable {

	private static final long serialVersionUID = 1L;

	private long fromDomainId;
	private int toCircleId;

	public long getFromDomainId() {
		return fromDomainId;
	}

	public void setFromDomainId(long fromDomainId) {
		this.fromDomainId = fromDomainId;
	}

	public int getToCircleId() {
		return toCircleId;
	}

	public void setToCircleId(int toCircleId) {
		this.toCircleId = toCircleId;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof IdDomainCircleRelation)) {
			return false;
		}
		IdDomainCircleRelation other = (IdDomainCircleRelation) obj;
		return fromDomainId == other.fromDomainId && toCircleId == other.toCircleId;
	}

	@Override
	public int hashCode() {
		// Example: domain 2 and circle 5 give 31 * 2 + 5 = 67.
		return 31 * Long.hashCode(fromDomainId) + toCircleId;
	}
}
