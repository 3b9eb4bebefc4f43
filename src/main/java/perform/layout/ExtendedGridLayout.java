/*
 * Places a container's children in a grid with a fixed number of columns, filling each row left to
 * right and starting a new row after every full one, so the row count follows from the child
 * count. Each layout or size query first rebuilds the grid from the current children, padding a
 * short last row with placeholder components, then measures each column as its widest child and
 * each row as its tallest. Cells are placed column by column with the gaps and insets, and the
 * minimum, preferred and maximum sizes are the same total.
 */
package perform.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.Vector;

public class ExtendedGridLayout
  implements
    LayoutManager2 {
  /**
   * Replaced by the number of grid rows on every rebuild, so the constructor value never decides
   * the layout.
   */
  int rows = 2;
  int columns = 2;
  int xGap = 2;
  int yGap = 2;
  Insets layoutInsets = null;
  /**
   * Grid of rows, each a Vector holding exactly columns cells; emptied and refilled on every
   * layout or size query.
   */
  Vector layoutGrid = null;
  /**
   * When true each child keeps its preferred size inside its cell; when false it is stretched to
   * fill the cell.
   */
  boolean prefWidth = true;
  public ExtendedGridLayout(int columns, int rows, boolean _prefWidth) {
    this(columns, rows, new Insets(0, 0, 0, 0), _prefWidth);
  }
  public ExtendedGridLayout(int columns, int rows, Insets layoutInsets, boolean _prefWidth) {
    this.rows = rows;
    // A column count of zero or less keeps the default of 2, so there is always at least one
    // column.
    if (columns > 0) {
      this.columns = columns;
    }
    prefWidth = _prefWidth;
    this.layoutInsets = layoutInsets;
  }
  /**
   * Nothing is recorded here because the grid is rebuilt from the container's children on each
   * pass.
   */
  public void addLayoutComponent(String name, Component comp) {
  }
  public void removeLayoutComponent(Component comp) {
  }
  public void setGaps(int x, int y) {
    if (x >= 0) {
      xGap = x;
    }
    if (y >= 0) {
      yGap = y;
    }
  }
  /**
   * Writes into the Insets object given to the constructor, so that object must not be null and
   * any other holder of it sees the change.
   */
  public void setLayoutInsets(int top, int left, int bottom, int right) {
    layoutInsets.top = top;
    layoutInsets.left = left;
    layoutInsets.bottom = bottom;
    layoutInsets.right = right;
  }
  public void layoutContainer(Container parent) {
    synchronized(parent.getTreeLock()) {
      try {
        buildLayoutGrid(parent);
        int[] rowHeight = new int[rows];
        int[] colWidth = new int[columns];
        for (int row = 0; row < rows; row++) {
          rowHeight[row] = computeRowHeight(row);
        }
        for (int col = 0; col < columns; col++) {
          colWidth[col] = computeColumnWidth(col);
        }
        // Only the layout top inset is folded into this insets object; the left one is added to
        // the starting x just below.
        Insets parentInsets = parent.getInsets();
        parentInsets.top += layoutInsets.top;
        int curX = parentInsets.left + layoutInsets.left;
        Vector rowComponents = null;
        Component comp = null;
        // Walks column by column; each cell starts at the running x and y, which advance by the
        // full column width or row height plus the gap even when a child is drawn smaller.
        // Example: columns 80 and 50 wide with xGap 2 put the second column at the left insets
        // plus 82.
        for (int col = 0; col < columns; col++) {
          int curY = parentInsets.top;
          for (int row = 0; row < rows; row++) {
            rowComponents = (Vector)layoutGrid.get(row);
            comp = (Component)rowComponents.get(col);
            if (!(comp instanceof Dummy)) {
              boolean lastComp = isLastComponent(rowComponents, col);
              if (prefWidth) {
                comp.setBounds(curX, curY, getPreferredWidth(comp), comp.getPreferredSize().height);
              }
              else {
                comp.setBounds(curX, curY, colWidth[col], rowHeight[row]);
              }
            }
            curY += (rowHeight[row] + yGap);
          }
          curX += (colWidth[col] + xGap);
        }
      }
      catch (Exception e) {
      }
    }
  }
  public Dimension minimumLayoutSize(Container parent) {
    synchronized(parent.getTreeLock()) {
      try {
        buildLayoutGrid(parent);
        Insets parentInsets = parent.getInsets();
        int maxHeight = 0;
        int maxWidth = 0;
        for (int row = 0; row < rows; row++) {
          maxHeight += computeRowHeight(row);
        }
        for (int col = 0; col < columns; col++) {
          maxWidth += computeColumnWidth(col);
        }
        // Gaps only go between cells: 3 rows with yGap 2 add 4, not 6, and no rows add none.
        maxHeight += yGap * Math.max(rows -1, 0) + parentInsets.top + parentInsets.bottom + layoutInsets.top + layoutInsets.bottom;
        // Example: three columns 40, 30 and 1 wide with xGap 2 give 71 plus 4 for gaps, plus both
        // sets of left and right insets.
        maxWidth += xGap * (columns -1) + parentInsets.right + parentInsets.left + layoutInsets.left + layoutInsets.right;
        return new Dimension(maxWidth, maxHeight);
      }
      catch (Exception e) {
        // If measuring fails, the container's own preferred size is used, and 100 by 20 if that
        // also fails.
        try {
          return parent.getPreferredSize();
        }
        catch (Throwable t) {
        }
        return new Dimension(100, 20);
      }
    }
  }
  public Dimension preferredLayoutSize(Container parent) {
    return minimumLayoutSize(parent);
  }
  public void addLayoutComponent(Component comp, Object constraints) {
  }
  public void invalidateLayout(Container target) {
  }
  public float getLayoutAlignmentX(Container target) {
    return 0.5f;
  }
  public float getLayoutAlignmentY(Container target) {
    return 0.5f;
  }
  public Dimension maximumLayoutSize(Container target) {
    return minimumLayoutSize(target);
  }
  private void buildLayoutGrid(Container parent) throws Exception {
    Component components[] = parent.getComponents();
    if (layoutGrid == null) {
      layoutGrid = new Vector();
    }
    else {
      layoutGrid.clear();
    }
    Vector row = null;
    for (int component = 0, len = components.length; component < len; ) {
      row = new Vector();
      int col = 0;
      for (; col < columns && component < len ; component++, col++) {
        row.addElement(components[component]);
      }
      if (row.size() < columns) {
        // make sure less-than-full rows are still 'columns' components in length
        for (int dummy = (row.size() + 1); dummy <= columns; dummy++) {
          row.addElement(new Dummy());
        }
      }
      layoutGrid.addElement(row);
    }
    rows = layoutGrid.size();
  }
  private int computeColumnWidth(int column) throws Exception {
    // Starts at 1, so a column holding only placeholders still gets one pixel of width.
    int maxWidth = 1;
    for (int row = 0; row < rows; row++) {
      Component comp = (Component)((Vector)layoutGrid.get(row)).get(column);
      if (!(comp instanceof Dummy)) {
        int width = getPreferredWidth(comp);
        if (maxWidth < width) {
          maxWidth = width;
        }
      }
    }
    return maxWidth;
  }
  /**
   * True when every cell after column in the row is a placeholder, or when column is the last
   * index.
   */
  private boolean isLastComponent(Vector rowComponents, int column) throws Exception {
    boolean lastComp = true;
    int rowComps = rowComponents.size();
    for (int i = column + 1; i < rowComps; i++) {
      if (!(rowComponents.get(i) instanceof Dummy)) {
        lastComp = false;
        break;
      }
    }
    return lastComp;
  }
  private int getPreferredWidth(Component comp) {
    return comp.getPreferredSize().width;
  }
  private int computeRowHeight(int row) throws Exception {
    // As with column widths, a row is never measured below one pixel.
    int maxHeightInRow = 1;
    Component comp = null;
    Vector rowComponents = (Vector)layoutGrid.get(row);
    for (int col = 0; col < columns; col++) {
      comp = (Component)rowComponents.get(col);
      if (comp instanceof Dummy) {
        continue;
      }
      int heightInRow = comp.getPreferredSize().height;
      if (heightInRow > maxHeightInRow) {
        maxHeightInRow = heightInRow;
      }
    }
    return maxHeightInRow;
  }
  protected void finalize() throws Throwable {
    if (layoutGrid != null) {
      layoutGrid.clear();
      layoutGrid = null;
    }
    layoutInsets = null;
  }
  private class Dummy extends Component {
    Dummy() {
    }
  }
}
