/*
 * Builds the File menu for a DWindow and turns each item's action command into a call on that
 * window, on its current DSession, or on the options dialog. Each time the menu opens,
 * updateStatus enables or disables the session and context items to match the current session. The
 * open and close context actions assume that state still holds when an item is clicked, because
 * they call the current session without checking it for null.
 */
package edb;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Menu component for file related functions.
 */
public class FileMenu extends JMenu implements ActionListener,
                                               MenuListener {

  /**
   * Owning window; it supplies the current session and the parent frame for the dialogs, and it
   * carries out the quit and session commands.
   */
  private DWindow main;

  /**
   * Kept as fields so updateStatus can change their enabled state; the Options and Quit items are
   * always enabled and stay local.
   */
  private JMenuItem new_sess, close_sess, open_context,
                    close_context;

  /**
   * Built once and reused, so the dialog keeps its position after the first time it is shown.
   */
  private OptionsDlg options;

  /**
   * Construct a menu that allows selection of files and quitting.
   */
  public FileMenu(DWindow main) {
    super("File");
    this.main = main;

    // New session
    new_sess = new JMenuItem("New Session");
    new_sess.addActionListener(this);
    // The action command strings set here must match the literals compared in actionPerformed; a
    // mismatch makes the item do nothing.
    new_sess.setActionCommand("new_session");
    add(new_sess);

    // Close session
    close_sess = new JMenuItem("Close Session");
    close_sess.addActionListener(this);
    close_sess.setActionCommand("close_session");
    add(close_sess);

    // Open context
    open_context = new JMenuItem("Open Context");
    open_context.addActionListener(this);
    open_context.setActionCommand("open_context");
    add(open_context);

    // Close context
    close_context = new JMenuItem("Close Context");
    close_context.addActionListener(this);
    close_context.setActionCommand("close_context");
    add(close_context);

    addSeparator();

    // Options
    JMenuItem options_item = new JMenuItem("Options");
    options_item.addActionListener(this);
    options_item.setActionCommand("options");
    add(options_item);

    addSeparator();

    // Quit
    JMenuItem menu_item = new JMenuItem("Quit");
    menu_item.addActionListener(this);
    menu_item.setActionCommand("quit");
    add(menu_item);

    // Needs main.getView() to already return the frame, so the window must be able to supply its
    // view while this menu is being built.
    options = new OptionsDlg(this.main.getView());

    // Registering itself means menuSelected runs on every opening, so item states are refreshed
    // before the user can click.
    addMenuListener(this);
  }

  /**
   * Called when this menu component is selected.
   *
   * @param e MenuEvent
   */
  public void menuSelected(MenuEvent e) {
    // Update status of menu items
    updateStatus();
  }

  /**
   * Called when this menu component is deselected.
   *
   * @param e MenuEvent
   */
  public void menuDeselected(MenuEvent e) {
  }

  /**
   * Called when this menu component is cancelled.
   *
   * @param e MenuEvent
   */
  public void menuCanceled(MenuEvent e) {
  }

  /**
   * Refresh the states of menu components.
   */
  public void updateStatus() {
    // A null session disables every item that needs one; a session without a current context also
    // disables Close Context.
    DSession session = main.getCurrentSession();
    boolean has_context = session != null &&
                          session.getCurrentContext() != null;
    close_sess.setEnabled(session != null);
    open_context.setEnabled(session != null);
    close_context.setEnabled(has_context);
  }

  /**
   * Execute a command.
   *
   * @param e action event
   */
  public void actionPerformed(ActionEvent e) {
    // Commands are dispatched by string; an unknown command falls through every branch and does
    // nothing.
    String command = e.getActionCommand();

    if (command.equals("quit")) {
      main.quit();
    }
    else if (command.equals("new_session")) {
      main.newSession();
    }
    else if (command.equals("close_session")) {
      main.closeSession();
    }
    else if (command.equals("open_context")) {
      // Create a file chooser
      JFileChooser file_chooser = new JFileChooser();
      // Matches names ending in a dot followed by ELF in any letter case, e.g. run.elf or RUN.Elf,
      // but not a bare name like elf.
      Pattern pattern = Pattern.compile(".*\\.[eE][lL][fF]$");
      FCFilter fc_filter = new FCFilter(pattern, "ELF Scripts");

      // Relies on this item being enabled only while a session exists; a null session here would
      // throw on the next line.
      DSession session = main.getCurrentSession();

      // Set from current path
      if (session.getCurrentPath() != null) {
        // Opens the chooser in the session's last path when there is one; otherwise JFileChooser
        // starts in its default directory.
        file_chooser.setCurrentDirectory(session.getCurrentPath());
      }

      // Set the filter
      file_chooser.setFileFilter(fc_filter);

      // Show the file chooser
      if (file_chooser.showOpenDialog(main.getView()) ==
          JFileChooser.APPROVE_OPTION) {
        // Only an approved dialog opens a file; cancelling or closing the chooser leaves the
        // session unchanged.
        File cur_file = file_chooser.getSelectedFile();
        session.openContext(cur_file);
      }
    }
    else if (command.equals("close_context")) {
      // As with opening, this relies on updateStatus having disabled the item when there is no
      // session or context.
      DSession session = main.getCurrentSession();
      session.closeContext();
    }
    else if (command.equals("options")) {
      options.showDialog();
    }
  }
}
