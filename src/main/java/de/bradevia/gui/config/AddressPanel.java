/*
 * A Swing form that edits an Address object in place. It shows a name field, one text field per
 * address line and a country combo box, and each edit is written straight into the shared Address
 * before every registered AddressChangeListener is passed that same object. Add and remove
 * hyperlinks change the number of lines in the model and then rebuild the whole form, because
 * which fields exist depends on the line count.
 */
package de.bradevia.gui.config;

import com.ebay.soap.eBLBaseComponents.CountryCodeType;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import de.bradevia.BradeviaUtil;
import de.bradevia.export.AddressChangeListener;
import de.bradevia.gui.UpdaterDocumentListener;
import de.bradevia.localization.ResourceProvider;
import de.bradevia.model.Address;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;

import org.jdesktop.swingx.JXHyperlink;

public class AddressPanel extends JPanel {
	private final Address		address;
	/**
	 * A HashSet keeps a listener that is added twice from being notified twice, but it gives no
	 * order in which listeners are called.
	 */
	private final Set<AddressChangeListener>	changelisteners	= new HashSet<AddressChangeListener>();
	private final CountryCodeType[]	availableCountries;


	public AddressPanel(final CountryCodeType[] availableCountries, final Address address) {
		this.address = address;
		this.availableCountries = availableCountries;
		buildLayout();
	}

	public void addAddressChangeListener(final AddressChangeListener l) {
		changelisteners.add(l);
	}

	private void fireChange() {
		for (final AddressChangeListener l : changelisteners) {
			l.sourceAddressChanged(address);
		}
	}


	private void buildLayout() {
		final JTextField tfName = new JTextField(address.getName());
		final Document nameDocument = tfName.getDocument();
		final UpdaterDocumentListener nameListener = new UpdaterDocumentListener() {

			@Override
			protected void updateOccured(final String name) {
				address.setName(name);
				fireChange();
			}
		};
		nameDocument.addDocumentListener(nameListener);

		/*
		 * List of Countries
		 */
		final JComboBox cbCountry = BradeviaUtil.buildComboBox(availableCountries, Address.COUNTRY_CODE_TO_STRING);
		final ItemListener countryListener = new ItemListener() {

			@Override
			public void itemStateChanged(final ItemEvent e) {
				// Changing the selection also fires DESELECTED for the old item, so only SELECTED
				// events write to the model, giving one change per choice.
				if (e.getStateChange() == ItemEvent.SELECTED) {
					address.setCountryCode((CountryCodeType) e.getItem());
					fireChange();
				}
			}
		};

		// The listener is attached before the initial selection, so if setSelectedItem changes the
		// combo's current item, the model is written and listeners already added before a rebuild
		// are notified.
		cbCountry.addItemListener(countryListener);
		final CountryCodeType countryCodeType = address.getCountryCode();
		cbCountry.setSelectedItem(countryCodeType);

		/*
		 * Text Fields for the lines of the address
		 */
		final List<JTextField> addressLineFields = new ArrayList<JTextField>();

		for (int i = 0; i < address.getAddresslines().size(); i++) {
			final String line = address.getAddresslines().get(i);
			final JTextField tfLine = new JTextField(line);
			addressLineFields.add(tfLine);

			// A final copy of the index ties each field's listener to its own line.
			final int position = i;

			final Document document = tfLine.getDocument();
			final UpdaterDocumentListener documentListener = new UpdaterDocumentListener() {

				@Override
				protected void updateOccured(final String line) {
					address.setAddressLine(position, line);
					fireChange();
				}
			};

			document.addDocumentListener(documentListener);
		}


		final FormLayout layout = new FormLayout("pref, 7dlu, 120dlu, 7dlu, pref, 3dlu, pref", "");
		final DefaultFormBuilder dfb = new DefaultFormBuilder(layout);

		// Row 0 is the name row and address line i gets row i + 1, so an add link inserts a blank
		// line right after its own row, or at index 0 from the name row.
		int row = 0;
		dfb.appendTitle("Name");
		dfb.append(tfName);
		addHyperlinkActions(dfb, row);
		row += 1;

		for (int i = 0; i < addressLineFields.size(); i++) {
			final JTextField tfLine = addressLineFields.get(i);
			dfb.appendTitle("Addresszeile " + (i + 1));
			dfb.append(tfLine);
			addHyperlinkActions(dfb, row++);
		}

		dfb.appendTitle("Land");
		dfb.append(cbCountry);

		setLayout(new BorderLayout());
		// A rebuild calls this method again, so the old form must be removed before the new one is
		// added.
		removeAll();
		dfb.setDefaultDialogBorder();
		add(dfb.getPanel(), BorderLayout.CENTER);
	}

	private void addHyperlinkActions(final DefaultFormBuilder dfb, final int row) {
		/*
		 * Action buttons to add new address lines
		 */
		final JXHyperlink addLink = BradeviaUtil.buildAddLineHyperlink(new AbstractAction() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				address.addAddressLine("", row);
				// The rebuild runs later, so listeners hear of the change before the new fields
				// exist.
				rebuild();
				fireChange();
			}
		}, "TEXT_add_new_address_line");
		addLink.setToolTipText(ResourceProvider.instance().getText("TEXT_add_new_address_line"));
		dfb.append(addLink);

		/*
		 * Dont delete essential lines
		 */
		if ((address.getAddresslines().size() >= 3) && (row > 0)) {
			dfb.add(BradeviaUtil.buildRemoveLineHyperlink(new AbstractAction() {

				@Override
				public void actionPerformed(final ActionEvent e) {
					address.removeAddressLine(row - 1);
					rebuild();
					fireChange();
				}
			}, "TEXT_add_new_address_line"));
		}

		dfb.nextLine();
	}

	private void rebuild() {
		// Deferring the rebuild lets the click handler finish before the component that fired it
		// is discarded; revalidate then lays out the new panel.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				buildLayout();
				revalidate();
			}
		});
	}
}
