/*
 * Static helpers that turn branch ids and version configurations into the Long ids the POs use.
 */
package de.vw.exam.server.data.design.po;

import de.vw.exam.server.data.design.po.structure.XmVersionConfigPO;
import de.vw.exam.server.data.design.po.types.IdObjBranch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class IdUtilPO {

	private IdUtilPO() {
		// no instance
	}

	/** @return the element id */
	public static Long asPO(IdObjBranch id) {
		return Long.valueOf(id.getElementId());
	}

	/** @return a mutable list of the element ids */
	public static List<Long> branchAsPOList0(Collection<IdObjBranch> ids) {
		// Keeps the input's iteration order and duplicates, unlike the set helpers.
		List<Long> result = new ArrayList<>(ids.size());
		for (IdObjBranch id : ids) {
			result.add(asPO(id));
		}
		return result;
	}

	/**
	 * Returns the configuration's id unchanged.
	 */
	public static Long asPO(XmVersionConfigPO config) {
		return config.getId();
	}
}
