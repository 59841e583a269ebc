/*
 * Looks up soft locks by IdObjBranch, the pair of element and branch id, so an element holds at
 * most one soft lock per branch.
 */
package de.vw.exam.server.data.design.po.dao.softlock;

import de.vw.exam.server.data.design.po.dao.AbstractPODao;
import de.vw.exam.server.data.design.po.softlock.XmSoftLockPO;
import de.vw.exam.server.data.design.po.types.IdObjBranch;

public class XmSoftLockPODao extends AbstractPODao<IdObjBranch, XmSoftLockPO> {

	public static final XmSoftLockPODao INSTANCE = new XmSoftLockPODao();

	public XmSoftLockPODao() {
		super(XmSoftLockPO.class);
	}
}
