package de.vw.exam.server.data.design.po.structure;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/** An element of the model tree. */
@Entity
@Table(name = "XM_TREE_ELEMENT")
public class XmTreeElementPO {

	@Id
	private Long id;
	/**
	 * The parent is a plain id, not a mapped relation, so loading an element never loads its
	 * parent.
	 */
	private Long parentId;
	private String name;
	/** the id of the element's model domain; a model domain has its own id here */
	private Long modelDomainId;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getParentId() {
		return parentId;
	}

	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getModelDomainId() {
		return modelDomainId;
	}

	public void setModelDomainId(Long modelDomainId) {
		this.modelDomainId = modelDomainId;
	}
}
