/*
 * A ParentHierarchy that fills its cache on demand. When getParentId misses, it asks the model API
 * to add the element's hierarchy to this object and then reads the cache again.
 */
package de.vw.exam.server.bo.authorization;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.data.design.po.ParentHierarchy;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.util.Collections;

public class ModelAPIParentHierarchy extends ParentHierarchy {

	private static final long serialVersionUID = -544671850276789986L;

	private final IModelAPI modelAPI;

	public ModelAPIParentHierarchy(IModelAPI modelAPI) {
		this.modelAPI = modelAPI;
	}

	@Override
    public Long getParentId(Long elementId) {
        // A null id, or one that IdUtil treats as null, returns null at once without calling the
        // model API.
        if (elementId == null || IdUtil.isNull(elementId)) {
            return null;
        } else {
        	HierarchyData hierarchyData = getMapped(elementId);
        	if (hierarchyData == null) {
        		// not cached yet: let the model API fill in the hierarchy, then look again
        		modelAPI.addParentHierarchy(Collections.singletonList(elementId), this);
        		hierarchyData = getMapped(elementId);
        	}
        	// The element is still unknown even after loading, so it is reported as having no
        	// parent.
        	if(hierarchyData == null) {
        		return null;
        	} else {
        		return hierarchyData.getParentId();
        	}
        }
    }

}
