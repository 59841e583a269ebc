package de.vw.exam.server.data.design.po.authorization;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * Stored in XM_AUTH with DISCR 'G'; circleId is its only own field.
 */
@Entity
@DiscriminatorValue("G")
public class XmAuthGroupPO extends XmAuthUserGroupOrCirclePO {

	/** the circle the group was created in */
	private String circleId;

	public void setCircleId(String circleId) {
		this.circleId = circleId;
	}
}
