/*
 * Creates a one-row panel with a message label on the left and a location label on the right.
 * Callers set the message text and a zero-based line number, which is shown one-based, or they
 * pass -1 to clear the location.
 */
package edb;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class StatusLine extends JPanel {

  private JLabel message_lbl;
  private JLabel location_lbl;

  /**
   * Create status line.
   */
  public StatusLine() {
    // GridBagLayout places the two labels side by side in row 0.
    super(new GridBagLayout());
    message_lbl = new JLabel();
    // Weights of 0.75 and 0.25 split extra width, but only the message label stretches, since the
    // location label uses fill NONE.
    add(message_lbl, makeConstraints(1, 1, 0, 0, 0.75, 0.0,
                                     GridBagConstraints.HORIZONTAL));
    location_lbl = new JLabel();
    add(location_lbl, makeConstraints(1, 1, 1, 0, 0.25, 0.0,
                                      GridBagConstraints.NONE));
  }

  private GridBagConstraints makeConstraints(int width, int height,
                                             int x, int y,
                                             double xwgt, double ywgt,
                                             int fill) {
    // Layout everything
    GridBagConstraints grid_cons = new GridBagConstraints();
    // Every constraint gets 4-pixel insets and west anchoring, so text stays left-aligned in its
    // cell.
    grid_cons.insets = new Insets(4, 4, 4, 4);
    grid_cons.anchor = GridBagConstraints.WEST;
    grid_cons.gridwidth  = width;
    grid_cons.gridheight = height;
    grid_cons.gridx = x;
    grid_cons.gridy = y;
    grid_cons.weightx = xwgt;
    grid_cons.weighty = ywgt;
    grid_cons.fill = fill;
    return grid_cons;
  }

  /**
   * Update message text.
   */
  public void updateMessage(String new_text) {
    // Replaces the whole message; an empty string leaves the label blank.
    message_lbl.setText(new_text);
  }

  /**
   * Update line number text.
   *
   * @param line line number (zero indexed) or -1 to clear the text
   */
  public void updateLocation(int line) {
    location_lbl.setText((line == -1) ? "" : String.valueOf(line + 1));
  }
}
