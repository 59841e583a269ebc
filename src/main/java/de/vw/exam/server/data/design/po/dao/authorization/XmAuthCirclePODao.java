/*
 * Gives access to circle POs by their Integer key through the inherited find and getAll methods;
 * INSTANCE is a shared, ready-made DAO.
 */
package de.vw.exam.server.data.design.po.dao.authorization;

import de.vw.exam.server.data.design.po.authorization.XmAuthCirclePO;
import de.vw.exam.server.data.design.po.dao.AbstractPODao;

public class XmAuthCirclePODao extends AbstractPODao<Integer, XmAuthCirclePO> {

	public static final XmAuthCirclePODao INSTANCE = new XmAuthCirclePODao();

	public XmAuthCirclePODao() {
		super(XmAuthCirclePO.class);
	}
}
