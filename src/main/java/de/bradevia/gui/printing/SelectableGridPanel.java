package de.bradevia.gui.printing;

import de.bradevia.BradeviaConstants;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

import net.jakobmagiera.gui.image.ImageHelper;

/**
 * A grid imagemap that lets you select and deselect tiled images.
 * The operation "primary selection" is different from a regular selection.
 * It lets you select one primary cell, which the imagemap has a different icon for.
 */
@SuppressWarnings("serial")
public class SelectableGridPanel extends JPanel {

	private static final ImageIcon ICON_FIRST_CELL;
	private static final ImageIcon ICON_CELL;
	static {
		ICON_FIRST_CELL = new ImageIcon(ImageHelper.loadImageAsResource(BradeviaConstants.LABELPRINT_CELL_FIRST_IMG));
		ICON_CELL = new ImageIcon(ImageHelper.loadImageAsResource(BradeviaConstants.LABELPRINT_CELL_IMG));
	}
	
	
	private static final Color SELECTIONCOLOR = new Color(100,120,150);
	private static final Color EMPTY_SELECTION_COLOR = Color.WHITE;
	
	private final int rows,columns;
	private final ListSelectionModel selectionModel = new DefaultListSelectionModel();
	private boolean primary = true;
	
	/**
	 * Constructs a new SelectableGridPanel with the amount of cells given.
	 * @param rows row count
	 * @param columns column count
	 */
	public SelectableGridPanel(int rows,int columns) {
		super();
		this.rows = rows;
		this.columns = columns;
		// Starts with every cell selected.
		selectionModel.setSelectionInterval(0, rows*columns);
		this.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Color.BLACK), 
				BorderFactory.createEmptyBorder(2, 2, 2, 2)));
		this.setBackground(Color.LIGHT_GRAY);
		buildLayout();
		refreshSelection();
	}
	
	/** Inserts JLabels that are used as tiles for the panel. */
	private void buildLayout() {
		this.setLayout(new GridLayout(rows, 
				columns, 2, 2));
		for (int i = 0; i < rows*columns; i++) {
			JLabel cell = new JLabel();
			// A JLabel paints its background only when opaque.
			cell.setOpaque(true);
			cell.setBorder(BorderFactory.createLineBorder(Color.BLACK));
			cell.setForeground(EMPTY_SELECTION_COLOR);
			this.add(cell);
		}
		// Fixed size, whatever the row and column counts.
		this.setPreferredSize(new Dimension(122, 168));
	}
	
	/**
	 * Sets the start position of the selection. Including this cell.
	 * @param index index of the new start position.
	 */
	void setStartPosition(int index) {
		if (index==selectionModel.getMinSelectionIndex())
			return;
		int len = selectionModel.getMaxSelectionIndex()
				-selectionModel.getMinSelectionIndex();
		// Shifts the selection while keeping its length, e.g. 2..5 with a new start of 4 becomes
		// 4..7; the end may pass the last cell, and refreshSelection only colours existing cells.
		selectionModel.setSelectionInterval(index, index+len);
		refreshSelection();
	}
	
	/**
	 * Sets the end position of the selection. Including this cell.
	 * @param index index of the new end position.
	 */
	void setEndPosition(int index) {
		if (index==selectionModel.getMaxSelectionIndex())
			return;
		// The start is kept; an index below it becomes the new start, since the model orders the
		// two ends itself.
		selectionModel.setSelectionInterval(
				selectionModel.getMinSelectionIndex(), index);
		refreshSelection();
	}
	
	/**
	 * Repaints / refreshes the selection. Has to be called after changing
	 * the selection manually, i.e. via the underlying ListSelectionModel.
	 */
	private void refreshSelection() {
		
		for (int i = 0; i < getComponentCount(); i++) {
			JLabel iLabel = (JLabel) getComponent(i);
			// Every cell is reset first so the first-cell icon never stays on a previous start
			// cell.
			iLabel.setIcon(ICON_CELL);
			iLabel.setText(""+(i+1));
			// An empty selection gives -1 for both ends, so no cell is coloured.
			if (i>=selectionModel.getMinSelectionIndex() 
					&& i<=selectionModel.getMaxSelectionIndex()) {
				iLabel.setBackground(SELECTIONCOLOR);
				// Only the lowest selected cell gets the first-cell icon, and only in primary
				// mode.
				if (primary && i==selectionModel.getMinSelectionIndex()) {
					iLabel.setIcon(ICON_FIRST_CELL);
				}
			} else {
				iLabel.setBackground(EMPTY_SELECTION_COLOR);
			}
		}		
	}
	
	/**
	 * Returns the index of the tile specified by the given MouseEvent.
	 * @param e The MouseEvent to be tracked
	 * @return the index of the specified tile or -1, if there is none.
	 */
	int getIndexAt(MouseEvent e) {
		// Gaps and borders yield the panel itself or null, which match no cell and so return -1.
		Component c = this.getComponentAt(e.getPoint());
		for (int i = 0; i < this.getComponentCount(); i++) {
			if (c == this.getComponent(i))
				return i;
		}
		return -1;
	}
	
	/**
	 * A primary grid cell selection differs from a regular selection in,
	 * that it gets depicted in a different image.
	 * @param primary whether to display the primary selection
	 */
	public void setPrimary(boolean primary) {
		this.primary = primary;
		refreshSelection();
	}
	
}
