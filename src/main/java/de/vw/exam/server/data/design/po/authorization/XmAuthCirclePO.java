/*
 * The circle entity: a row of the shared XM_AUTH table with discriminator C and only the inherited
 * columns.
 */
package de.vw.exam.server.data.design.po.authorization;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

@Entity
@DiscriminatorValue("C")
public class XmAuthCirclePO extends XmAuthUserGroupOrCirclePO {
	// no own fields
}
