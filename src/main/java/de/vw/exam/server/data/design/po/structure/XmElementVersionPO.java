/*
 * Maps a row of XM_ELEMENT_VERSION under its own Long id, linking an element id to the id of the
 * version configuration that holds this version of the element.
 */
package de.vw.exam.server.data.design.po.structure;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/** A version of an element, in the version configuration (picker) that holds it. */
@Entity
@Table(name = "XM_ELEMENT_VERSION")
public class XmElementVersionPO {

	@Id
	private Long id;
	private Long elementId;
	private Long versionConfigId;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getElementId() {
		return elementId;
	}

	public void setElementId(Long elementId) {
		this.elementId = elementId;
	}

	public Long getVersionConfigId() {
		return versionConfigId;
	}

	public void setVersionConfigId(Long versionConfigId) {
		this.versionConfigId = versionConfigId;
	}
}
