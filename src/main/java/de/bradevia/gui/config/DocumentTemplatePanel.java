/*
 * Builds a configuration panel where the user picks the report editor's home directory and manages
 * four document templates. Each template has a FileStore, created from the factory with a
 * classpath resource path. Its row shows the store file's path read-only, an edit button that
 * opens the file through IReportRunner, a preview link that asks the provided DocumentGenerator
 * for a test document, and a reset link that copies the bundled resource back into a store for the
 * same path. The edit buttons follow the configured directory, so enableButtons must run after
 * they exist and again after each directory change.
 */
package de.bradevia.gui.config;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.Sizes;

import de.bradevia.BradeviaUtil;
import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.document.DocumentGenerator;
import de.bradevia.document.IReportRunner;
import de.bradevia.localization.ResourceProvider;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import net.jakobmagiera.gui.MultilineLabel;
import net.jakobmagiera.persistence.DataStore;
import net.jakobmagiera.persistence.FileStore;

import org.apache.commons.io.IOUtils;
import org.jdesktop.swingx.JXHyperlink;

@SuppressWarnings("serial")
public class DocumentTemplatePanel extends ConfigPanel {
	/**
	 * The edit buttons are fields because enableButtons toggles them after a directory change,
	 * long after buildLayout's locals are out of reach.
	 */
	private AbstractButton packinglistTemplateEditButton;
	private AbstractButton agentinvoiceTemplateEditButton;
	private AbstractButton addressesTemplateEditButton;
	private AbstractButton invoiceTemplateEditButton;
	/**
	 * The path fields are fields so that preferenceSettingShown can scroll each one to its end
	 * whenever the panel is shown.
	 */
	private JTextField invoiceTemplateFileField;
	private JTextField packinglistTemplateFileField;
	private final DocumentTemplateStoreFactory documentTemplateStoreFactory;
	/**
	 * A Provider rather than a generator: each preview click calls get(), so the generator is
	 * fetched when it is needed, not when the panel is constructed.
	 */
	private final Provider<DocumentGenerator> documentGeneratorProvider;
	private JTextField agentInvoiceTemplateFileField;
	private JTextField addressesTemplateFileField;
	
	@Inject
	public DocumentTemplatePanel(BradeviaConfiguration configuration, 
			DocumentTemplateStoreFactory documentTemplateStoreFactory,
			Provider<DocumentGenerator> documentGeneratorProvider) {
		super(configuration);
		this.documentTemplateStoreFactory = documentTemplateStoreFactory;
		this.documentGeneratorProvider = documentGeneratorProvider;
	}

	@Override
	protected void buildLayout() {
		// Read-only field that starts with the stored directory; the browse button is the only way
		// to change it.
		final JTextField ireportHomeDirField = BradeviaUtil.createFileTextField(configuration.getIReportHomeDirectory());
		
		// Each store is created from a bundled resource path, and resetDocumentTemplate creates a
		// store from the same path, so the strings in both places must stay identical.
		final FileStore invoiceStore = documentTemplateStoreFactory
			.create("/de/bradevia/res/invoice.jrxml");
		
		final FileStore packinglistStore = documentTemplateStoreFactory
			.create("/de/bradevia/res/packinglist.jrxml");
		
		final FileStore agentInvoiceStore = documentTemplateStoreFactory
			.create("/de/bradevia/res/agentinvoice.jrxml");
		
		final FileStore addressesStore = documentTemplateStoreFactory
			.create("/de/bradevia/res/addresses.jrxml");
		
		
		// The buttons must exist before the enableButtons call below, which would throw a
		// NullPointerException on any button still null.
		invoiceTemplateEditButton = createEditButton(invoiceStore);
		packinglistTemplateEditButton = createEditButton(packinglistStore);
		agentinvoiceTemplateEditButton = createEditButton(agentInvoiceStore);
		addressesTemplateEditButton = createEditButton(addressesStore);
		
		final AbstractAction previewInvoiceAction = new AbstractAction(
			"Vorschau") {
			@Override
			public void actionPerformed(ActionEvent e) {
				documentGeneratorProvider.get().testInvoice();
			}
		};
		final AbstractAction previewPackinglistAction = new AbstractAction(
			"Vorschau") {
			@Override
			public void actionPerformed(ActionEvent e) {
				documentGeneratorProvider.get().testPackinglist();
			}
		};
		final AbstractAction previewAgentInvoiceAction = new AbstractAction(
			"Vorschau") {
			@Override
			public void actionPerformed(ActionEvent e) {
				documentGeneratorProvider.get().testAgentInvoice();
			}
		};		
		final AbstractAction previewAddressesAction = new AbstractAction(
			"Vorschau") {
			@Override
			public void actionPerformed(ActionEvent e) {
				documentGeneratorProvider.get().testAddresses();
			}
		};
		
		final JXHyperlink resetInvoiceTemplateAction = new JXHyperlink(
			new AbstractAction("Standard wiederherstellen") {
				@Override
				public void actionPerformed(ActionEvent e) {
					resetDocumentTemplate("/de/bradevia/res/invoice.jrxml");
				}

			});
		final JXHyperlink resetPackinglistAction = new JXHyperlink(
				new AbstractAction("Standard wiederherstellen") {
					@Override
					public void actionPerformed(ActionEvent e) {
						resetDocumentTemplate("/de/bradevia/res/packinglist.jrxml");
					}
				});
		final JXHyperlink resetAgentInvoiceTemplateAction = new JXHyperlink(
				new AbstractAction("Standard wiederherstellen") {
					@Override
					public void actionPerformed(ActionEvent e) {
						resetDocumentTemplate("/de/bradevia/res/agentinvoice.jrxml");
					}
				});
		
		final JXHyperlink resetAddressesTemplateAction = new JXHyperlink(
				new AbstractAction("Standard wiederherstellen") {
					@Override
					public void actionPerformed(ActionEvent e) {
						resetDocumentTemplate("/de/bradevia/res/addresses.jrxml");
					}
				});
		
		final JButton browseButton = new JButton(new AbstractAction(
		ResourceProvider.instance().getText("TEXT_Button_browse")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The current field, the stored directory and this panel go to the chooser as the
				// field, the start directory and the dialog parent.
				File dir = BradeviaUtil.chooseDirectory(
					ireportHomeDirField,
					configuration.getIReportHomeDirectory(),
					DocumentTemplatePanel.this);
				
				// A null result leaves the configuration and the buttons untouched.
				if (dir == null)
					return;
				ireportDirectoryChosen(dir);
			}
		});
		
		// Runs once during layout and reflects the directory stored at that moment.
		enableButtons();
		
		// Shows the absolute path of each store's file right-aligned; preferenceSettingShown later
		// moves the caret to the end so that a long path shows its file name.
		invoiceTemplateFileField = BradeviaUtil.createRightAlignedTextField(invoiceStore.getFile()
			.getAbsolutePath());
		packinglistTemplateFileField = BradeviaUtil.createRightAlignedTextField(packinglistStore.getFile()
			.getAbsolutePath());
		agentInvoiceTemplateFileField = BradeviaUtil.createRightAlignedTextField(agentInvoiceStore.getFile()
			.getAbsolutePath());
		addressesTemplateFileField = BradeviaUtil.createRightAlignedTextField(addressesStore.getFile()
			.getAbsolutePath());
		
		invoiceTemplateFileField.setEditable(false);
		agentInvoiceTemplateFileField.setEditable(false);
		packinglistTemplateFileField.setEditable(false);
		addressesTemplateFileField.setEditable(false);
		
		ireportHomeDirField.setEditable(false);
		
		MultilineLabel mustDownloadIReport = new MultilineLabel(ResourceProvider.instance()
			.getText("TEXT_explanation_must_download_ireport"));
		
		final JXHyperlink downloadIReportHyperlink = 
			new JXHyperlink(new AbstractAction("iReport jetzt herunterladen") {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				BradeviaUtil.openInBrowser(
					"http://jasperforge.org/plugins/project/project_home.php?group_id=83",
					"http://www.jaspersoft.de/de/products/JasperSoft_iReport.html",
					"http://www.jaspersoft.de/de/",
					"http://www.jaspersoft.de",
					"http://www.jaspersoft.com/ireport",
					"http://www.jaspersoft.com"
					);
				
			}
		});
		// Derives a bold copy of the link's current font, keeping its family and size.
		Font f = downloadIReportHyperlink.getFont().deriveFont(Font.BOLD);
		downloadIReportHyperlink.setFont(f);
		
		
		// Eleven columns: six component columns alternate with 7dlu gaps. The path-field column
		// starts at 40dlu and takes 0.4 of the extra width, and the last column takes 0.2.
		FormLayout layout = new FormLayout(
			"pref, 7dlu, 40dlu:grow(0.4), 7dlu, pref, 7dlu, pref, 7dlu, pref, 7dlu, pref:grow(0.2)");
		DefaultFormBuilder b = new DefaultFormBuilder(layout, this);
		// Puts a 2-dialog-unit gap between rows instead of the builder's default.
		b.setLineGapSize(Sizes.DLUX2);
		
		// Spanning 9 columns covers columns 1 to 9, so the explanation and the link stretch across
		// the title, field, button, preview and reset columns.
		b.append(mustDownloadIReport, 9);
		b.nextLine();
		b.append(downloadIReportHyperlink, 9);
		b.nextLine();
		
		// An extra gap row separates the download hint from the settings below.
		b.appendUnrelatedComponentsGapRow();
		b.nextLine();
		
		b.appendTitle("Installationsverzeichnis von iReport");
		// IReport installation directory
		b.append(ireportHomeDirField);
		b.append(browseButton);
		b.nextLine();
		
		//Invoice Template
		b.appendTitle(ResourceProvider.instance().getText(
				"TEXT_document_template_for_ebay_customers"));
		b.append(invoiceTemplateFileField);
		b.append(invoiceTemplateEditButton);
		b.append(new JXHyperlink(previewInvoiceAction) );
		b.append(resetInvoiceTemplateAction);
		b.nextLine();
		
		// Packinglist Template
		b.appendTitle(ResourceProvider.instance().getText(
				"TEXT_document_template_packinglist"));
		b.append(packinglistTemplateFileField);
		b.append(packinglistTemplateEditButton);
		b.append(new JXHyperlink(previewPackinglistAction) );
		b.append(resetPackinglistAction);
		b.nextLine();

		//Agent invoice template
		b.appendTitle(ResourceProvider.instance().getText(
				"TEXT_document_template_for_agent_customers"));
		b.append(agentInvoiceTemplateFileField);
		b.append(agentinvoiceTemplateEditButton);
		b.append(new JXHyperlink(previewAgentInvoiceAction) );
		b.append(resetAgentInvoiceTemplateAction);
		b.nextLine();
		
		
		b.appendTitle(ResourceProvider.instance().getText(
				"TEXT_document_template_for_addresses"));
		b.append(addressesTemplateFileField);
		b.append(addressesTemplateEditButton);
		b.append(new JXHyperlink(previewAddressesAction) );
		b.append(resetAddressesTemplateAction);
		b.nextLine();
		
		b.setDefaultDialogBorder();
	}
	
	@Override
	public void preferenceSettingShown(JComponent widget) {
		
		// The superclass handling runs first; then the path fields are scrolled so their file
		// names are visible.
		super.preferenceSettingShown(widget);
		scrolltoEnd(invoiceTemplateFileField);
		scrolltoEnd(agentInvoiceTemplateFileField);
		scrolltoEnd(addressesTemplateFileField);
		scrolltoEnd(packinglistTemplateFileField);
		
	}

	private void scrolltoEnd(JTextField jTextField) {
		// Selecting from length-1 to length puts the caret at the end; a 40-character path selects
		// index 39 to 40. For empty text the call is select(-1, 0), and JTextComponent clamps
		// out-of-range values.
		jTextField.select(
				jTextField.getText().length() - 1, jTextField.getText().length() );
		
	}

	private void resetDocumentTemplate(String jrxmlResource) {
		// Any answer other than Yes, including closing the dialog, returns without touching the
		// template.
		if (JOptionPane.showConfirmDialog(
			DocumentTemplatePanel.this,
			"Alle \u00c4nderungen an der "
				+ "Dokumentvorlage gehen verloren. Fortfahren?",
			"Standard-Dokumentvorlage wiederherstellen",
			JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
			return;
		}
		
		// Reads the bundled default from the same classpath path that keys the store.
		InputStream templateResourceStream = getClass()
			.getResourceAsStream(jrxmlResource);
		OutputStream templateWritableStream = null;
		try {
			// A fresh store for the same resource path supplies the stream that overwrites the
			// template.
			DataStore templateStore = documentTemplateStoreFactory
				.create(jrxmlResource);
			
			templateWritableStream = templateStore.getWritableStream();
			IOUtils.copy(templateResourceStream, templateWritableStream);
			// Closing explicitly lets a failure while flushing surface as an IOException; the
			// closeQuietly call in finally would silently discard it.
			templateWritableStream.close();
		} catch (FileNotFoundException e) {
			// Both I/O failures are rethrown unchecked and propagate out of the link's action
			// handler.
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			// Closing an already-closed stream here is harmless, and these calls also release both
			// streams when the copy fails.
			IOUtils.closeQuietly(templateWritableStream);
			IOUtils.closeQuietly(templateResourceStream);
		}
	}

	private JButton createEditButton(final FileStore templateStore) {
		// The runner is built from the configuration on each click, so a directory chosen later is
		// used without recreating the button.
		return new JButton(new AbstractAction("Bearbeiten...") {
			@Override
			public void actionPerformed(ActionEvent e) {
				
				new IReportRunner(configuration.getIReportHomeDirectory())
					.openWith(templateStore.getFile());
			}
		});
	}
	
	/**
	 * getIReportExecutable is called only to see whether it throws; any exception, checked or not,
	 * counts as an invalid directory.
	 */
	private boolean isIReportHomeCorrect() {
		try {
			IReportRunner.getIReportExecutable(configuration.getIReportHomeDirectory());
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
	
	private void enableButtons() {
		// One flag drives all four edit buttons, so they are always enabled or disabled together.
		boolean e = isIReportHomeCorrect();
		invoiceTemplateEditButton.setEnabled(e);
		agentinvoiceTemplateEditButton.setEnabled(e);
		addressesTemplateEditButton.setEnabled(e);
		packinglistTemplateEditButton.setEnabled(e);
	}

	private void ireportDirectoryChosen(File ireportHomeDir) {
		// check if it exists
		IReportRunner.getIReportExecutable(ireportHomeDir);
		
		// Saved before enableButtons because that method re-reads the directory from the
		// configuration.
		configuration.setIReportHomeDirectory(ireportHomeDir);
		
		enableButtons();
	}
}
