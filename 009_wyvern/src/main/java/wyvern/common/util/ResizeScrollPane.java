/*
 * Wraps a component in a scroll pane that reports the component's own preferred and minimum sizes,
 * so layouts size the pane to its content. The single-argument form shows only a vertical
 * scrollbar.
 */
package wyvern.common.util;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

public class ResizeScrollPane extends JScrollPane {

  public Dimension getPreferredSize() {
    Dimension d = target_.getPreferredSize();
    // The preferred height gets 3 extra pixels on top of the target's own height.
    d.height += 3;

    return d;
  }


  public Dimension getMinimumSize() {
    return target_.getMinimumSize();
  }


  public ResizeScrollPane(JComponent target) {
    this(target, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
	 JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

    getHorizontalScrollBar().setPreferredSize(new Dimension(0, 0));
    setOpaque(false);
  }

  public ResizeScrollPane(JComponent target, int vertSBP, int horzSBP) {
    super(target, vertSBP, horzSBP);

    target_ = target;
    setOpaque(false);
  }

  JComponent target_;
}
