package de.vw.exam.server.bo.modelling.modelapi.api;

import de.vw.exam.server.data.design.po.ParentHierarchy;

import java.util.Collection;

/**
 * The upward walk stops at the first element already in the hierarchy.
 */
public interface IModelAPI {

	/** Loads the elements and all their ancestors into the hierarchy. */
	void addParentHierarchy(Collection<Long> elementIds, ParentHierarchy hierarchy);

}
