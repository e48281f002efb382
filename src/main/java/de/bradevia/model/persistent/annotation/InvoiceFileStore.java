/*
 * A Guice binding annotation, kept at runtime, that marks fields, parameters or methods to select
 * bindings qualified with InvoiceFileStore.
 */
package de.bradevia.model.persistent.annotation;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@BindingAnnotation
@Target( { ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD } )
@Retention(RetentionPolicy.RUNTIME)

public @interface InvoiceFileStore {
}
