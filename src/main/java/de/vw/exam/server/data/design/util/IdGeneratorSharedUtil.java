package de.vw.exam.server.data.design.util;

import de.vw.exam.server.data.design.po.IdGeneratorPoolConfig;
import de.vw.exam.server.data.design.po.XmIdGeneratorPO;

import javax.persistence.EntityManager;
import javax.persistence.LockModeType;

public class IdGeneratorSharedUtil {

	private IdGeneratorSharedUtil() {
		// no instance
	}

	/** @return the next id of the pool, counted in its row under a pessimistic lock */
	public static Long generateNextId(String sessionId, IdGeneratorPoolConfig pool, EntityManager em) {
		// The row lock holds until the transaction ends, so concurrent callers get distinct ids.
		XmIdGeneratorPO counter = em.find(XmIdGeneratorPO.class, pool.name(), LockModeType.PESSIMISTIC_WRITE);
		if (counter == null) {
			throw new IllegalStateException("No id counter for pool " + pool + " (session " + sessionId + ")");
		}
		long id = counter.getNextId();
		// A stored next id of 7 returns 7 and leaves 8.
		counter.setNextId(id + 1);
		return Long.valueOf(id);
	}
}
