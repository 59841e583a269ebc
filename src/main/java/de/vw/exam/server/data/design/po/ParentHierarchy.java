package de.vw.exam.server.data.design.po;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** The loaded part of the model tree: parent, name and model domain flag of each element. */
public class ParentHierarchy implements Serializable {

	private static final long serialVersionUID = 3284652410753304188L;

	public static class HierarchyData implements Serializable {

		private static final long serialVersionUID = -2092870913474850853L;

		private final Long parentId;
		private final String name;
		private final boolean modelDomain;

		public HierarchyData(Long parentId, String name, boolean modelDomain) {
			this.parentId = parentId;
			this.name = name;
			this.modelDomain = modelDomain;
		}

		public Long getParentId() {
			return parentId;
		}

		public String getName() {
			return name;
		}

		public boolean isModelDomain() {
			return modelDomain;
		}
	}

	/**
	 * A plain HashMap, not synchronized.
	 */
	private final Map<Long, HierarchyData> mapped = new HashMap<>();

	/** @return the data of the element, null when it is not loaded */
	public HierarchyData getMapped(Long elementId) {
		return mapped.get(elementId);
	}

	/**
	 * Overwrites any data already held for the element.
	 */
	public void add(Long elementId, Long parentId, String name, boolean modelDomain) {
		mapped.put(elementId, new HierarchyData(parentId, name, modelDomain));
	}

	/**
	 * null both for an unloaded element and for an element without a parent.
	 */
	public Long getParentId(Long elementId) {
		HierarchyData data = getMapped(elementId);
		return data == null ? null : data.getParentId();
	}

	public boolean isModelDomain(Long elementId) {
		getParentId(elementId);
		HierarchyData data = getMapped(elementId);
		return data != null && data.isModelDomain();
	}

	/** @return the model domain that holds the element (the element itself if it is one), or null */
	public Long getModelDomain(Long elementId) {
		// e.g. with 7 under 5 under domain 3, both 7 and 3 give 3; null when the walk meets an
		// unloaded element or passes the top without a domain.
		Long id = elementId;
		while (id != null && !isModelDomain(id)) {
			id = getParentId(id);
		}
		return id;
	}

}
