/*
 * A stateless local EJB that walks each given element up the model tree through the
 * container-injected EntityManager. For each element it reads, it records the id, parent, name and
 * model domain flag into the caller's hierarchy.
 */
package de.vw.exam.server.bo.modelling.modelapi;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.data.design.po.ParentHierarchy;
import de.vw.exam.server.data.design.po.structure.XmTreeElementPO;

import java.util.Collection;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

/** Loads the parent hierarchy from the model tree. */
@Stateless
@Local(IModelAPI.class)
@EJB(name = "java:global/exam/ModelAPILocal", beanInterface = IModelAPI.class, beanName = "ModelAPI")
public class ModelAPI implements IModelAPI {

	@PersistenceContext(unitName = "exam")
	private EntityManager em;

	@Override
	public void addParentHierarchy(Collection<Long> elementIds, ParentHierarchy hierarchy) {
		for (Long id : elementIds) {
			// The walk stops at a null parent or at an id already mapped, so shared ancestors are
			// read once. For example, with 7 and 8 both under 3, the walk for 8 stops at 3.
			while (id != null && hierarchy.getMapped(id) == null) {
				XmTreeElementPO element = em.find(XmTreeElementPO.class, id);
				// A missing row ends only this walk; the remaining ids are still walked.
				if (element == null) {
					break;
				}
				hierarchy.add(id, element.getParentId(), element.getName(), id.equals(element.getModelDomainId()));
				id = element.getParentId();
			}
		}
	}

}
