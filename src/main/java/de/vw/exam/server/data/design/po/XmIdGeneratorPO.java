package de.vw.exam.server.data.design.po;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/** The counter of an id pool. */
@Entity
@Table(name = "XM_ID_GENERATOR")
public class XmIdGeneratorPO {

	/** the name of the {@link IdGeneratorPoolConfig} */
	@Id
	private String pool;
	/**
	 * Counter value of the pool. The row key is the enum constant's name, so renaming a constant
	 * leaves its row unmatched.
	 */
	private long nextId;

	public long getNextId() {
		return nextId;
	}

	public void setNextId(long nextId) {
		this.nextId = nextId;
	}
}
