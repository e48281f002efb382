/*
 * Renders a Swing TableModel as plain text: a row of column titles, a rule of dashes, then one
 * line per model row. Column titles and widths are fixed when the table is built, while cell
 * values are read from the model on every render. Each cell is padded with spaces to its column
 * width plus headerGap.
 */
package de.bradevia.gui;

import de.bradevia.BradeviaConstants;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.TableModel;

public class TextTable {
  private static final String DASH_STRING = "-";
  private static final String SPACE_STRING = " ";
  /**
   * Extra spaces after each column's width. This also lengthens each column's share of the dashed
   * rule.
   */
  private int headerGap = 1;

  private final TableModel tablemodel;
  private final List<TextTableColumn> columns = new ArrayList<TextTableColumn>();
  
  
  public TextTable(TableModel tablemodel) {
    this.tablemodel = tablemodel;
    
    // Titles are taken once here, and each one fixes its column's width.
    for(int i=0;i<this.tablemodel.getColumnCount();++i) {
      final String columnName = this.tablemodel.getColumnName(i);
      // create TextTableColumns
      columns.add(new TextTableColumn(columnName));
    }
  }
  
  public String render() {
    final StringBuilder sb = new StringBuilder();
    // Passing false keeps the real titles; true would turn them into dashes of the same length.
    appendHeaders(sb, false);
    appendLine(sb);
    appendValues(sb);

    return sb.toString();
  }

  private void appendValues(StringBuilder sb) {
    for (int row = 0; row < tablemodel.getRowCount(); row++) {
      for (int column = 0; column < tablemodel.getColumnCount(); column++) {
        TextTableColumn textTableColumn = columns.get(column);
        Object value = tablemodel.getValueAt(row, column);
        appendColumnValue(sb, value, textTableColumn.getWidth(), textTableColumn.getOrientation());
      }

      sb.append(BradeviaConstants.NEWLINE);
    }
  }
  
  public TableModel getTablemodel() {
    return tablemodel;
  }

  private void appendHeaders(StringBuilder sb, boolean dashesinstead) {
    for(int column = 0; column < tablemodel.getColumnCount(); column++) {
      TextTableColumn textTableColumn = columns.get(column);
      String value = textTableColumn.getTitle();
      if(dashesinstead) {
        // The regex dot matches every character except line terminators, so "Name" becomes "----".
        value = value.replaceAll(".", DASH_STRING);
      }
      appendColumnValue(sb, value, textTableColumn.getWidth(), textTableColumn.getOrientation());
    }
    sb.append(BradeviaConstants.NEWLINE);
  }

  private void appendLine(StringBuilder sb) {
    for (int column = 0; column < tablemodel.getColumnCount(); column++) {
      TextTableColumn textTableColumn = columns.get(column);
      // Each column contributes width + headerGap dashes, which matches the padded cell width. For
      // titles "Id" and "Name" with a gap of 1, that is 3 + 5 = 8 dashes.
      for (int i = 0; i < textTableColumn.getWidth() + headerGap; i++) {
        sb.append(DASH_STRING);
      }
    }

    sb.append(BradeviaConstants.NEWLINE);
  }

  private void appendColumnValue(StringBuilder sb, Object value, int width, int orientation) {
    // The padding is counted from the String.valueOf length, which is also what sb.append writes,
    // so null prints as "null" and counts as four characters. A value longer than width +
    // headerGap gives a negative count, so no spaces are added and the line runs wider.
    int spareSpace = width + headerGap - toString(value).length();
    
    if(orientation == TextTableColumn.LEFT) {
      sb.append(value);
      sb.append(createEmptyString(spareSpace));
    } else if(orientation == TextTableColumn.RIGHT) {
      sb.append(createEmptyString(spareSpace));
      sb.append(value);
    } else {
      // In the centered case the odd extra space goes to the right: a spareSpace of 5 puts 2
      // spaces before the value and 3 after.
      int spareSpacePerSide = spareSpace / 2;
      sb.append(createEmptyString(spareSpacePerSide));
      sb.append(value);
      sb.append(createEmptyString(spareSpace - spareSpacePerSide));
    }

  }

  private String toString(Object value) {
    return String.valueOf(value);
  }

  /**
   * A zero or negative length returns an empty string.
   */
  private String createEmptyString(int length) {
    final StringBuilder sb = new StringBuilder();
    for (int i = 0; i < length; i++) {
      sb.append(SPACE_STRING);
    }
    return sb.toString();
  }
  
  public void setHeaderGap(int headerGap) {
    this.headerGap = headerGap;
  }
  
  private static class TextTableColumn  {
    private final String title;
    private final int width;
    
    private int orientation = LEFT;
    
    private static int LEFT = 2;
    private static int RIGHT = 4;
    
    public TextTableColumn(String title) {
      this.title = title;
      // The width comes from the title alone; cell values never change it.
      this.width = title.length();
    }

    public String getTitle() {
      return title;
    }

    public int getWidth() {
      return width;
    }

    public int getOrientation() {
      return orientation;
    }
  }
}
