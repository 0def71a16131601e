/*
 * Lists the window's sessions as radio items each time the Sessions menu opens and makes the
 * chosen one current. The menu is emptied and rebuilt on every opening, so it always reflects the
 * sessions that exist at that moment. Each item carries its DSession as a client property, which
 * actionPerformed reads back.
 */
package edb;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Menu component for querying sessions and setting the
 * active session.
 */
public class SessionMenu extends JMenu implements ActionListener,
                                                  MenuListener {

  /**
   * Owning window; it supplies the session list and the current session, and it receives the
   * selection.
   */
  private DWindow main;

  /**
   * Construct a menu that allows selection of sessions.
   */
  public SessionMenu(DWindow main) {
    super("Sessions");
    this.main = main;

    // Registering itself makes menuSelected rebuild the items on every opening.
    addMenuListener(this);
  }

  /**
   * Called when this menu component is selected.
   *
   * @param e MenuEvent
   */
  public void menuSelected(MenuEvent e) {
    // Fetched before removeAll; it is consumed once while the items are rebuilt.
    Iterator sessions = main.listSessions();

    // Remove current contents and update
    removeAll();

    // Compared by reference, so an item is checked only when its session is the same object as the
    // current one.
    DSession cur_session = main.getCurrentSession();

    // Add each session
    while (sessions.hasNext()) {
      DSession sess = (DSession) sessions.next();

      JRadioButtonMenuItem menu_item = new JRadioButtonMenuItem(sess.getName(),
                                                                (sess == cur_session));
      menu_item.addActionListener(this);
      menu_item.setActionCommand("session");
      // Lets the handler recover the session from the clicked item without a separate lookup
      // table.
      menu_item.putClientProperty("session", sess);
      add(menu_item);
    }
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
   * Execute a command.
   *
   * @param e action event
   */
  public void actionPerformed(ActionEvent e) {
    String command = e.getActionCommand();

    if (command.equals("session")) {
      // The event source is the item that was clicked, which was built in menuSelected with its
      // session attached.
      JMenuItem item = (JMenuItem) e.getSource();
      DSession sess = (DSession) item.getClientProperty("session");

      // Passes the session object exactly as stored when the menu was opened.
      main.setCurrentSession(sess);
    }
  }
}
