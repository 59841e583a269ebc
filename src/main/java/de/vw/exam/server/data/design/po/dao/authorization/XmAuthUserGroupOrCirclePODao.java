/*
 * Looks up XmAuthUserGroupOrCirclePO by Integer id, the type that UserUtil inspects with
 * instanceof XmAuthUserPO, isUser and isUserGroup to tell users, groups and circles apart.
 */
package de.vw.exam.server.data.design.po.dao.authorization;

import de.vw.exam.server.data.design.po.authorization.XmAuthUserGroupOrCirclePO;
import de.vw.exam.server.data.design.po.dao.AbstractPODao;

public class XmAuthUserGroupOrCirclePODao extends AbstractPODao<Integer, XmAuthUserGroupOrCirclePO> {

	public static final XmAuthUserGroupOrCirclePODao INSTANCE = new XmAuthUserGroupOrCirclePODao();

	public XmAuthUserGroupOrCirclePODao() {
		super(XmAuthUserGroupOrCirclePO.class);
	}
}
