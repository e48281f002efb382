/*
 * Lets the user choose the label cell where printing starts on a sheet of rows by columns labels,
 * and previews the pages needed. The selection model holds the printed range as one interval, from
 * the start cell to start plus label count. refreshSelection derives the page count from that
 * interval, adds or removes one grid panel per page and sets each page's start and end cell. The
 * combo boxes change the grid size and reset the start to cell 0. A click on the first page moves
 * the start.
 */
package de.bradevia.gui.printing;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class LabelPrintPositionChooserPanel extends JPanel {

    /** mögliche Spalten-/Zeilen-Anzahlen. */
    private static final Integer[] COLUMNS_COUNT = new Integer[100];

    static {
        // Fills the array with 1 to 100; both combo boxes use it as their choices.
        for (int i = 0; i < COLUMNS_COUNT.length; i++) {
            COLUMNS_COUNT[i] = i + 1;
        }
    }

    /**
     * Horizontaler Abstand zwischen den Seitenpanels.
     */
    private static final int HORZ_GAP = 10;

    private final int numberOfLabels;
    private int rows;
    private int columns;
    /**
     * Its minimum index is the chosen start cell; its maximum is start plus numberOfLabels and
     * drives the page count.
     */
    private final ListSelectionModel selectionModel;
    private final JPanel pagePanel;
    private final JLabel subtitle;

    public LabelPrintPositionChooserPanel(final int numLabels, final int columns,
            final int rows) {
        this.pagePanel = new JPanel(new FlowLayout(FlowLayout.LEADING, HORZ_GAP, 0));
        this.selectionModel = new DefaultListSelectionModel();
        this.subtitle = new JLabel();
        this.numberOfLabels = numLabels;
        this.rows = rows;
        this.columns = columns;
        buildLayout();
        // buildLayout has already set the start to 0, so this call returns at once.
        setStartPosition(0);
    }

    private void buildLayout() {
        subtitle.setHorizontalAlignment(SwingConstants.CENTER);

        final JComboBox<Integer> columnsBox = new JComboBox<Integer>(COLUMNS_COUNT);
        final JComboBox<Integer> rowsBox = new JComboBox<Integer>(COLUMNS_COUNT);

        columnsBox.setSelectedItem(columns);
        rowsBox.setSelectedItem(rows);
        columnsBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // A change of choice also fires a DESELECTED event for the old item; without this
                // check every change would rebuild the pages twice.
                if (!(e.getStateChange() == ItemEvent.SELECTED)) {
                    return;
                }
                columns = Integer.valueOf(e.getItem().toString());
                refreshPagePanel();
            }
        });
        rowsBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (!(e.getStateChange() == ItemEvent.SELECTED)) {
                    return;
                }
                rows = Integer.valueOf(e.getItem().toString());
                refreshPagePanel();
            }
        });

        final FormLayout layout = new FormLayout(
                "pref, 7dlu, pref, 14dlu, pref, 7dlu, pref, pref:grow");
        final DefaultFormBuilder builder = new DefaultFormBuilder(layout, this);
        builder.setDefaultDialogBorder();

        JScrollPane scrollPane = new JScrollPane(pagePanel);
        scrollPane.setBorder(null);
        scrollPane.setVerticalScrollBarPolicy(
                JScrollPane.VERTICAL_SCROLLBAR_NEVER);

        // The viewport is sized for two one-cell pages side by side with three gaps, plus a gap
        // above and below; vertical scrolling is turned off.
        final Dimension minimumSize = new SelectableGridPanel(1, 1)
                .getPreferredSize();
        final Dimension viewportSize = new Dimension(
                minimumSize.width * 2 + HORZ_GAP * 3,
                minimumSize.height + 2 * HORZ_GAP);
        scrollPane.setPreferredSize(viewportSize);

        builder.append(scrollPane, 8);
        builder.nextLine();

        builder.append(subtitle, 8);
        builder.nextLine();
        builder.appendUnrelatedComponentsGapRow();
        builder.nextLine();

        builder.append("Spalten:"); //$NON-NLS-1$
        builder.append(columnsBox);
        builder.append("Zeilen:"); //$NON-NLS-1$
        builder.append(rowsBox);

        refreshPagePanel();
    }

    private void refreshPagePanel() {
        // Old page panels still have the previous rows and columns, and refreshSelection only adds
        // panels when there are too few, so all of them must be dropped first.
        pagePanel.removeAll();
        setStartPosition(0);
        // When the start is already 0, setStartPosition returns without refreshing, so this call
        // rebuilds the emptied page panel.
        refreshSelection();
    }

    private void setStartPosition(int start) {
        // On a new, empty model the minimum is -1, so the first call always goes on.
        if (selectionModel.getMinSelectionIndex() == start) {
            return;
        }
        // The interval is inclusive, so its maximum is start + numberOfLabels; for start 10 and 17
        // labels it runs from 10 to 27.
        selectionModel.setSelectionInterval(start,
                start + numberOfLabels);
        refreshSelection();
    }

    private void refreshSelection() {
        final int labelsPerPage = rows * columns;
        // With 24 labels per page, a maximum of 17 gives ceil(17/24) = 1 page, and a maximum of 27
        // gives 2 pages.
        int numberOfPages = (int) Math.ceil((double)
                selectionModel.getMaxSelectionIndex() / labelsPerPage);

        while (numberOfPages > pagePanel.getComponentCount()) {
            final SelectableGridPanel gridPanel = new SelectableGridPanel(rows,
                    columns);
            // Only the first page gets the mouse listener, so only clicks there move the start; a
            // negative index from getIndexAt is ignored.
            if (pagePanel.getComponentCount() == 0) {
                gridPanel.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mousePressed(MouseEvent e) {
                        final int index = gridPanel.getIndexAt(e);
                        if (index >= 0) {
                            setStartPosition(index);
                        }
                    }
                });
            }
            pagePanel.add(gridPanel);
        }
        while (numberOfPages < pagePanel.getComponentCount()) {
            pagePanel.remove(pagePanel.getComponentCount() - 1);
        }

        for (int i = 0; i < numberOfPages; i++) {
            final SelectableGridPanel gridPanel = (SelectableGridPanel) pagePanel
                    .getComponent(i);
            final boolean firstPage = (i == 0);
            gridPanel.setPrimary(firstPage);
            // Only the first page starts at the chosen cell; later pages start at cell 0.
            int startIndex = firstPage ? selectionModel.getMinSelectionIndex()
                    : 0;
            int endIndex = labelsPerPage;
            int offset = i * labelsPerPage;
            if (i == numberOfPages - 1) {
                // On the last page the end is the maximum minus the page offset minus 1. For start
                // 10, 17 labels and 24 per page: page 1 covers cells 10 to 24, page 2 covers 27 -
                // 24 - 1 = 2, so cells 0 to 2. That gives 14 + 3 = 17 labels.
                endIndex = selectionModel.getMaxSelectionIndex() - offset - 1;
            }
            gridPanel.setStartPosition(startIndex);
            gridPanel.setEndPosition(endIndex);
        }

        pagePanel.revalidate();
        pagePanel.repaint();

        subtitle.setText(numberOfLabels + " Etiketten, Druck auf " + //$NON-NLS-1$
                numberOfPages + " Seite(n)"); //$NON-NLS-1$

        // The number of pages shown may have changed, so the enclosing window, if there is one, is
        // packed to fit.
        final Window window = SwingUtilities.getWindowAncestor(this);
        if (window != null) {
            window.pack();
        }
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                final JFrame frame = new JFrame(
                        LabelPrintPositionChooserPanel.class.getSimpleName());
                frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                // Demo with 17 labels on 3 columns by 8 rows: 24 cells per page, so one page.
                frame.add(new LabelPrintPositionChooserPanel(17, 3, 8));
                frame.pack();
                frame.setVisible(true);
            }
        });
    }

    /**
     * Die Startposition für den Druck der ersten Seite.
     * 
     * @return Startposition, beginnend bei 1
     */
    public int getSelectedStartposition() {
        return selectionModel.getMinSelectionIndex() + 1;
    }

    public int getColumnCount() {
        return columns;
    }

    public int getRowCount() {
        return rows;
    }
}
