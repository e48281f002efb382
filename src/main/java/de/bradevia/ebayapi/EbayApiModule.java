package de.bradevia.ebayapi;

import com.google.inject.AbstractModule;

/**
 * Guice wiring: EbayApi is served by EbayApiImpl, which {@link ApiAccessInvocationHandler} wraps
 * for the controller.
 */
public class EbayApiModule extends AbstractModule {

	@Override
	protected void configure() {
		bind(EbayApi.class).to(EbayApiImpl.class);
	}
}
