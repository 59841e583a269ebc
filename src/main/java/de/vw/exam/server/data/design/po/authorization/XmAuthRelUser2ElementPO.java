/*
 * An entity for the rights of users, groups or circles on elements, keyed by holder, element and
 * right kind. Its named queries read rights by element, by holder or by all three key parts, list
 * the elements carrying a right kind, and bulk-delete rights by element, holder or model domain.
 */
package de.vw.exam.server.data.design.po.authorization;

import de.vw.exam.server.data.design.po.types.IdUserElementRelation;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/** A right of a user, group or circle on an element. */
@Entity
@Table(name = "XM_AUTH_USER2ELEMENT")
@NamedQueries({
		// Queries with IN (:elementId) take a collection parameter, which QueryUtil.partition can
		// split into parts. The domain-based deletes pick elements through
		// XmTreeElementPO.modelDomainId in a subquery, covering every element of the domain. Being
		// bulk JPQL deletes, they bypass entities already loaded in the persistence context.
		@NamedQuery(name = "XmAuthRelUser2ElementPO.byElement",
				query = "SELECT r FROM XmAuthRelUser2ElementPO r WHERE r.id.elementId IN (:elementId)"),
		@NamedQuery(name = "XmAuthRelUser2ElementPO.byUser",
				query = "SELECT r FROM XmAuthRelUser2ElementPO r WHERE r.id.userOrGroupId = :userId"),
		@NamedQuery(name = "XmAuthRelUser2ElementPO.by",
				query = "SELECT r FROM XmAuthRelUser2ElementPO r WHERE r.id.rightKind = :rightKind"
						+ " AND r.id.userOrGroupId = :userId AND r.id.elementId = :elementId"),
		@NamedQuery(name = "XmAuthRelUser2ElementPO.elementByRightAndElement",
				query = "SELECT r.id.elementId FROM XmAuthRelUser2ElementPO r WHERE r.id.rightKind = :rightKind"
						+ " AND r.id.elementId IN (:elementId)"),
		@NamedQuery(name = "XmAuthRelUser2ElementPO.deleteByElement",
				query = "DELETE FROM XmAuthRelUser2ElementPO r WHERE r.id.elementId IN (:elementId)"),
		@NamedQuery(name = "XmAuthRelUser2ElementPO.deleteByUser",
				query = "DELETE FROM XmAuthRelUser2ElementPO r WHERE r.id.userOrGroupId = :userId"),
		@NamedQuery(name = "XmAuthRelUser2ElementPO.deleteByUserAndDomain",
				query = "DELETE FROM XmAuthRelUser2ElementPO r WHERE r.id.userOrGroupId = :userId AND r.id.elementId IN"
						+ " (SELECT t.id FROM XmTreeElementPO t WHERE t.modelDomainId = :domainId)"),
		@NamedQuery(name = "XmAuthRelUser2ElementPO.deleteByDomain",
				query = "DELETE FROM XmAuthRelUser2ElementPO r WHERE r.id.elementId IN"
						+ " (SELECT t.id FROM XmTreeElementPO t WHERE t.modelDomainId IN (:domainId))") })
public class XmAuthRelUser2ElementPO {

	// Because the right kind is part of the key, one holder can hold several right kinds on one
	// element.
	@EmbeddedId
	private IdUserElementRelation id;

	public IdUserElementRelation getId() {
		return id;
	}

	public void setId(IdUserElementRelation id) {
		this.id = id;
	}
}
