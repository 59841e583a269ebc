/*
 * Looks up session POs by their String key; find returns null for an unknown key, as
 * EntityManager.find does.
 */
package de.vw.exam.server.data.design.po.dao.authorization;

import de.vw.exam.server.data.design.po.authorization.XmSessionPO;
import de.vw.exam.server.data.design.po.dao.AbstractPODao;

public class XmSessionPODao extends AbstractPODao<String, XmSessionPO> {

	public static final XmSessionPODao INSTANCE = new XmSessionPODao();

	public XmSessionPODao() {
		super(XmSessionPO.class);
	}
}
