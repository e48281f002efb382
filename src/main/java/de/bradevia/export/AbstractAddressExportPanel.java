package de.bradevia.export;

import com.ebay.soap.eBLBaseComponents.CountryCodeType;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.Sizes;

import de.bradevia.BradeviaConstants;
import de.bradevia.BradeviaUtil;
import de.bradevia.config.AddressGenerationScheme;
import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.gui.config.AddressPanel;
import de.bradevia.localization.ResourceProvider;
import de.bradevia.model.Address;
import de.bradevia.model.Order;
import de.schlichtherle.io.FileOutputStream;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import net.jakobmagiera.gui.MultilineLabel;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.apache.commons.lang.StringUtils;
import org.jdesktop.swingx.JXTaskPane;
import org.jdesktop.swingx.JXTaskPaneContainer;

/**
 * GUI for address conversion.
 *
 * @param <TARGETADDRESSTYPE> The address type we're woring with
 */
public abstract class AbstractAddressExportPanel<TARGETADDRESSTYPE extends AbstractExportAddress> extends JPanel {

	/**
	 * Describes a line in the GUI containing an edit field for the filename the AbstractAddressExportPanel
	 * will write to and a button that copies the filename to the clipboard and
	 * triggers the export.
	 */
	private static class AddressFileLine {
		private final AbstractButton button;
		private final JLabel addressFileLabel;
		final JTextField addressFileField;
		private final File file;
		private final boolean overwrite;
		private CSVDocument document;

		/**
		 * Creates the display form for the given scheme, in a given category.
		 * If <tt>overwrite</tt> is <code>false</code>, this {@link AddressFileLine} will load the existing
		 * file specified by scheme+category and update it.
		 *
		 * @param scheme    Address generation scheme
		 * @param category  The category name
		 * @param overwrite Should the file be deleted at the end of our world?
		 */
		AddressFileLine(AddressGenerationScheme scheme, String category, boolean overwrite) {
			// One file per scheme id and category, e.g. bradevia_<id>_addresses_<category>.csv in
			// TEMPDIR. Lines with the same scheme and category share the file.
			this.file = new File(BradeviaConstants.TEMPDIR + File.separator + "bradevia_" + scheme.getId() + "_addresses_" + category + ".csv");
			if (overwrite) {
				// Only overwritten files are removed at JVM exit. Merged files must survive for
				// the next export.
				file.deleteOnExit();
			}
			addressFileField = BradeviaUtil.createFileTextField(file);
			addressFileField.setEditable(false);
			String categoryName = "";
			// An empty or null category adds no suffix; "X" becomes " 'X'".
			if (!StringUtils.isEmpty(category)) {
				categoryName = " '" + category + "'";
			}
			String addressFileFor = MessageFormat.format(ResourceProvider.instance().getText("TEXT_address_files_for_x"), categoryName);
			addressFileLabel = new JLabel(addressFileFor);
			button = new JButton(new AbstractAction("Dateipfad in die Zwischenablage kopieren") {
				public void actionPerformed(ActionEvent e) {
					// Selecting the whole text makes copy() put the full path on the clipboard
					// before the file is written.
					addressFileField.setSelectionStart(0);
					addressFileField.setSelectionEnd(addressFileField.getText().length());
					addressFileField.copy();
					export();
				}
			});
			this.overwrite = overwrite;
		}

		void append(final DefaultFormBuilder builder) {
			builder.append(button);
			builder.append(addressFileLabel);
			builder.append(addressFileField);
			builder.nextLine();
		}

		void setVisible(boolean b) {
			button.setVisible(b);
			addressFileField.setVisible(b);
			addressFileLabel.setVisible(b);
		}

		/**
		 * Executes the CSV->File transition.
		 * If <tt>overwrite</tt> is true during construction, we overwrite any existing file.
		 * Otherwise, it's merged with the existing contents (useful if we're handling separated
		 * address groups)
		 */
		final void export() {
			try {
				// With overwrite false, the existing file is read with this document's separator
				// and merged in, so address groups accumulate across exports.
				if (file.exists() && !overwrite) {
					// document is set by generateCSVDocument; export before that would dereference
					// null.
					CSVDocument doc = CSVDocument.importDocument(new FileInputStream(file), document.getSeparator());
					document.mergeWith(doc);
				}
				document.exportDocument(new FileOutputStream(file));
			} catch (FileNotFoundException e) {
				// Rethrown unchecked, so the failure reaches the Swing event thread that runs the
				// button action.
				throw new RuntimeException(e);
			}
		}

		public void setDocument(CSVDocument document) {
			this.document = document;
		}
	}

	/** Describes an address with a title (to display in overview tab panes) */
	private static class AddressWithTitle implements Comparable<AddressWithTitle> {
		final Address address;
		final String title;

		AddressWithTitle(Address address, String title) {
			this.address = address;
			this.title = title;
		}

		/**
		 * Equality and hash use only the address, so two orders shipping to the same address
		 * collapse into one entry. Ordering uses the title alone.
		 */
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof AddressWithTitle)) {
				return false;
			}
			AddressWithTitle other = (AddressWithTitle) o;
			return address.equals(other.address);
		}

		@Override
		public int hashCode() {
			return address.hashCode();
		}

		@Override
		public int compareTo(AddressWithTitle awt) {
			return title.compareTo(awt.title);
		}
	}

	private final JPanel topPanel = new JPanel();
	private final Collection<TARGETADDRESSTYPE> addresses = new ArrayList<TARGETADDRESSTYPE>();
	private final TARGETADDRESSTYPE sample;
	private final AddressGenerationScheme scheme;
	private CSVAddressExporter<TARGETADDRESSTYPE> csvexporter;
	private final BradeviaConfiguration configuration;

	private final Map<String, AddressFileLine> addressFileLines = new HashMap<String, AddressFileLine>();

	/**
	 * Creates the panel according to the given address conversion scheme and
	 * the collection of <tt>orders</tt>.
	 * @param configuration The Bradevia configuration object
	 * @param scheme The scheme which creates addresses from {@link Order}s
	 * @param orders The {@link Order}s to mine for addresses
	 */
	public AbstractAddressExportPanel(BradeviaConfiguration configuration, AddressGenerationScheme scheme, List<Order> orders) {
		this.configuration = configuration;
		this.scheme = scheme;
		// Created before buildLayout, which reads sample.getValidCountries() for every address
		// panel.
		sample = createAddress();
		Collection<AddressWithTitle> addrs = new ArrayList<AddressWithTitle>(CollectionUtils.collect(orders, new Transformer() {
			public Object transform(Object arg0) {
				return new AddressWithTitle(((Order) arg0).getBuyer().getShippingAddress(),
						MessageFormat.format("{0} ({1})",
								((Order) arg0).getBuyerEbayName(),
								StringUtils.join(((Order) arg0).getArticlename(), ", ")));
			}
		}));
		// The cast holds because addrs is built as an ArrayList. Sorting orders the titles, and
		// the LinkedHashSet then keeps one entry per distinct shipping address in sorted order,
		// since equality ignores the title.
		Collections.sort((List<AddressWithTitle>) addrs);
		buildLayout(new LinkedHashSet<AddressWithTitle>(addrs));
		// Must follow buildLayout, which fills addresses and, through buildTopPanel,
		// addressFileLines. Both steps below read these.
		configureAddressFileLineVisibility();
		// Each line needs a document before its button can export, so this runs last in the
		// constructor.
		generateCSVDocument();
	}

	private void buildLayout(Collection<AddressWithTitle> addrs) {

		JXTaskPaneContainer taskPaneContainer = new JXTaskPaneContainer();
		JXTaskPane taskPane = new JXTaskPane();
		taskPane.setTitle("Details bearbeiten");
		taskPane.setCollapsed(true);
		taskPaneContainer.add(taskPane);

		for (AddressWithTitle awt : addrs) {
			FormLayout layout = new FormLayout("pref, 7dlu, pref, pref:grow");
			final DefaultFormBuilder builder = new DefaultFormBuilder(layout);

			JLabel originalAddressLabel = createBigTitleLabel("Originaladresse");
			JLabel addressLabel = createBigTitleLabel(scheme.getLocalizedName() + " Adresse");
			final AddressPanel addressPanel = new AddressPanel(sample.getValidCountries(), awt.address);
			final TARGETADDRESSTYPE calcAddress = (TARGETADDRESSTYPE) createAddress().fillFrom(awt.address, getHomeCountry());
			// Any change to the calculated address may move it to another category, so visibility
			// and documents are recomputed each time.
			calcAddress.addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					// show only the file lines of categories in use
					configureAddressFileLineVisibility();
					// regen CSV data
					generateCSVDocument();
				}
			});
			addresses.add(calcAddress);
			final AbstractExportAddressPanel calcPanel = createAddressPanel(calcAddress, getHomeCountry());
			// Edits to the original address are forwarded to the calculated panel.
			addressPanel.addAddressChangeListener(calcPanel);

			builder.append(originalAddressLabel);
			builder.append(addressLabel);
			// Aligns both address panels to the top of their row.
			builder.appendRow("top:pref");
			builder.append(addressPanel);
			builder.append(calcPanel);
			builder.appendParagraphGapRow();

			JPanel panel = builder.getPanel();
			TitledBorder border = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black), awt.title,
					TitledBorder.LEADING, TitledBorder.TOP, panel.getFont().deriveFont(14f));
			panel.setBorder(border);

			taskPane.add(panel);
		}

		buildTopPanel(topPanel);

		setLayout(new BorderLayout());
		add(topPanel, BorderLayout.NORTH);
		add(new JScrollPane(taskPaneContainer), BorderLayout.CENTER);
	}

	protected abstract boolean getOverwriteExistingFile();

	/**
	 * Shorthand to retrieve the user's home country.
	 * @return The home country
	 */
	private CountryCodeType getHomeCountry() {
		return configuration.getUserConfiguration().getAddress().getCountryCode();
	}

	/**
	 * Subclass implementation: Return a valid TARGETADDRESSTYPE instance.
	 * @return A new instance of the proper address type
	 */
	protected abstract TARGETADDRESSTYPE createAddress();

	private void buildTopPanel(JPanel panel) {
		// Clears old content so the panel can be rebuilt. addressFileLines is cleared below to
		// match the new lines.
		panel.removeAll();
		MultilineLabel explanation = new MultilineLabel(MessageFormat.format(ResourceProvider.instance().getText("TEXT_explanation_address_conversion"), scheme.getLocalizedName()));

		FormLayout layout = new FormLayout("pref, 7dlu, pref, 7dlu, 20dlu:grow");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		builder.setLineGapSize(Sizes.ZERO);
		builder.append(explanation, 5);
		builder.nextLine();
		builder.appendUnrelatedComponentsGapRow();
		builder.nextLine();

		builder.append(createBigTitleLabel("1. Schritt"));
		builder.nextLine();

		addressFileLines.clear();
		Set<String> categories = getCategoryNames();
		for (String category : categories) {
			createFilePanel(builder, category);
		}

		builder.nextLine();
		builder.appendUnrelatedComponentsGapRow();
		builder.append(createBigTitleLabel("2. Schritt"));
		builder.nextLine();

		builder.append(new JButton(new AbstractAction(MessageFormat.format(ResourceProvider.instance().getText("TEXT_go_to_shipping_provider_website"), scheme.getLocalizedName())) {
			public void actionPerformed(ActionEvent e) {
				// Refreshes every line's document from the current edits before the user leaves
				// for the provider site. Files are only written by the line buttons.
				generateCSVDocument();
				BradeviaUtil.openInBrowser(getShippingProviderUrls(getHomeCountry()));
			}
		}));
		builder.append(new JLabel(MessageFormat.format(ResourceProvider.instance().getText("TEXT_shipping_provider_website_import_link"), getWebsiteImportLinkTitle())), 3);

		builder.setDefaultDialogBorder();

		panel.setLayout(new BorderLayout());
		panel.add(builder.getPanel(), BorderLayout.CENTER);
		panel.revalidate();
	}

	/**
	 * Subclass implementation: Return the URLs of the shipping provider.
	 * @param home The user's home country
	 */
	protected abstract String[] getShippingProviderUrls(CountryCodeType home);

	/**
	 * Subclass implementation: Return the title for the import link on the shipping provider's website.
	 */
	protected abstract String getWebsiteImportLinkTitle();

	/**
	 * For each category, we build a line in the layout via an {@link AddressFileLine}.
	 *
	 * @param builder The builder we're filling
	 * @param category The category name
	 */
	private void createFilePanel(final DefaultFormBuilder builder, String category) {
		final AddressFileLine line = new AddressFileLine(scheme, category, getOverwriteExistingFile());
		line.append(builder);
		addressFileLines.put(category, line);
	}

	private JLabel createBigTitleLabel(String s) {
		JLabel addressLabel = new JLabel(s);
		Font f = addressLabel.getFont().deriveFont(Font.BOLD).deriveFont(16f);
		addressLabel.setFont(f);
		return addressLabel;
	}

	/**
	 * Creates the CSV document.
	 */
	private void generateCSVDocument() {
		for (Map.Entry<String, Collection<TARGETADDRESSTYPE>> entry : getFileCategories().entrySet()) {
			// getCategoryName must return a name contained in getCategoryNames. Otherwise no line
			// exists for that category and setDocument is called on null.
			AddressFileLine line = addressFileLines.get(entry.getKey());
			CSVDocument doc = getCSVExporter().generateCSVAddresses(entry.getValue());
			line.setDocument(doc);
		}
	}

	/**
	 * Shows every addressFileLine that is being used.
	 */
	private void configureAddressFileLineVisibility() {
		// Symmetric difference: categories that have a line but no address are hidden. Example:
		// names {A, B, C}, addresses only in A gives {B, C}.
		Collection<String> leftOutCategories = CollectionUtils.disjunction(getFileCategories().keySet(), addressFileLines.keySet());
		for (String category : getCategoryNames()) {
			AddressFileLine line = addressFileLines.get(category);
			line.setVisible(!leftOutCategories.contains(category));
		}
	}

	/**
	 * Lazily creates the CSV exporter via {@link #createCSVExporter(BradeviaConfiguration)}.
	 *
	 * @return the CSV exporter
	 */
	private CSVAddressExporter<TARGETADDRESSTYPE> getCSVExporter() {
		// Created on first use, the first time being generateCSVDocument at the end of the
		// constructor.
		if (csvexporter == null) {
			csvexporter = createCSVExporter(configuration);
		}
		return csvexporter;
	}

	/**
	 * Creates the address panel. Subclass implementation.
	 */
	protected abstract AbstractExportAddressPanel<TARGETADDRESSTYPE> createAddressPanel(TARGETADDRESSTYPE fill, CountryCodeType country);

	/**
	 * Creates the CSV exporter. Subclass implementation.
	 */
	protected abstract CSVAddressExporter<TARGETADDRESSTYPE> createCSVExporter(BradeviaConfiguration configuration);

	/**
	 * Groups all collected addresses according to their category.
	 *
	 * @return A {@link Map} with the category names as keys, collections of matching
	 * 		   {@link AbstractExportAddress}es in their values
	 */
	private Map<String, Collection<TARGETADDRESSTYPE>> getFileCategories() {
		Map<String, Collection<TARGETADDRESSTYPE>> addrList = new HashMap<String, Collection<TARGETADDRESSTYPE>>();
		for (AbstractExportAddress adr : addresses) {
			// getCategoryName gets the full configuration, so category rules may depend on user
			// settings.
			String category = getCategoryName((TARGETADDRESSTYPE) adr, configuration);
			if (!addrList.containsKey(category)) {
				addrList.put(category, new ArrayList<TARGETADDRESSTYPE>());
			}
			addrList.get(category).add((TARGETADDRESSTYPE) adr);
		}
		return addrList;
	}

	/**
	 * Subclass implementation: Return the token for the given address.
	 */
	protected abstract String getCategoryName(TARGETADDRESSTYPE address, BradeviaConfiguration configuration);

	/**
	 * Subclass implementation: Returns the possible category names.
	 */
	protected abstract Set<String> getCategoryNames();
}
