/*
 * Runtime Guice scope annotation for types; AbstractMainModule binds it to LazySingletonScope.
 */
package de.bradevia;

import com.google.inject.ScopeAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
@ScopeAnnotation
public @interface LazySingleton {

}
