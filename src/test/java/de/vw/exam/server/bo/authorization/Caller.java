/*
 * A stateless local bean that passes a caller's job an AuthChange built from a session id, a
 * parent hierarchy over the injected model API, and the injected version config API. Tests reach
 * it through Exam.call, so each job runs inside this bean with the interceptor listed in
 * ExamInterceptors.
 */
package de.vw.exam.server.bo.authorization;

import de.vw.exam.server.bo.authorization.impl.AuthChange;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.shared.common.annotation.ExamInterceptors;
import de.vw.exam.server.shared.common.em.CreateCurrentEntityManagerInterceptor;

import java.util.function.Function;

import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;

/** A server bean that calls the authorization the way the server's beans do. */
@Stateless
@LocalBean
@EJB(name = "java:global/exam/Caller", beanInterface = Caller.class, beanName = "Caller")
@ExamInterceptors({CreateCurrentEntityManagerInterceptor.class})
public class Caller {

	@EJB(lookup = "java:global/exam/VersionConfigAPILocal")
	private IVersionConfigAPI versionConfigAPI;

	@EJB(lookup = "java:global/exam/ModelAPILocal")
	private IModelAPI modelAPI;

	// A new AuthChange is built for every call, so nothing of one job's AuthChange carries into
	// the next; the job's result is returned as is.
	public <T> T call(String sessionId, Function<AuthChange, T> job) {
		return job.apply(new AuthChange(sessionId, new ModelAPIParentHierarchy(modelAPI), versionConfigAPI));
	}

}
