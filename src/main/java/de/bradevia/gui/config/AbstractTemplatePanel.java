/*
 * Builds the configuration UI for a list of templates: a header row with new, restore and search
 * controls above a container that holds one collapsible task pane per template. buildHeaderPanel
 * fills the container first, and its actions keep the panes in step with the TemplateConfiguration
 * by adding, rebuilding or removing panes as templates are created, restored or deleted. Each pane
 * holds a detail panel built by the subclass and a delete action. buildTemplateNameTextfield gives
 * subclasses a name field that writes edits back to the configuration and retitles the pane.
 */
package de.bradevia.gui.config;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.bradevia.BradeviaConstants;
import de.bradevia.config.AbstractTemplate;
import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.config.TemplateConfiguration;
import de.bradevia.gui.UpdaterDocumentListener;
import de.bradevia.localization.ResourceProvider;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.util.regex.Pattern;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JTextField;

import net.jakobmagiera.gui.action.ActionWithAccelerator;
import net.jakobmagiera.gui.image.ImageHelper;

import org.jdesktop.swingx.JXTaskPane;
import org.jdesktop.swingx.JXTaskPaneContainer;

public abstract class AbstractTemplatePanel<T extends AbstractTemplate> extends ConfigPanel {
	
	AbstractTemplatePanel(BradeviaConfiguration bradeviaConfiguration) {
		super(bradeviaConfiguration);
	}

	private void buildTaskPanesAfresh(final JXTaskPaneContainer taskpaneContainer, final TemplateConfiguration<T> templateConfig) {
		// Clearing first means a rebuild, such as the one after restoring defaults, replaces the
		// panes instead of appending to them; panes are then added in the order getTemplates
		// returns.
		taskpaneContainer.removeAll();
		for (T t : templateConfig.getTemplates()) {
			JXTaskPane taskPane = buildTaskPane(t, taskpaneContainer, templateConfig);
			taskpaneContainer.add(taskPane);
		}
	}

	/**
	 * Wraps one template in a pane titled with its localized name, holding the subclass's detail
	 * panel and a delete action; the pane starts collapsed.
	 */
	@SuppressWarnings({ "serial", "unchecked" })
	private JXTaskPane buildTaskPane(final T t, final JXTaskPaneContainer taskpaneContainer, final TemplateConfiguration<T> templateConfig) {
		final JXTaskPane taskPane = new JXTaskPane();
		taskPane.setTitle(t.getLocalizedName());
		
		Container detailPanel = buildTemplateDetailPanel(t.getId(), taskPane, templateConfig);
		taskPane.add(detailPanel);
		
		@SuppressWarnings("deprecation")
		Action a = new ActionWithAccelerator(ResourceProvider.instance().getText("TEXT_delete_this_template"),  null, MessageFormat.format(ResourceProvider.instance().getText("TEXT_Tooltip_deletes_the_template_x"), t.getLocalizedName()),  new ImageIcon(ImageHelper.loadImageAsResource(BradeviaConstants.DELETE_ICON_SMALL))) {

			@SuppressWarnings("serial")
			@Override
			public void actionPerformed(ActionEvent e) {
				// Deletes the template from the configuration and removes only this pane, so the
				// other panes keep their expanded state; revalidate lays the container out again
				// after the removal.
				templateConfig.removeTemplate(t.getId());
				taskpaneContainer.remove(taskPane);
				taskpaneContainer.revalidate();
			}
			
		};
		taskPane.add(a);
		
		
		taskPane.setCollapsed(true);
		
		return taskPane;
	}
	
	/**
	 * builds the header panel with buttons to create a template, restore the standard templates and search a template by its name
	 * @return the header panel
	 */
	@SuppressWarnings("serial")
	protected Container buildHeaderPanel(final JXTaskPaneContainer taskpaneContainer, final TemplateConfiguration<T> templateConfig) {
		// Calling this method also fills the container with the current templates, so the caller
		// does not have to do it beforehand.
		buildTaskPanesAfresh(taskpaneContainer, templateConfig);
		
		final JTextField searchTextField = new JTextField(15);
		
		final Action newAction = new ActionWithAccelerator("Neue Textvorlage",  null, "Eine neue Textvorlage erstellen") {

			@Override
			public void actionPerformed(ActionEvent e) {
				T t = templateConfig.createTemplate(getTemplateIdPrefix() + configuration.getNextTemplateId());
				final JXTaskPane taskPane = buildTaskPane(t, taskpaneContainer, templateConfig);
				// A new template goes to the top at index 0 and opens expanded so it can be edited
				// at once.
				taskpaneContainer.add(taskPane, 0);
				taskPane.setCollapsed(false);
				taskpaneContainer.scrollRectToVisible(taskPane.getBounds());
			}
			
		};
		
		final Action restoreAction = new ActionWithAccelerator("Standardtextvorlagen wiederherstellen",  null, ResourceProvider.instance().getText("TEXT_Tooltip_restores_standard_templates")) {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Recreating the defaults can change the whole set of templates, so every pane is
				// rebuilt from the configuration; repaint follows revalidate so the replaced panes
				// are redrawn.
				templateConfig.createDefaultTemplates();
				buildTaskPanesAfresh(taskpaneContainer, templateConfig);
				taskpaneContainer.revalidate();
				taskpaneContainer.repaint();
			}
			
		};
		
		final Action searchAction = new ActionWithAccelerator("Textvorlage suchen",  null, "Sucht eine Textvorlage anhand der Bezeichnung") {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Case-insensitive substring search, where Pattern.quote makes characters such as
				// '.' or '*' in the text match literally. Only the first matching pane in
				// container order is expanded and scrolled to, and blank text matches the first
				// pane with a single-line title.
				String searchText = searchTextField.getText().trim().toLowerCase();
				for (Component c : taskpaneContainer.getComponents()) {
					if (c instanceof JXTaskPane) {
						final JXTaskPane tp = (JXTaskPane) c;
						String tpText = tp.getTitle().toLowerCase();
						if (tpText.matches(".*" + Pattern.quote(searchText) + ".*")) {
							tp.setCollapsed(false);
							taskpaneContainer.scrollRectToVisible(tp.getBounds());
							break;
						}
					}
				}

			}
			
		};
		
		JButton b = new JButton(searchAction);
		// The field shows the same tooltip that the search button takes from its action.
		searchTextField.setToolTipText(b.getToolTipText());
		searchTextField.addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					// Enter runs the same search as the button; passing null works because the
					// action never reads its event.
					searchAction.actionPerformed(null);
				}
			}
			
		});
		
		
		// Seven columns: the components sit in 1, 3, 5 and 7, with 7dlu gaps in 2, 4 and 6, and
		// the growing gap in column 4 pushes the search field and its button to the right edge.
		FormLayout formLayout = new FormLayout("pref, 7dlu, pref, 7dlu:grow, right:pref, 7dlu, right:pref", "pref");
		DefaultFormBuilder searchPanelBuilder = new DefaultFormBuilder(formLayout);
		
		CellConstraints cc = new CellConstraints();
		
		// column steps by 2 so that each gap column is skipped.
		int column = 1;
		searchPanelBuilder.add(new JButton(newAction), cc.xy(column, 1));
		column += 2;
		searchPanelBuilder.add(new JButton(restoreAction), cc.xy(column, 1));
		column += 2;
		searchPanelBuilder.add(searchTextField, cc.xy(column, 1));
		column += 2;
		searchPanelBuilder.add(b, cc.xy(column, 1));
		
		return searchPanelBuilder.getContainer();
	}
	
	/**
	 * builds a textfield to enter the name for a template
	 * @param templateId
	 * @return a textfield with prefilled name of the template
	 */
	protected JTextField buildTemplateNameTextfield(final String templateId, final JXTaskPane taskPane, final TemplateConfiguration<T> templateConfig) {
		T t = templateConfig.getTemplate(templateId);
		JTextField tf = new JTextField(t.getLocalizedName());
		tf.getDocument().addDocumentListener(new UpdaterDocumentListener() {

			@Override
			protected void updateOccured(String newText) {
				// The template is looked up again by id on each edit instead of reusing the one
				// read when the field was built, and its current text is passed back unchanged so
				// only the name is replaced.
				final T t = templateConfig.getTemplate(templateId);
				templateConfig.setTemplate(t.getId(), newText, t.getTemplateText());
				// The title is read back from the stored template rather than taken from newText,
				// so the pane shows the name as the configuration keeps it.
				taskPane.setTitle(templateConfig.getTemplate(t.getId()).getLocalizedName());
			}
			
		});
		
		return tf;
	}
	
	/**
	 * Subclasses build the per-template content shown inside each pane.
	 */
	protected abstract Container buildTemplateDetailPanel(String templateId, JXTaskPane taskPane, TemplateConfiguration<T> templateConfig);
	/**
	 * Prefix placed before the configuration's next template id when a new template is created.
	 */
	protected abstract String getTemplateIdPrefix();
}
