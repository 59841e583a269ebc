package de.vw.exam.server.data.design.po.dao;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

/**
 * Access to the POs of one entity class by their keys.
 * @param <K> the key
 * @param <P> the PO
 */
public abstract class AbstractPODao<K, P> {

	private final Class<P> poClass;

	protected AbstractPODao(Class<P> poClass) {
		this.poClass = poClass;
	}

	/** @return the PO, null if there is none */
	public P find(EntityManager em, K key) {
		return em.find(poClass, key);
	}

	/** @return a mutable map of the POs found */
	public Map<K, P> find(EntityManager em, Collection<K> keys) {
		Map<K, P> result = new HashMap<>();
		// Keys with no PO are left out, so the map can be smaller than the keys; no keys give an
		// empty map.
		for (K key : keys) {
			P po = find(em, key);
			if (po != null) {
				result.put(key, po);
			}
		}
		return result;
	}

	public List<P> getAll(EntityManager em) {
		// JPA's default entity name is the simple class name, and this query relies on it.
		return em.createQuery("SELECT e FROM " + poClass.getSimpleName() + " e", poClass).getResultList();
	}
}
