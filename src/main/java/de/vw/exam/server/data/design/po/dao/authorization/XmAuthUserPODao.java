/*
 * Looks up user POs by Integer id; getAll queries the entity by its simple class name,
 * XmAuthUserPO.
 */
package de.vw.exam.server.data.design.po.dao.authorization;

import de.vw.exam.server.data.design.po.authorization.XmAuthUserPO;
import de.vw.exam.server.data.design.po.dao.AbstractPODao;

public class XmAuthUserPODao extends AbstractPODao<Integer, XmAuthUserPO> {

	public static final XmAuthUserPODao INSTANCE = new XmAuthUserPODao();

	public XmAuthUserPODao() {
		super(XmAuthUserPO.class);
	}
}
