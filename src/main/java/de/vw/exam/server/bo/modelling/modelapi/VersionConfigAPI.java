/*
 * A stateless local EJB that reads version configurations and element versions through the
 * EntityManager on top of the session's stack, so one must be pushed before any call. The single
 * lookup throws for a missing id, while the batch lookups leave such ids out. An element's current
 * picker is taken from its newest version.
 */
package de.vw.exam.server.bo.modelling.modelapi;

import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigPO;
import de.vw.exam.server.shared.common.exception.NonExistentElementException;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;

/** Reads the version configurations through the session's current EntityManager. */
@Stateless
@Local(IVersionConfigAPI.class)
@EJB(name = "java:global/exam/VersionConfigAPILocal",
     beanInterface = IVersionConfigAPI.class, beanName = "VersionConfigAPI")
public class VersionConfigAPI implements IVersionConfigAPI {

	/**
	 * Looked up anew on each use, so each read goes to whichever EntityManager is current for the
	 * session at that moment. With none pushed, the provider shown returns null.
	 */
	private static EntityManager em(String sessionId) {
		return ExamEntityManagerProvider.getInstance(sessionId).getEntityManager();
	}

	@Override
	public Map<Long, XmVersionConfigPO> findVersionConfigs(String sessionId, Collection<Long> ids) {
		Map<Long, XmVersionConfigPO> result = new HashMap<>();
		// Ids without a row are left out of the map, so an empty or all-unknown input yields an
		// empty map.
		for (Long id : ids) {
			XmVersionConfigPO config = em(sessionId).find(XmVersionConfigPO.class, id);
			if (config != null) {
				result.put(id, config);
			}
		}
		return result;
	}

	@Override
	public XmVersionConfigPO getVersionConfig(String sessionId, Long id) {
		XmVersionConfigPO config = em(sessionId).find(XmVersionConfigPO.class, id);
		if (config == null) {
			throw new NonExistentElementException(id);
		}
		return config;
	}

	@Override
	public Map<Long, Long> findCurrentPickerIds(String sessionId, Collection<Long> elementIds) {
		Map<Long, Long> result = new HashMap<>();
		for (Long elementId : elementIds) {
			List<XmElementVersionPO> versions = getVersions(sessionId, elementId);
			// Elements without versions get no entry. Otherwise the first version, the one with
			// the highest id, supplies the configuration id.
			if (!versions.isEmpty()) {
				result.put(elementId, versions.get(0).getVersionConfigId());
			}
		}
		return result;
	}

	@Override
	public List<XmElementVersionPO> getVersions(String sessionId, Long elementId) {
		// Ordering by id descending puts the newest version at index 0. An element without
		// versions yields an empty list.
		return em(sessionId).createQuery("SELECT v FROM XmElementVersionPO v WHERE v.elementId = :elementId ORDER BY v.id DESC",
				XmElementVersionPO.class).setParameter("elementId", elementId).getResultList();
	}

}
