/*
 * Creates a dialog that shows an HTML page in a scrollable text pane. The dialog hides rather than
 * being disposed on close, so it can be shown again. It is centered over its parent frame only the
 * first time it is shown.
 */
package edb;

import java.awt.Dimension;
import java.awt.Frame;
import java.io.IOException;
import java.net.URL;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

class HelpWindow extends JDialog {

  private Frame parent;
  /**
   * Set by showDialog after the first showing, so centering happens once and later showings keep
   * wherever the user moved the dialog.
   */
  private boolean been_shown;

  /**
   * Construct help dialog.
   */
  public HelpWindow(Frame parent, String title, URL url) {
    super(parent, title);
    this.parent = parent;

    // Hasn't been shown yet
    been_shown = false;

    // Set the close operation
    setDefaultCloseOperation(HIDE_ON_CLOSE);

    // Create a text area to hold help text
    JTextPane pane = new JTextPane();

    // If the page cannot be read, a plain message replaces it, so the dialog is still built.
    try {
      pane.setPage(url);
    } catch (IOException e) {
      pane.setText("Page not found.");
    }

    JScrollPane scroll_pane = new JScrollPane(pane);

    // Set the preferred size of the pane
    scroll_pane.setPreferredSize(new Dimension(640, 480));

    getContentPane().add(scroll_pane);
    pack();
  }

  /**
   * Center the dialog over the frame.
   */
  public void centerDialog() {
    // E.g. a 1000x800 parent and a 640x480 dialog give x 180 and y 160; a dialog larger than its
    // parent clamps to 0 so its corner stays on the parent.
    Dimension dim = getSize();         // Size of this window
    Dimension parent_dim = parent.getSize(); // Size of parent frame

    // Calculate x-coordinate
    int x = (parent_dim.width - dim.width) / 2;
    if (x < 0) {
      x = 0;
    }

    // Calculate y-coordinate
    int y = (parent_dim.height - dim.height) / 2;
    if (y < 0) {
      y = 0;
    }

    // We must take into account where the parent is located
    setBounds(parent.getX() + x, parent.getY() + y, dim.width, dim.height);
  }

  /**
   * Show the dialog.
   */
  public void showDialog() {
    // Do we need to position the dialog?
    if (!been_shown) {
      // Relies on pack having set the size in the constructor, since the centering math uses
      // getSize.
      centerDialog();
    }

    been_shown = true;

    // Show the dialog
    setVisible(true);
  }
}
