/*
 * Interceptor binding for types and methods; value lists interceptor classes but, being
 * @Nonbinding, does not affect matching, so any class list binds the same interceptors.
 */
package de.vw.exam.server.shared.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.enterprise.util.Nonbinding;
import javax.interceptor.InterceptorBinding;

/** Binds the named interceptors to a bean or method. */
@InterceptorBinding
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface ExamInterceptors {

	@Nonbinding
	Class<?>[] value() default {};

}
