/*
 * An entity for a login session, keyed by the session id string, holding the client process id,
 * locale, login and refresh timestamps, user id and an optional script id. byUserNewestFirst lists
 * a user's sessions by login time descending, and countActiveSessions counts the sessions
 * refreshed after a given time.
 */
package de.vw.exam.server.data.design.po.authorization;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/** A login session of a user. */
@Entity
@Table(name = "XM_SESSION")
@NamedQueries({
		// The count uses a strict greater-than, so a session refreshed exactly at the cut-off is
		// not counted.
		@NamedQuery(name = "XmSessionPO.byUserNewestFirst",
				query = "SELECT s FROM XmSessionPO s WHERE s.userId = :userId ORDER BY s.loginTime DESC"),
		@NamedQuery(name = "XmSessionPO.countActiveSessions",
				query = "SELECT COUNT(s) FROM XmSessionPO s WHERE s.refreshedTime > :refreshedTime") })
public class XmSessionPO {

	@Id
	private String sessionId;
	private String clientProcessUuid;
	private String locale;
	// Both times are kept as full timestamps, time of day included.
	@Temporal(TemporalType.TIMESTAMP)
	private Date loginTime;
	@Temporal(TemporalType.TIMESTAMP)
	private Date refreshedTime;
	// A plain int, the same type as the ids of XmAuthUserGroupOrCirclePO. scriptId is a Long and
	// may be null.
	private int userId;
	private Long scriptId;

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getClientProcessUuid() {
		return clientProcessUuid;
	}

	public void setClientProcessUuid(String clientProcessUuid) {
		this.clientProcessUuid = clientProcessUuid;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public Date getLoginTime() {
		return loginTime;
	}

	public void setLoginTime(Date loginTime) {
		this.loginTime = loginTime;
	}

	public Date getRefreshedTime() {
		return refreshedTime;
	}

	public void setRefreshedTime(Date refreshedTime) {
		this.refreshedTime = refreshedTime;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public Long getScriptId() {
		return scriptId;
	}

	public void setScriptId(Long scriptId) {
		this.scriptId = scriptId;
	}
}
