package de.bradevia.export.deutschepost;

import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.export.CSVAddressExporter;
import de.bradevia.export.CSVDocument;

import java.util.ArrayList;
import java.util.Collection;

/**
 * CSV address exporter for Deutsche Post. Writes the header line and then the
 * address of the user who is configured in the Bradevia configuration as the
 * first address of the document.
 * 
 */
class DeutschePostCSVAddressExporter extends
		CSVAddressExporter<DeutschePostAddress> {

	DeutschePostCSVAddressExporter(BradeviaConfiguration configuration) {
		super(configuration);
	}

	@Override
	protected CSVDocument createDocument() {
		CSVDocument document = super.createDocument();
		// Column order must match the order in which getFields adds values, because the header
		// line is written before any address line.
		String[] csvline = { "NAME", "ZUSATZ", "STRASSE", "NUMMER", "PLZ",
				"STADT", "LAND", "ADRESS_TYP" };
		document.addLine(csvline);

		// The first data row is the sender, built from the configured user address with that
		// address's own country code as destination.
		final DeutschePostAddress sender = new DeutschePostAddress()
				.fillFrom(configuration.getUserConfiguration().getAddress(),
						configuration.getUserConfiguration().getAddress()
								.getCountryCode());

		String[] fields = getFields(sender);
		document.addLine(fields);

		return document;
	}

	@Override
	protected String[] getFields(final DeutschePostAddress address) {
		Collection<String> collection = new ArrayList<String>();
		collection.add(address.getName());
		collection.add(address.getAdditionalRecipientLine());
		collection.add(address.getStreet());
		collection.add(address.getHousenumber());
		collection.add(address.getPostalCode());
		collection.add(address.getCity());
		// Country and address type are written as enum constant names.
		collection.add(address.getCountry().name());
		collection.add(address.getAddressType().name());
		return collection.toArray(new String[0]);
	}

}
