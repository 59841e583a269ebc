package de.vw.exam.server.bo.modelling.modelapi.api;

import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigPO;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Ids that match nothing are absent from the returned maps, while getVersionConfig throws instead.
 */
public interface IVersionConfigAPI {

	/** @return the found version configurations by id */
	Map<Long, XmVersionConfigPO> findVersionConfigs(String sessionId, Collection<Long> ids);

	/** @throws de.vw.exam.server.shared.common.exception.NonExistentElementException if there is none */
	XmVersionConfigPO getVersionConfig(String sessionId, Long id);

	/** @return for each element with versions: the version configuration of its newest version (the id of its version picker) */
	Map<Long, Long> findCurrentPickerIds(String sessionId, Collection<Long> elementIds);

	/** @return the versions of the element, newest first */
	List<XmElementVersionPO> getVersions(String sessionId, Long elementId);

}
