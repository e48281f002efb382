/*
 * Builds an about panel that stacks a logo label, a read-only text area with version, build and
 * revision data, and a footer holding a homepage link and a license button. The logo label draws a
 * background image and, in front of it, a reflection painter wrapped around the logo image;
 * shutdown releases that painter. Each click on the license button builds a fresh dialog from
 * buildLicensePanel. buildLicensePanel reads a properties resource that maps each library to
 * comma-separated license names, inverts it into license-to-libraries, and shows one collapsed
 * task pane per license with that license's text. A main method shows the panel alone in a frame.
 */
package de.bradevia.gui.help;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.bradevia.BradeviaConstants;
import de.bradevia.BradeviaUtil;
import de.bradevia.model.persistent.Versioning;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

import net.jakobmagiera.gui.image.ImageHelper;
import net.jakobmagiera.gui.painter.ReflectionPainter;

import org.jdesktop.swingx.JXHyperlink;
import org.jdesktop.swingx.JXLabel;
import org.jdesktop.swingx.JXTaskPane;
import org.jdesktop.swingx.JXTaskPaneContainer;
import org.jdesktop.swingx.painter.ImagePainter;

/**
 * Panel for information about Bradevia. Program version and license information.
 */
public class AboutPanel extends JPanel {

	/**
	 * Paints the mirrored logo in front of logoLabel; kept as a field so shutdown can release it.
	 */
	private ReflectionPainter<JComponent> reflectionPainter;
	/**
	 * Holds the version and rights block; it is uneditable and non-opaque so the panel background
	 * shows through.
	 */
	private final JTextArea aboutDialogTextArea = new JTextArea();
	private final JXLabel logoLabel = new JXLabel();

	public AboutPanel() {
		super(new BorderLayout(3, 5));

		aboutDialogTextArea.setFont(getFont());
		aboutDialogTextArea.setEditable(false);
		aboutDialogTextArea.setOpaque(false);

		// Infotext zusammenbauen
		StringBuffer infoTextSb = new StringBuffer();

		// The text reads as a version and build line, a revision line, an empty line, the rights
		// line and a trailing empty line, each break taken from the shared NEWLINE constant.
		infoTextSb.append("Version: " + Versioning.getBradeviaVersion());
		infoTextSb.append("  ");
		infoTextSb.append("Build: " + Versioning.getBradeviaVersionTimeStamp());
		infoTextSb.append(BradeviaConstants.NEWLINE);
		infoTextSb.append("Svn Revision: " + Versioning.getSvnRevsion());
		infoTextSb.append(BradeviaConstants.NEWLINE);
		infoTextSb.append(BradeviaConstants.NEWLINE);
		infoTextSb.append("Autor: " + "Erika Beispiel");
		infoTextSb.append(", alle Rechte vorbehalten");
		infoTextSb.append(BradeviaConstants.NEWLINE);
		infoTextSb.append(BradeviaConstants.NEWLINE);

		aboutDialogTextArea.setText(infoTextSb.toString());

		// Hyperlink für Homepage-Link
		JXHyperlink visitHomepageHyperLink = new JXHyperlink();
		// The shared action supplies both the link's text and what happens when it is clicked.
		visitHomepageHyperLink.setAction(BradeviaConstants.VISIT_HOMEPAGE_ACTION);

		// Button für Lizenzdialog
		JButton licenseButton = new JButton(new AbstractAction("Lizenzen...") {

			// Builds a new license panel and dialog on every click; because the dialog is disposed
			// on close, nothing is reused between clicks.
			public void actionPerformed(ActionEvent e) {

				// Scrollbarer Container für Panel mit Lizenzen
				JPanel licensePanel = buildLicensePanel();
				JPanel licenseDialogpanel = new JPanel(new BorderLayout());
				// The preferred size goes on the wrapper, not the license panel, so the scroll
				// pane gets 900 by 400 and scrolls the taller task-pane content inside it.
				licenseDialogpanel.setPreferredSize(new Dimension(900, 400));
				licenseDialogpanel.add(new JScrollPane(licensePanel), BorderLayout.CENTER);

				// Dialog
				final JDialog licenseDialog = new JDialog(SwingUtilities.getWindowAncestor(AboutPanel.this),
						"Lizenzen von in Bradevia verwendeten Bibliotheken");
				licenseDialog.setLayout(new BorderLayout());
				licenseDialog.add(licenseDialogpanel, BorderLayout.CENTER);
				// Disposing rather than hiding frees the dialog, matching what the OK button and
				// the Escape binding below do.
				licenseDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

				// Button, zum Schliessen des Dialogs
				JButton okButton = new JButton(new AbstractAction("OK") {

					public void actionPerformed(ActionEvent e) {
						licenseDialog.dispose();
					}
				});
				JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
				buttonPanel.add(okButton);
				licenseDialog.add(buttonPanel, BorderLayout.SOUTH);

				// Escape-Taste schliesst den Dialog
				JRootPane rootPane = licenseDialog.getRootPane();
				// WHEN_IN_FOCUSED_WINDOW makes Escape work no matter which component inside the
				// dialog has focus.
				rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
						KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE");
				rootPane.getActionMap().put("ESCAPE", new AbstractAction() {

					public void actionPerformed(ActionEvent e) {
						licenseDialog.dispose();
					}
				});

				// pack runs before setLocationRelativeTo so the dialog is centred using its final
				// size.
				licenseDialog.pack();
				licenseDialog.setLocationRelativeTo(AboutPanel.this);
				licenseDialog.setVisible(true);

			}

		});

		// Komponenten an Hauptpanel hängen
		add(logoLabel, BorderLayout.NORTH);
		add(aboutDialogTextArea, BorderLayout.CENTER);

		// One row with two columns: the link takes the growing left column, and the button sits
		// right-aligned at its preferred width.
		FormLayout layout = new FormLayout("left:pref:grow, right:pref", "pref");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		CellConstraints cc = new CellConstraints();

		builder.add(visitHomepageHyperLink, cc.rc(1, 1));
		builder.add(licenseButton, cc.rc(1, 2));

		add(builder.getContainer(), BorderLayout.SOUTH);

		// Hintergrundbild für Logo und Positionierung
		BufferedImage backgroundImage = ImageHelper.loadImageAsResource(BradeviaConstants.INFO_BACKGROUND_IMG);
		// Both images are loaded before the label's painters are set; the background image's width
		// and height later fix the label's preferred size.
		BufferedImage logoImg = ImageHelper.loadImageAsResource(BradeviaConstants.INFO_LOGO_IMG);

		// spiegelung des Logos erzeugen und mit Konstruktor übergeben
		reflectionPainter = new ReflectionPainter<JComponent>(new ImagePainter(logoImg), logoLabel);

		reflectionPainter.setFadeIn(true);
		reflectionPainter.setFillBackground(false);
		reflectionPainter.setRenderingPaintmode(3);

		// Ein wenig milchiger...
		reflectionPainter.setAlpha(0.6f);
		logoLabel.setBackgroundPainter(new ImagePainter(backgroundImage));
		logoLabel.setForegroundPainter(reflectionPainter);
		// Without this size, the label, which has no text or icon, would get almost no room in the
		// NORTH area.
		logoLabel.setPreferredSize(new Dimension(backgroundImage.getWidth(), backgroundImage.getHeight()));

		setOpaque(false);

	}

	/**
	 * Wraps this panel in a packed frame titled with the class name and makes it visible through
	 * the shared EDT helper; the anonymous Runnable captures frame, so frame must stay effectively
	 * final.
	 */
	private void start() {
		JFrame frame = new JFrame(AboutPanel.class.getSimpleName());
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.setLayout(new BorderLayout());
		frame.add(this, BorderLayout.CENTER);
		frame.pack();

		BradeviaUtil.invokeOnEDT(new Runnable() {

			public void run() {
				frame.setVisible(true);
			}
		});
	}

	/**
	 * Standalone entry point for viewing the panel; construction happens on the calling thread,
	 * and only setVisible goes through invokeOnEDT.
	 */
	public static void main(String[] args) {
		new AboutPanel().start();
	}

	/**
	 * Baut einen Panel mit einem Taskpane-container zusammen, in denen die Lizenzen der genutzten Bibliotheken
	 * angezeigt werden
	 * 
	 * @return Panel mit Lizenzen
	 */
	@SuppressWarnings("unchecked")
	private JPanel buildLicensePanel() {

		// The container is returned as the content for the dialog's scroll pane; any IOException
		// while reading resources is rethrown as a RuntimeException.
		JXTaskPaneContainer taskPaneContainer = new JXTaskPaneContainer();

		try {
			// Properties, die für jede Bibliothek die Lizenzen enthalten, unter denen sie steht
			Properties properties = new Properties();
			properties.load(this.getClass().getResourceAsStream("/licenses.properties"));
			// Inverted index from license name to the set of library keys under that license; the
			// HashSet drops a library listed twice for the same license.
			Map<String, Collection<String>> licenses = new HashMap<String, Collection<String>>();

			// Gehe alle Einträge durch, sortiere nach Lizenz die Bibliotheken heraus
			for (Object key : properties.keySet()) {
				// "key" ist die Bibliothek, value der kommaseparierte String mit den Lizenzen
				Object value = properties.get(key);

				if (value != null) {
					// Splits on bare commas without trimming, so "GPL, MIT" yields "GPL" and "
					// MIT" with a leading space as two distinct license names.
					String[] libraryLicenseNames = value.toString().split(",");

					for (String licenseName : libraryLicenseNames) {
						// Lizenz noch nicht bekannt? Eintragen und HashSet als Value
						if (!licenses.containsKey(licenseName)) {
							licenses.put(licenseName, new HashSet<String>());
						}

						// Example: entries a=MIT and b=MIT,BSD produce MIT mapped to {a, b} and
						// BSD mapped to {b}.
						licenses.get(licenseName).add(key.toString());
					}
				}
			}

			// Sortiere Lizenzen
			List<String> licenseNames = new ArrayList<String>(licenses.keySet());

			// Sorts case-insensitively, so "apache" and "BSD" come out as apache, BSD rather than
			// in code-point order.
			Collections.sort(licenseNames, new Comparator<String>() {
				public int compare(String o1, String o2) {
					return o1.compareToIgnoreCase(o2);
				}
			});

			// Baue für jede Lizenz einen Abschnitt für den Container zusammen
			for (String license : licenseNames) {

				// Lese die Lizenz aus der Datei im jar
				StringBuffer licenseTextSb = new StringBuffer();
				// Each license name L is read from the classpath resource /L.txt; for example, MIT
				// is read from /MIT.txt.
				InputStream is = this.getClass().getResourceAsStream(("/" + license) + ".txt");

				// Reads chunks of up to 1000 bytes while available reports more, trimming each
				// buffer to the count actually read; the bytes are decoded with the platform
				// default charset.
				while (is.available() != 0) {
					byte[] b = new byte[1000];
					licenseTextSb.append(new String(Arrays.copyOf(b, is.read(b))));
				}

				// Panel mit einigen Labels, die aufzeigen, welche Bibliothek dieser Lizenz unterliegt
				JPanel librariesPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 5));

				librariesPanel.setOpaque(true);
				librariesPanel.setBorder(new LineBorder(Color.black));
				librariesPanel.add(new JLabel("Bibliotheken: "));

				// Library labels appear in the HashSet's iteration order, which is not sorted.
				for (String label : licenses.get(license)) {
					librariesPanel.add(new JLabel(label));
				}

				// Gives the library strip a fixed 500 by 100 preferred size, whatever the number
				// of labels it holds.
				librariesPanel.setPreferredSize(new Dimension(500, 100));

				// Lege Taskpane an und füge den Panel dort ein
				JXTaskPane t = new JXTaskPane();
				t.setTitle("Lizenz: " + license);

				// Row one holds the library strip and row two holds the wrapping license text;
				// both rows fill their cells.
				final FormLayout layout = new FormLayout("pref:grow", "fill:pref:grow, fill:pref");
				DefaultFormBuilder builder = new DefaultFormBuilder(layout);
				CellConstraints cc = new CellConstraints();

				builder.add(librariesPanel, cc.rc(1, 1));

				JTextArea licenseText = new JTextArea(licenseTextSb.toString());
				licenseText.setBorder(new LineBorder(Color.black));
				licenseText.setLineWrap(true);
				licenseText.setWrapStyleWord(true);
				builder.add(licenseText, cc.rc(2, 1));

				t.add(builder.getPanel());
				// Panes start collapsed so the dialog opens as a list of license titles.
				t.setCollapsed(true);
				taskPaneContainer.add(t);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		return taskPaneContainer;
	}

	/**
	 * Alle Resourcen wieder freigeben
	 */
	public void shutdown() {
		// Releases the reflection painter's resources; the painter is assigned in the constructor,
		// so this call works on any constructed panel.
		reflectionPainter.shutdown();
	}
}
