/*
 * Looks up group POs by Integer id through the inherited find methods; INSTANCE is a shared DAO
 * that callers need not create.
 */
package de.vw.exam.server.data.design.po.dao.authorization;

import de.vw.exam.server.data.design.po.authorization.XmAuthGroupPO;
import de.vw.exam.server.data.design.po.dao.AbstractPODao;

public class XmAuthGroupPODao extends AbstractPODao<Integer, XmAuthGroupPO> {

	public static final XmAuthGroupPODao INSTANCE = new XmAuthGroupPODao();

	public XmAuthGroupPODao() {
		super(XmAuthGroupPO.class);
	}
}
