/*
 * Lays out a container's children in one horizontal row, giving each child a share of the inner
 * width in proportion to an integer weight and the full inner height. Weights live in a map keyed
 * by component, filled by addLayoutComponent with a constraint and emptied by
 * removeLayoutComponent; layoutContainer reads them on each pass. The size queries ignore weights
 * and instead assume every child is as wide as the widest one and as tall as the tallest text line
 * or size.
 */
package perform.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.HashMap;

import javax.swing.JComponent;

public class RelativeLayout
  implements
    LayoutManager2 {
  private Container parentPeer = null;
  private HashMap componentWeights = null;
  public RelativeLayout(Container peer) {
    parentPeer = peer;
    componentWeights = new HashMap();
  }
  /**
   * The constraint must be an Integer weight: layoutContainer casts each child's entry to Integer,
   * so every child needs one.
   */
  public void addLayoutComponent(Component component, Object weight) {
    componentWeights.put(component, weight);
  }
  public void removeLayoutComponent(Component component) {
    componentWeights.remove(component);
  }
  /**
   * A child added by name only gets no weight entry.
   */
  public void addLayoutComponent(String str, Component component) {
  }
  public void invalidateLayout(Container container) {
  }
  public float getLayoutAlignmentX(Container container) {
    return 0.0f;
  }
  public float getLayoutAlignmentY(Container container) {
    return 0.0f;
  }
  protected void finalize() throws Throwable {
    if (parentPeer != null) {
      parentPeer = null;
    }
    if (componentWeights != null) {
      componentWeights.clear();
      componentWeights = null;
    }
  }
  public Dimension maximumLayoutSize(Container target) {
    return preferredLayoutSize(target);
  }
  /**
   * Height per child is the larger of its preferred height and its font's line height plus its own
   * top and bottom insets; each child must be a JComponent for the insets cast.
   */
  public Dimension preferredLayoutSize(Container target) {
    synchronized (target.getTreeLock()) {
      Insets insets = target.getInsets();
      int target_components = target.getComponentCount();
      Component targetComp = null;
      int peerHeight = 0;
      Insets peerInsets = null;
      Dimension peerDimension = null;
      FontMetrics peerMetrics = null;
      int maxheight = 0;
      int maxwidth = 0;
      for (int i = 0; i < target_components; i++) {
        targetComp = target.getComponent(i);
        peerDimension = targetComp.getPreferredSize();
        peerMetrics = targetComp.getFontMetrics(targetComp.getFont());
        peerHeight = peerMetrics.getHeight();
        peerInsets = ((JComponent)targetComp).getInsets();
        peerHeight += (peerInsets.top + peerInsets.bottom);
        peerHeight = Math.max(peerHeight, peerDimension.height);
        if (maxwidth < peerDimension.width) {
          maxwidth = peerDimension.width;
        }
        if (maxheight < peerHeight) {
          maxheight = peerHeight;
        }
      }
      // Width assumes every child is as wide as the widest one: preferred widths 40, 60 and 50
      // give 3 times 60, or 180, plus the container's side insets.
      return (new Dimension(insets.left + insets.right + (maxwidth * target_components),
                            insets.top + insets.bottom + maxheight));
    }
  }
  /**
   * Same measure as preferredLayoutSize but built from each child's minimum size.
   */
  public Dimension minimumLayoutSize(Container target) {
    synchronized (target.getTreeLock()) {
      Insets insets = target.getInsets();
      int target_components = target.getComponentCount();
      Component targetComp = null;
      int peerHeight = 0;
      Insets peerInsets = null;
      Dimension peerDimension = null;
      FontMetrics peerMetrics = null;
      int maxheight = 0;
      int maxwidth = 0;
      for (int i = 0; i < target_components; i++) {
        targetComp = target.getComponent(i);
        peerDimension = targetComp.getMinimumSize();
        peerMetrics = targetComp.getFontMetrics(targetComp.getFont());
        peerHeight = peerMetrics.getHeight();
        peerInsets = ((JComponent)targetComp).getInsets();
        peerHeight += (peerInsets.top + peerInsets.bottom);
        peerHeight = Math.max(peerHeight, peerDimension.height);
        if (maxwidth < peerDimension.width) {
          maxwidth = peerDimension.width;
        }
        if (maxheight < peerHeight) {
          maxheight = peerHeight;
        }
      }
      return (new Dimension(insets.left + insets.right + (maxwidth * target_components),
                            insets.top + insets.bottom + maxheight));
    }
  }
  public void layoutContainer(Container target) {
    synchronized (target.getTreeLock()) {
      Insets insets = target.getInsets();
      int nmembers = target.getComponentCount();
      if (nmembers == 0) {
        return;
      }
      int width = target.getWidth() - (insets.left + insets.right);
      int height = target.getHeight() - (insets.top + insets.bottom);
      Component comp = null;
      int totalWeight = 0;
      for (int i = 0; i < nmembers; i++) {
        totalWeight += ((Integer)componentWeights.get(target.getComponent(i))).intValue();
      }
      // A total of zero is replaced by 1 so the division below is defined; with all weights zero,
      // every child then gets zero width.
      totalWeight = (totalWeight > 0) ? totalWeight : 1;
      int widthOfComp = 0;
      int curX = insets.left;
      int curY = insets.top;
      int heightOfComp = height;
      for (int i = 0; i < nmembers; i++, curX += widthOfComp) {
        // Each width is floored, so leftover pixels stay empty at the right: weights 1, 2 and 1
        // over 400 pixels give 100, 200 and 100, but weights 1, 1 and 1 over 100 give 33 each,
        // leaving 1 pixel.
        widthOfComp = (int)Math.floor(width * (((Integer)componentWeights.get(target.getComponent(i))).intValue() / (double)totalWeight));
        comp = target.getComponent(i);
        // Every child gets the full inner height and the top inset as its y.
        comp.setBounds(curX, curY, widthOfComp, heightOfComp);
      }
    }
  }
  public String toString() {
    return getClass().getName();
  }
}
