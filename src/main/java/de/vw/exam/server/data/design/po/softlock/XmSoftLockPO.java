/*
 * Persists a soft lock per element and branch in table XM_SOFTLOCK, with the owning user id, the
 * client that created it and when it was last extended. SoftLockUtil sets these three fields
 * together and judges expiry from extendedAt; the named query byUser selects every lock of one
 * user.
 */
package de.vw.exam.server.data.design.po.softlock;

import de.vw.exam.server.data.design.po.types.IdObjBranch;

import java.util.Date;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/** The soft lock of a client on an element. */
@Entity
@Table(name = "XM_SOFTLOCK")
@NamedQuery(name = "XmSoftLockPO.byUser", query = "SELECT s FROM XmSoftLockPO s WHERE s.userId = :userId")
public class XmSoftLockPO {

	@EmbeddedId
	private IdObjBranch id;
	/**
	 * Compared with the caller's user id in SoftLockUtil.isSoftLockOfUser, and the filter of the
	 * byUser query.
	 */
	private int userId;
	private String createdByClient;
	/**
	 * Stored as a timestamp; a null value counts as expired in SoftLockUtil.isExpired.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date extendedAt;

	public IdObjBranch getId() {
		return id;
	}

	public void setId(IdObjBranch id) {
		this.id = id;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getCreatedByClient() {
		return createdByClient;
	}

	public void setCreatedByClient(String createdByClient) {
		this.createdByClient = createdByClient;
	}

	public Date getExtendedAt() {
		return extendedAt;
	}

	public void setExtendedAt(Date extendedAt) {
		this.extendedAt = extendedAt;
	}
}
