/*
 * Builds a modal-less dialog that edits the script tool command stored under Options.EXEC_TOOL.
 * showDialog reloads the text field from Options every time it runs, and OK writes the field back
 * with Options.set. Cancel only hides the dialog, so edits that were not saved are replaced on the
 * next showing. Layout uses GridBagLayout throughout, with one shared helper that creates the
 * constraints for each component.
 */
package edb;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;

/**
 * Dialog that lets the user set options.
 */
class OptionsDlg extends JDialog implements ActionListener {

  /**
   * Frame used for centering; the dialog is positioned relative to its size and location.
   */
  private Frame parent;
  /**
   * Guards the one-time centering in showDialog.
   */
  private boolean been_shown;

  /**
   * Single editable field; its text is the value saved on OK.
   */
  private JTextField exectool;

  /**
   * Returns fresh constraints with 2-pixel insets; center_contents picks CENTER anchoring,
   * otherwise WEST.
   */
  public GridBagConstraints makeConstraints(int width, int height,
                                            int x, int y,
                                            double xwgt, double ywgt,
                                            int fill,
                                            boolean center_contents) {
    // Layout everything
    GridBagConstraints grid_cons = new GridBagConstraints();
    grid_cons.insets = new Insets(2, 2, 2, 2);
    grid_cons.anchor = center_contents ? GridBagConstraints.CENTER
                                       : GridBagConstraints.WEST;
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
   * Construct options dialog.
   */
  public OptionsDlg(Frame parent) {
    // Non-modal, because the JDialog constructor taking a frame and a title creates a non-modal
    // dialog.
    super(parent, "Options");
    this.parent = parent;

    // Hasn't been shown yet
    been_shown = false;

    // Set the close operation
    setDefaultCloseOperation(HIDE_ON_CLOSE);

    // Create top level panel
    JPanel main_panel = new JPanel();
    main_panel.setLayout(new GridBagLayout());
    main_panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    // The content pane uses BorderLayout, and the "Center" string places the panel in its center
    // region.
    getContentPane().add("Center", main_panel);

    // Empty border adding space to the right of labels
    Border pane_border = BorderFactory.createEmptyBorder(0, 0, 0, 8);

    // Panel for the tool settings
    JPanel prefix_panel = new JPanel();
    prefix_panel.setLayout(new GridBagLayout());

    // Execute tool string
    JLabel etlabel = new JLabel("Script tool");
    etlabel.setBorder(pane_border);
    // Label sits in column 0 and keeps its natural size.
    prefix_panel.add(etlabel,
                     makeConstraints(1, 1, 0, 0, 0.0, 0.0,
                                     GridBagConstraints.NONE, true));

    // Starts empty with a width of 32 columns; showDialog fills it from Options before the first
    // display.
    exectool = new JTextField(null, 32);
    exectool.setToolTipText("Enter the command line tool for executing ELF scripts.");
    etlabel.setLabelFor(exectool);
    // Spans two columns from column 1 and takes all extra width, so it stretches when the panel
    // widens.
    prefix_panel.add(exectool,
                     makeConstraints(2, 1, 1, 0, 1.0, 0.0,
                                     GridBagConstraints.HORIZONTAL, true));
    // Tool settings go in row 1 and the buttons in row 2, so the settings stay above the buttons.
    main_panel.add(prefix_panel,
                   makeConstraints(1, 1, 0, 1, 1.0, 0.0,
                                   GridBagConstraints.HORIZONTAL, true));

    // Pane for holding dialog buttons
    JPanel ok_cancel_pane = new JPanel();
    ok_cancel_pane.setLayout(new GridBagLayout());

    // ok button
    JButton button = new JButton("OK");
    button.addActionListener(this);
    button.setActionCommand("ok");
    ok_cancel_pane.add(button,
                       makeConstraints(1, 1, 0, 0, 0.0, 0.0,
                                       GridBagConstraints.NONE, true));
    // Makes Enter trigger OK, which saves the field.
    getRootPane().setDefaultButton(button);

    // cancel button
    button = new JButton("Cancel");
    button.addActionListener(this);
    button.setActionCommand("cancel");
    ok_cancel_pane.add(button,
                       makeConstraints(1, 1, 1, 0, 0.0, 0.0,
                                       GridBagConstraints.NONE, true));

    // With fill NONE and the default anchor CENTER, the button pair stays centered under the
    // settings.
    main_panel.add(ok_cancel_pane,
                   makeConstraints(1, 1, 0, 2, 1.0, 0.0,
                                   GridBagConstraints.NONE, true));

    // Do not allow resizing
    setResizable(false);

    // Sizes the dialog to its contents; centerDialog depends on this size.
    pack();
  }

  /**
   * Center the dialog over the frame.
   */
  public void centerDialog() {
    // Same centering as the help dialog: offsets are half the size difference, clamped at 0, then
    // added to the parent's position.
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
   * Handle dialog button events.
   */
  public void actionPerformed(ActionEvent e) {
    String command = e.getActionCommand();

    // OK stores the field text, which may be empty, and hides the dialog.
    if (command.equals("ok")) {
      // Save the exec tool
      Options.set(Options.EXEC_TOOL, exectool.getText());

      // Close dialog
      setVisible(false);
    }
    else if (command.equals("cancel")) {
      // Close dialog without saving the new data
      setVisible(false);
    }
  }

  /**
   * Show the dialog.
   */
  public void showDialog() {
    // Do we need to position the dialog?
    if (!been_shown) {
      // Centers only on the first showing, so a moved dialog keeps its place later.
      centerDialog();
    }

    // The field is reloaded below, which discards text left from a cancelled edit.
    been_shown = true;

    // Set initial values for fields
    exectool.setText(Options.get(Options.EXEC_TOOL));

    // Show the dialog
    setVisible(true);
  }
}
