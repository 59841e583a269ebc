/*
 * Composite key of an element id and a branch id, the embedded id of XmSoftLockPO; equality and
 * hash code cover both ids.
 */
package de.vw.exam.server.data.design.po.types;

import java.io.Serializable;

import javax.persistence.Embeddable;

/** Id of an element in a branch. */
@Embeddable
public class IdObjBranch implements Serializable {

	private static final long serialVersionUID = 1L;

	private long elementId;
	private long branchId;

	/**
	 * JPA needs this no-argument constructor; it leaves both ids at 0.
	 */
	public IdObjBranch() {
		// for JPA
	}

	public IdObjBranch(long elementId, long branchId) {
		this.elementId = elementId;
		this.branchId = branchId;
	}

	public long getElementId() {
		return elementId;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof IdObjBranch)) {
			return false;
		}
		IdObjBranch other = (IdObjBranch) obj;
		return elementId == other.elementId && branchId == other.branchId;
	}

	@Override
	public int hashCode() {
		// Example: element 3 and branch 1 give 31 * 3 + 1 = 94.
		return 31 * Long.hashCode(elementId) + Long.hashCode(branchId);
	}
}
