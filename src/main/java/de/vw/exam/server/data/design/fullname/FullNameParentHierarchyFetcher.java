/*
 * Builds an element's full name from an already loaded ParentHierarchy, reading nothing itself. It
 * walks from the element through parent ids and puts each name in front, ending at the model
 * domain, at a null parent or at the first id not loaded.
 */
package de.vw.exam.server.data.design.fullname;

import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.ParentHierarchy;
import de.vw.exam.server.data.design.po.ParentHierarchy.HierarchyData;
import de.vw.exam.server.data.design.po.types.IdObjBranch;
import de.vw.exam.server.shared.common.IFullNameFetcher;

import java.util.ArrayDeque;
import java.util.Deque;

/** The full name of an element: the names from its model domain down to it, e.g. Domain/Package/Element. */
public class FullNameParentHierarchyFetcher implements IFullNameFetcher {

	private final ParentHierarchy hierarchy;
	private final Long elementId;

	/**
	 * Only the element id of the branch id is used.
	 */
	public FullNameParentHierarchyFetcher(ParentHierarchy hierarchy, IdObjBranch elementId) {
		this(hierarchy, IdUtilPO.asPO(elementId));
	}

	public FullNameParentHierarchyFetcher(ParentHierarchy hierarchy, Long elementId) {
		this.hierarchy = hierarchy;
		this.elementId = elementId;
	}

	@Override
	public String fullName() {
		Deque<String> names = new ArrayDeque<>();
		Long id = elementId;
		// For example, with 9 "Element" under 5 "Package" under 2 "Domain", where 2 is a model
		// domain, the result is Domain/Package/Element.
		while (id != null) {
			boolean modelDomain = hierarchy.isModelDomain(id);
			HierarchyData data = hierarchy.getMapped(id);
			if (data == null) {
				break;
			}
			names.addFirst(data.getName());
			id = modelDomain ? null : data.getParentId();
		}
		// When not even the element itself is loaded, the id as text is returned, such as "9".
		return names.isEmpty() ? String.valueOf(elementId) : String.join("/", names);
	}

}
