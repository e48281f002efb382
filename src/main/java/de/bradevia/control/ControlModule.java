/*
 * Guice wiring for the control layer, mapping the controller, address label, invoice and email
 * interfaces to their default classes.
 */
package de.bradevia.control;

import de.bradevia.AbstractBradeviaModule;
import de.bradevia.document.DefaultInvoiceGenerator;
import de.bradevia.document.InvoiceGenerator;

public class ControlModule extends AbstractBradeviaModule {

    @Override
    protected void configure() {
        bindGenerators();
        bind(ApplicationController.class).to(Controller.class).asEagerSingleton();
    }

    /**
     * Kept separate and protected so that a subclass can override it to bind other generators
     * while keeping the controller binding.
     */
    protected void bindGenerators() {
        bind(AddressLabelGenerator.class).to(DefaultAddressLabelGenerator.class);
        bind(InvoiceGenerator.class).to(DefaultInvoiceGenerator.class);
        bind(EmailSender.class).to(DefaultEmailSender.class);
    }

}
