/*
 * Renders and edits table cells that hold an OrderState.IconFilename as a horizontal Box with the
 * icon and a browse button. Rendering and editing both call buildPanel, which refills the
 * inherited editorComponent, so the renderer and the editor share one component. When the user
 * picks an image file, the button's action stores a new IconFilename in the delegate and ends
 * editing.
 */
package de.bradevia.gui.config;

import com.google.inject.Inject;

import de.bradevia.BradeviaUtil;
import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.config.global.GlobalConfiguration;
import de.bradevia.gui.ImageLoader;
import de.bradevia.localization.ResourceProvider;
import de.bradevia.model.OrderState;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;

import net.jakobmagiera.gui.table.render.AbstractRendererEditor;

public class IconChooserRenderEditor extends AbstractRendererEditor {

	private final ImageLoader imageLoader;
	private final GlobalConfiguration globalConfiguration;
	private final BradeviaConfiguration configuration;
	/**
	 * Recreated on each buildPanel call, together with its action, so it always belongs to the Box
	 * currently shown.
	 */
	private JButton browsebutton;

	@Inject
	public IconChooserRenderEditor(GlobalConfiguration globalConfiguration, BradeviaConfiguration configuration, ImageLoader imageLoader) {
		this.configuration = configuration;
		this.imageLoader = imageLoader;
		this.globalConfiguration = globalConfiguration;
	}

	/**
	 * Returns the inherited editorComponent after rebuilding it, so the renderer and the editor
	 * show the same Box.
	 */
	@Override
	public Component getTableCellRendererComponentImpl(JTable table, Object value, boolean isSelected, boolean hasFocus,
	    int row, int column) {
		OrderState.IconFilename iconFilename = (OrderState.IconFilename) value;
		buildPanel(iconFilename.getIcon());
		return editorComponent;
	}

	private JComponent buildPanel(Icon icon) {
		// Keeps an existing Box and replaces anything else, including a null component on the
		// first call.
		if (!(this.editorComponent instanceof Box))
			this.editorComponent = new Box(BoxLayout.LINE_AXIS);

		// Clears the previous label and button, so repeated rendering does not add more and more
		// children.
		this.editorComponent.removeAll();
		JLabel iconLabel = new JLabel(icon);
		this.editorComponent.add(iconLabel);
		this.browsebutton = new JButton();
		this.browsebutton.setAction(new AbstractAction(ResourceProvider.instance().getText("TEXT_Button_browse_change")) {

			@Override
			public void actionPerformed(ActionEvent e) {
				// A null result, such as a cancelled dialog, leaves the value unchanged and
				// editing still active. Only the file name is kept, not its directory.
				File file = BradeviaUtil.chooseImageFile(globalConfiguration, configuration, editorComponent);
				if (file != null) {
					delegate.setValue(new OrderState.IconFilename(file.getName(), imageLoader));
					stopCellEditing();
				}
			}
		});
		this.editorComponent.add(this.browsebutton);

		Dimension labelPrefSize = iconLabel.getPreferredSize();
		Dimension buttonPrefSize = this.browsebutton.getPreferredSize();
		// The width adds the icon width to the button width. The height adds the label and button
		// heights, even though the two sit side by side. For example, a 16-pixel icon and an
		// 80-pixel button give a width of 96.
		Dimension prefPanelSize = new Dimension(icon.getIconWidth() + buttonPrefSize.width, labelPrefSize.height
		    + buttonPrefSize.height);
		this.editorComponent.setPreferredSize(prefPanelSize);

		return this.editorComponent;
	}


	@Override
	protected JComponent createEditingView(Object value) {
		OrderState.IconFilename iconFilename = (OrderState.IconFilename) value;
		return buildPanel(iconFilename.getIcon());
	}


	/**
	 * Returns its argument unchanged. A new icon reaches the model through delegate.setValue in
	 * the browse action.
	 */
	@Override
	protected Object retrieveValueFromEditor(Object value) {
		return value;
	}

}
