/*
 * Shows a collection of components one at a time as pages of a CardLayout, with backward and
 * forward buttons and an optional "name index/total" label at the bottom. Each component's name is
 * its card id, and the names of the first and last components in iteration order decide which
 * buttons a shown page enables. A listener on every page updates the buttons and the label when
 * that page is shown, and setVisible updates the label when the frame appears.
 */
package de.bradevia.gui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Collection;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class FlipFrame extends JFrame {

    /**
     * Card ids of the first and last components, compared by equals against a shown page's name to
     * decide button states.
     */
    private String firstId, lastId;
    private JLabel numberOfPagesLabel = new JLabel();
    private String objectname = "Objekt";

    private final CardLayout cardLayout = new CardLayout();
    private final JPanel cardPanel = new JPanel(cardLayout);

    /**
     * The label text is only refreshed while this is true; it starts false.
     */
    private boolean pageCountVisible = false;

    public void setPageCountVisible(boolean pageCountVisible) {
        this.pageCountVisible = pageCountVisible;
        numberOfPagesLabel.setVisible(pageCountVisible);
    }

    public void setObjectname(String objectname) {
        this.objectname = objectname;
    }

    public FlipFrame(Collection<? extends Component> components, String forward, String backward) {
	setLayout(new BorderLayout());

	JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));

	JButton backwardButton = new JButton("< " + backward);
	backwardButton.setEnabled(false);
	JButton forwardButton = new JButton(forward + " >");

	buttonPanel.add(backwardButton);
	buttonPanel.add(forwardButton);
	// With zero or one page, the buttons are never added to the frame.
	if (components.size() > 1)
	    add(buttonPanel, BorderLayout.NORTH);
	add(numberOfPagesLabel, BorderLayout.SOUTH);

	int i = 0;
	for (Component component : components) {
	    // The name doubles as the CardLayout id, so it also identifies the first and last page.
	    String id = component.getName();
	    cardPanel.add(component, id);
	    if (i == 0)
		firstId = id;
	    if (i == components.size() - 1)
		lastId = id;
	    i++;
	}

	add(cardPanel, BorderLayout.CENTER);
	setDefaultCloseOperation(DISPOSE_ON_CLOSE);

	forwardButton.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		// CardLayout wraps around at the ends, so the enabled states set on each shown page keep
		// the buttons from flipping past the first or last card.
		cardLayout.next(cardPanel);
	    }
	});

	backwardButton.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		cardLayout.previous(cardPanel);
	    }
	});

	for (Component com : components) {
	    com.addComponentListener(new ComponentAdapter() {
		@Override
		public void componentShown(ComponentEvent e) {
		    // A page whose name matches neither stored id enables both buttons.
		    if (e.getComponent().getName().equals(firstId)) {
			backwardButton.setEnabled(false);
			forwardButton.setEnabled(true);
		    } else if (e.getComponent().getName().equals(lastId)) {
			forwardButton.setEnabled(false);
			backwardButton.setEnabled(true);
		    } else {
			backwardButton.setEnabled(true);
			forwardButton.setEnabled(true);
		    }
		    updateComponentCountLabelText();
		}
	    });
	}
	forwardButton.requestFocusInWindow();
    }

    /**
     * Returns the 1-based position of the first visible child, which CardLayout keeps as the
     * single shown card; with three pages and the second shown it returns 2, giving "Objekt 2/3".
     */
    private int getVisibleComponentIndex(final JPanel panel) {
	int i = 1;
	for (Component comp : panel.getComponents()) {
	    if (comp.isVisible())
		return i;
	    i++;
	}
	// Reached only if no child is visible, for example when the frame holds no components.
	throw new IllegalStateException("Gesuchte Komponente ist nicht sichtbar/nicht vorhanden");
    }

    private void updateComponentCountLabelText() {
	if (pageCountVisible)
	    numberOfPagesLabel.setText(objectname + " " + getVisibleComponentIndex(cardPanel) + "/"
		    + cardPanel.getComponentCount());
    }

    /**
     * The label is filled in here, after showing, because it may not yet have been set when the
     * first page was shown.
     */
    @Override
    public void setVisible(boolean value) {
	super.setVisible(value);
	updateComponentCountLabelText();
    }
}
