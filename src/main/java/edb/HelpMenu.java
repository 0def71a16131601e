/*
 * Adds a Help menu with one item that shows a help dialog. The dialog is created once in the
 * constructor from the help.html resource stored beside this class, and every later click shows
 * that same instance.
 */
package edb;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Menu component for help related items.
 */
public class HelpMenu extends JMenu implements ActionListener {
  private DWindow main;
  private HelpWindow help;
  private JMenuItem help_item;

  /**
   * Construct a menu that opens the help window.
   */
  public HelpMenu(DWindow main) {
    super("Help");
    this.main = main;

    help_item = new JMenuItem("Help");
    help_item.addActionListener(this);
    help_item.setActionCommand("help");
    add(help_item);

    // Built eagerly, so the page is loaded before the first click and main.getView() must already
    // return the frame.
    help = new HelpWindow(this.main.getView(), "Help",
                          HelpMenu.class.getResource("help.html"));
  }

  public void actionPerformed(ActionEvent evt) {
    // The only command this menu sets; any other command is ignored.
    if (evt.getActionCommand().equals("help")) {
      help.showDialog();
    }
  }
}
