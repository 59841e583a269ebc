/*
 * An entity for manager relations, keyed only by a from/to id pair. Its named queries find
 * relations by the managed side, by the manager, or by both.
 */
package de.vw.exam.server.data.design.po.authorization;

import de.vw.exam.server.data.design.po.types.IdObjectRelation;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/** A user or group (from) manages a group or circle (to). */
@Entity
@Table(name = "XM_AUTH_ADMIN2GROUP")
@NamedQueries({
		// The to id is bound as circleId and the from id as userId, and callers must use these
		// parameter names.
		@NamedQuery(name = "XmAuthRelAdmin2GroupPO.byTo", query = "SELECT r FROM XmAuthRelAdmin2GroupPO r WHERE r.id.toId = :circleId"),
		@NamedQuery(name = "XmAuthRelAdmin2GroupPO.byFrom", query = "SELECT r FROM XmAuthRelAdmin2GroupPO r WHERE r.id.fromId = :userId"),
		@NamedQuery(name = "XmAuthRelAdmin2GroupPO.by",
				query = "SELECT r FROM XmAuthRelAdmin2GroupPO r WHERE r.id.fromId = :userId AND r.id.toId = :circleId") })
public class XmAuthRelAdmin2GroupPO {

	@EmbeddedId
	private IdObjectRelation id;

	public IdObjectRelation getId() {
		return id;
	}

	public void setId(IdObjectRelation id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object obj) {
		// Two relations are equal only when both keys are non-null and equal, so a relation
		// without a key equals no other.
		return obj instanceof XmAuthRelAdmin2GroupPO && id != null && id.equals(((XmAuthRelAdmin2GroupPO) obj).id);
	}

	@Override
	public int hashCode() {
		// A null key hashes to 0, which keeps this consistent with equals.
		return id == null ? 0 : id.hashCode();
	}
}
