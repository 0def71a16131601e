package edb;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

/**
 * Test harness: the one edb of the test JVM (it owns port 2400), started on stubs/demo.elf the
 * way Edb.main starts it, and helpers that drive its Swing views as a user would.
 */
class Gui {
   static final DWindow window = start();

   private static DWindow start() {
      try {
         Field f = Edb.class.getDeclaredField("window");
         f.setAccessible(true);
         DWindow w = (DWindow) f.get(new Edb(new AppHandler(), new File("stubs/demo.elf")));
         // Polled here, as this class is not usable on the event thread until it is initialized.
         for (int i = 0; !w.listSessions().hasNext(); i++) {
            if (i == 800) {
               fail("no session for the start script");
            }
            Thread.sleep(50);
         }
         return w;
      } catch (ReflectiveOperationException | InterruptedException e) {
         throw new AssertionError(e);
      }
   }

   /** Runs the call on the event dispatch thread and returns its result. */
   static <T> T edt(Callable<T> call) {
      FutureTask<T> task = new FutureTask<>(call);
      try {
         if (SwingUtilities.isEventDispatchThread()) {
            return call.call();
         }
         SwingUtilities.invokeLater(task);
         return task.get();
      } catch (Exception e) {
         throw new AssertionError(e);
      }
   }

   static void waitFor(String what, BooleanSupplier cond) {
      long end = System.currentTimeMillis() + 40000;
      while (!edt(cond::getAsBoolean)) {
         if (System.currentTimeMillis() > end) {
            fail("timed out waiting for " + what);
         }
         try {
            Thread.sleep(50);
         } catch (InterruptedException e) {
            throw new AssertionError(e);
         }
      }
   }

   static List<DSession> sessions() {
      return edt(() -> {
         List<DSession> list = new ArrayList<>();
         window.listSessions().forEachRemaining(x -> list.add((DSession) x));
         return list;
      });
   }

   /** Connects a target and waits for the new session edb shows for it. */
   static Target attach(ByteOrder order) throws Exception {
      List<DSession> before = sessions();
      Target t = new Target(order, 0);
      waitFor("a new session", () -> window.getCurrentSession() != null
         && !before.contains(window.getCurrentSession()));
      return t;
   }

   static DSession current() {
      return edt(window::getCurrentSession);
   }

   /** Clicks a menu item after the refresh that opening its menu runs, as a user does. */
   static void menu(String menu, String item) {
      JMenuItem found = edt(() -> {
         JMenuBar bar = window.getView().getJMenuBar();
         for (int i = 0; i < bar.getMenuCount(); i++) {
            JMenu m = bar.getMenu(i);
            if (m.getText().equals(menu)) {
               m.setSelected(true);
               m.setSelected(false);
               for (Component c : m.getMenuComponents()) {
                  if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(item)) {
                     return (JMenuItem) c;
                  }
               }
            }
         }
         return null;
      });
      if (found == null) {
         fail("no menu item " + menu + " > " + item);
      }
      SwingUtilities.invokeLater(() -> found.doClick(0));
   }

   /** Clicks the toolbar button with the text. */
   static void button(String text) {
      AbstractButton b = edt(() -> find(window.getView(), AbstractButton.class,
         x -> text.equals(x.getText())));
      SwingUtilities.invokeLater(() -> b.doClick(0));
   }

   static <T> T find(Component c, Class<T> type, Predicate<T> p) {
      if (type.isInstance(c) && p.test(type.cast(c))) {
         return type.cast(c);
      }
      if (c instanceof Container) {
         for (Component k : ((Container) c).getComponents()) {
            T found = find(k, type, p);
            if (found != null) {
               return found;
            }
         }
      }
      return null;
   }

   /** The shown dialog with the title, or null. */
   static JDialog dialog(String title) {
      for (Window w : Window.getWindows()) {
         if (w.isShowing() && w instanceof JDialog && title.equals(((JDialog) w).getTitle())) {
            return (JDialog) w;
         }
      }
      return null;
   }

   /** Waits for the option pane dialog with the title, answers it and returns its message. */
   static String answer(String title, Object input, Object value) {
      waitFor("dialog " + title, () -> dialog(title) != null);
      return edt(() -> {
         JOptionPane pane = find(dialog(title), JOptionPane.class, x -> true);
         String message = String.valueOf(pane.getMessage());
         if (input != null) {
            pane.setInputValue(input);
         }
         pane.setValue(value);
         return message;
      });
   }

   static String status(DSession s) {
      return edt(() -> find(find(s.getView(), StatusLine.class, x -> true), JLabel.class,
         x -> true).getText());
   }

   /** The source list of the session's shown context. */
   static JList source(DSession s) {
      return (JList) ((JScrollPane) s.getCurrentContext().getView()).getViewport().getView();
   }

   /** The lines of a list as its renderer shows them. */
   static List<String> rows(JList l) {
      List<String> rows = new ArrayList<>();
      for (int i = 0; i < l.getModel().getSize(); i++) {
         rows.add(cell(l, i).getText());
      }
      return rows;
   }

   /** Row i of a list as its renderer draws it. */
   static JLabel cell(JList l, int i) {
      return (JLabel) l.getCellRenderer().getListCellRendererComponent(l,
         l.getModel().getElementAt(i), i, false, false);
   }

   /** Every node text of the session's variable tree. */
   static List<String> variables(DSession s) {
      List<String> texts = new ArrayList<>();
      collect((TreeNode) find(s.getView(), VarTree.class, x -> true).getModel().getRoot(), texts);
      return texts;
   }

   private static void collect(TreeNode n, List<String> texts) {
      texts.add(n.toString());
      for (int i = 0; i < n.getChildCount(); i++) {
         collect(n.getChildAt(i), texts);
      }
   }

   /** The text of the session's window with the title, e.g. Console Output or Log Output. */
   static String output(String title) {
      return edt(() -> {
         StringBuilder all = new StringBuilder();
         for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && title.equals(((JDialog) w).getTitle())) {
               all.append(find(w, javax.swing.JTextArea.class, x -> true).getText());
            }
         }
         return all.toString();
      });
   }
}
