/*
 * Checks that a two-column ExtendedGridLayout pads a short last row: the lone third label stays in
 * the first column and widens it, with 5-pixel insets and 2-pixel gaps.
 */
package perform.layout;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.Test;

public class ExtendedGridLayoutTest
{
  @Test
  public void shortLastRowIsPaddedSoColumnsStayAligned()
  {
    JPanel panel = new JPanel(new ExtendedGridLayout(2, -1, new Insets(5, 5, 5, 5), false));
    JLabel a = new JLabel("a");
    JLabel b = new JLabel("second column");
    JLabel c = new JLabel("wider than a");
    panel.add(a);
    panel.add(b);
    panel.add(c);
    Dimension size = panel.getPreferredSize();
    panel.setSize(size);
    panel.doLayout();

    // c is wider than a, so its width sets the first column's width.
    int column = c.getPreferredSize().width;
    assertEquals(5, c.getX());
    assertEquals(column, a.getWidth());
    assertEquals(column, c.getWidth());
    // The second column starts after the left inset, the first column and a 2-pixel gap.
    assertEquals(5 + column + 2, b.getX());
    assertEquals(a.getY() + a.getHeight() + 2, c.getY());
    assertEquals(new Dimension(5 + column + 2 + b.getPreferredSize().width + 5,
                               5 + a.getHeight() + 2 + c.getHeight() + 5), size);
  }
}
