/*
 * Looks up rights of a user, group or circle on an element, keyed by IdUserElementRelation;
 * because the right kind is part of that key, each right on one element has its own key.
 */
package de.vw.exam.server.data.design.po.dao.authorization;

import de.vw.exam.server.data.design.po.authorization.XmAuthRelUser2ElementPO;
import de.vw.exam.server.data.design.po.dao.AbstractPODao;
import de.vw.exam.server.data.design.po.types.IdUserElementRelation;

public class XmAuthRelUser2ElementPODao extends AbstractPODao<IdUserElementRelation, XmAuthRelUser2ElementPO> {

	public static final XmAuthRelUser2ElementPODao INSTANCE = new XmAuthRelUser2ElementPODao();

	public XmAuthRelUser2ElementPODao() {
		super(XmAuthRelUser2ElementPO.class);
	}
}
