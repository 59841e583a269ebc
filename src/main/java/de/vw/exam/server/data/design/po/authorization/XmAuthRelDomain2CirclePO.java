/*
 * An entity for the assignment of a circle to a model domain, keyed by a domain/circle id pair.
 * Its two named queries select the assignments of one domain or of one circle.
 */
package de.vw.exam.server.data.design.po.authorization;

import de.vw.exam.server.data.design.po.types.IdDomainCircleRelation;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/** A circle assigned to a model domain. */
@Entity
@Table(name = "XM_AUTH_DOMAIN2CIRCLE")
@NamedQueries({
		// The domain is bound as id and the circle as circleId.
		@NamedQuery(name = "XmAuthRelDomain2CirclePO.byDomain",
				query = "SELECT r FROM XmAuthRelDomain2CirclePO r WHERE r.id.fromDomainId = :id"),
		@NamedQuery(name = "XmAuthRelDomain2CirclePO.byCircle",
				query = "SELECT r FROM XmAuthRelDomain2CirclePO r WHERE r.id.toCircleId = :circleId") })
public class XmAuthRelDomain2CirclePO {

	@EmbeddedId
	private IdDomainCircleRelation id;

	public IdDomainCircleRelation getId() {
		return id;
	}

	public void setId(IdDomainCircleRelation id) {
		this.id = id;
	}
}
