/*
 * Keeps a list of registered windows and lets a thread block until every one of them has closed.
 */
package edb;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

public class AppHandler extends WindowAdapter {
   private Vector windows = new Vector();

   public synchronized void registerWindow(Window win) {
      windows.addElement(win);
      win.addWindowListener(this);
   }

   public synchronized void windowClosed(WindowEvent event) {
      windows.removeElement(event.getWindow());
      // Wakes waiters only when the last registered window closes.
      if( windows.isEmpty() )
         notifyAll();
   }

   public synchronized void waitForAllComplete() {
      while( !windows.isEmpty() ) {
         try {
            // Interrupts are swallowed and the list is checked again, so waiting ends only once it
            // is empty.
            wait();
         }
         catch( InterruptedException ex ) {
         }
      }
   }
}
