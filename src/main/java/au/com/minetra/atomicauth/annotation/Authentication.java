/*
 * Marks a service method with the kind of Authorization header its requests get; NONE is treated
 * as if unannotated.
 */
package au.com.minetra.atomicauth.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Authentication {
	Type value();

	enum Type {
		NONE,
		BASIC,
		OAUTH
	}
}
