/*
 * Looks up relations of a model domain to a circle, keyed by the composite IdDomainCircleRelation,
 * whose equals and hashCode let it serve as a key in the map that find(em, keys) returns.
 */
package de.vw.exam.server.data.design.po.dao.authorization;

import de.vw.exam.server.data.design.po.authorization.XmAuthRelDomain2CirclePO;
import de.vw.exam.server.data.design.po.dao.AbstractPODao;
import de.vw.exam.server.data.design.po.types.IdDomainCircleRelation;

public class XmAuthRelDomain2CirclePODao extends AbstractPODao<IdDomainCircleRelation, XmAuthRelDomain2CirclePO> {

	public static final XmAuthRelDomain2CirclePODao INSTANCE = new XmAuthRelDomain2CirclePODao();

	public XmAuthRelDomain2CirclePODao() {
		super(XmAuthRelDomain2CirclePO.class);
	}
}
