/*
 * Guice module that supplies PaypalApiNvpImpl wherever a PaypalApi is injected.
 */
package de.bradevia.paypalapi;

import com.google.inject.AbstractModule;

public class PaypalModule extends AbstractModule
{
    @Override
    protected void configure()
    {
        bind(PaypalApi.class).to(PaypalApiNvpImpl.class);
    }
}
