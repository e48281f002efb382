package de.bradevia.help;

import java.net.URL;

import javax.help.HelpSetException;

/**
 * A {@link javax.help.HelpSet} implementation that enforces the use
 * of {@link HelpBroker}.
 */
public class HelpSet extends javax.help.HelpSet {

	public HelpSet(URL url) throws HelpSetException {
		super(null, url);
		// Registers HelpBroker under the key createHelpBroker reads, so brokers are this subclass.
		setKeyData(implRegistry, "helpBroker/class",
				HelpBroker.class.getName());
	}
}
