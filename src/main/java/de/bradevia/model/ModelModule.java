/*
 * Guice bindings: BradeviaData comes from BradeviaDataProvider, and OrderState.Factory is an
 * assisted-inject factory that constructs OrderState instances from its call arguments plus
 * injected dependencies.
 */
package de.bradevia.model;

import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.FactoryProvider;

/**
 * Bindings for classes in the model package
 * 
 */
public class ModelModule extends AbstractModule {

	@Override
	protected void configure() {
		bind(BradeviaData.class).toProvider(BradeviaDataProvider.class);
		bind(OrderState.Factory.class).toProvider(
				FactoryProvider.newFactory(OrderState.Factory.class,
						OrderState.class));
	}

}
