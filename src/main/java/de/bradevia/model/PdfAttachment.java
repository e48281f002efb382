package de.bradevia.model;

import de.bradevia.BradeviaUtil;
import de.bradevia.localization.ResourceProvider;

import java.awt.Component;
import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.jakobmagiera.persistence.DataStore;
import net.jakobmagiera.util.Pair;
import net.sf.jasperreports.engine.JasperPrint;

/**
 * Represents a PDF document, which will be attached to an e-mail when send.
 * 
 */
public class PdfAttachment extends PreviewableEmailAttachment {

	private final JasperPrint preview;
	private final DataStore pdfStore;

	public PdfAttachment(DataStore pdfStore, JasperPrint preview,
			Component parent) {
		super(parent);
		// The store's name is used as the file path that the desktop opens. The short name serves
		// as description and window title.
		setPath(pdfStore.getName());
		setDescription(pdfStore.getShortName());
		this.pdfStore = pdfStore;
		this.preview = preview;
	}

	@Override
	public void preview() {
		// at first try to open the file using the operating system's default
		// application
		if (Desktop.isDesktopSupported()
				&& Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
			try {
				// Failures to open the file are rethrown unchecked.
				Desktop.getDesktop().open(new File(getPath()));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		// if Java Desktop API is not supported we default to previewing the
		// document in a window
		else {
			// The fallback window shows this single document, positioned relative to parent.
			List<Pair<DataStore, JasperPrint>> docs = new ArrayList<Pair<DataStore, JasperPrint>>();
			docs.add(Pair.create(pdfStore, preview));
			BradeviaUtil.createDocumentPreviewWindow(pdfStore.getShortName(),
					parent, docs, ResourceProvider.instance().getText(
							"TEXT_Document"), ResourceProvider.instance()
							.getText("TEXT_next_document"),
					ResourceProvider.instance().getText("TEXT_previous_document"));
		}
	}

}
