/*
 * Stamps a soft lock with owner, client and time, tests the 30-minute lifetime against the system
 * clock, and checks whether a lock belongs to a given user and client.
 */
package de.vw.exam.server.data.design.po.softlock.devel;

import de.vw.exam.server.data.design.po.softlock.XmSoftLockPO;

import java.util.Date;
import java.util.Objects;

public class SoftLockUtil {

	/** A soft lock expires 30 minutes after it was last extended. */
	private static final long LIFETIME_MILLIS = 30L * 60L * 1000L;

	private SoftLockUtil() {
		// no instance
	}

	public static void fillSoftLock(XmSoftLockPO softLock, String clientUuid, int userId, Date now) {
		softLock.setCreatedByClient(clientUuid);
		softLock.setUserId(userId);
		softLock.setExtendedAt(now);
	}

	public static boolean isExpired(Date extendedAt) {
		// Example: a lock extended at 10:00:00 is expired once the clock passes 10:30:00; null
		// counts as expired.
		return extendedAt == null || extendedAt.getTime() < System.currentTimeMillis() - LIFETIME_MILLIS;
	}

	public static boolean isSoftLockOfUser(XmSoftLockPO softLock, String clientUuid, int userId) {
		// User and client must both match, so the same user on another client does not own the
		// lock; Objects.equals lets two null client ids match.
		return softLock.getUserId() == userId && Objects.equals(softLock.getCreatedByClient(), clientUuid);
	}
}
