/*
 * Draws a one-pixel two-tone groove along the bottom edge of a component and reserves a one-pixel
 * bottom inset for it. A single shared instance is built when the class loads, taking its colors
 * from the label foreground and background of the look and feel active at that moment;
 * setBorderColors on that shared instance changes every component using it.
 */
package perform.border;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicGraphicsUtils;

public class UnderlineBorder
  extends
    AbstractBorder implements UIResource {
  protected Color shadow;
  protected Color highlight;
  protected static final Border sharedUnderlineBorder;
  protected static Border getUnderlineBorder() {
    Color colorShadow = UIManager.getColor("Label.foreground");
    Color colorHighlight = UIManager.getColor("Label.background");
    return new UnderlineBorder(colorShadow, colorHighlight);
  }
  static {
    sharedUnderlineBorder = getUnderlineBorder();
  }
  public static Border createUnderlineBorder() {
    return sharedUnderlineBorder;
  }
  public UnderlineBorder(Color shadow, Color highlight) {
    this.shadow = shadow;
    this.highlight = highlight;
  }
  public void setBorderColors(Color _shadow, Color _highlight) {
    this.shadow = _shadow;
    this.highlight = _highlight;
  }
  /**
   * Uses 0 and height - 1 rather than the given x and y, so the groove sits on the last pixel row
   * of the component.
   */
  public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
    BasicGraphicsUtils.drawGroove(g, 0, height -1, width, height, shadow, highlight);
  }
  public Insets getBorderInsets(Component c) {
    return getBorderInsets(c, new Insets(0, 0, 1, 0));
  }
  public Insets getBorderInsets(Component c, Insets insets) {
    insets.top = 0;
    insets.left = 0;
    insets.bottom = 1;
    insets.right = 0;
    return insets;
  }
  protected void finalize() throws Throwable {
    this.shadow = null;
    this.highlight = null;
  }
}
