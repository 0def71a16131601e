/*
 * Builds the main debugger frame: a card stack with one view per debugging session, a menu bar,
 * and a toolbar whose buttons pass commands to the current session. Sessions are kept in a vector,
 * and one of them is current. setCurrentSession switches both the shown card and the title, and
 * the command paths act only on that current session. A new session comes either from a command
 * line the user types or from an incoming connection, which is matched to an existing session by
 * ID. Closing the window asks for confirmation when a session is active, then saves the frame
 * bounds for the next start.
 */
package edb;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.Iterator;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class DWindow implements ActionListener, WindowListener
{
	private JFrame              view;
	private CardPanel           stack;

	/**
	 * Holds DSession objects in creation order; closeSession uses positions in this order to
	 * choose the next session to show.
	 */
	private Vector			    sessions;
	private AppHandler          app_handler;

	/**
	 * The session that toolbar and menu commands act on; null until the first session is added.
	 */
	private DSession            current_session;
	private JMenuBar		    menubar;
	
	private Preferences         prefs;

	private int				    id;
	
	private ImageIcon next_icon    = new ImageIcon (DWindow.class.getResource("next.png"));
	private ImageIcon step_icon    = new ImageIcon (DWindow.class.getResource("step.png"));
	private ImageIcon cont_icon    = new ImageIcon (DWindow.class.getResource("cont.png"));
	private ImageIcon pause_icon   = new ImageIcon (DWindow.class.getResource("pause.png"));
	private ImageIcon breakp_icon  = new ImageIcon (DWindow.class.getResource("breakp.png"));
	private ImageIcon cursor_icon  = new ImageIcon (DWindow.class.getResource("cursor.png"));
	private ImageIcon restart_icon = new ImageIcon (DWindow.class.getResource("restart.png"));
	

	
	public DWindow (AppHandler app_handler)
	{
		sessions        = new Vector ();
		this.app_handler      = app_handler;
		current_session = null;
		prefs           = Preferences.userNodeForPackage(DWindow.class);
		id              = 1;
		
		// Frame construction has to happen on the event dispatch thread, so off that thread this
		// blocks in invokeAndWait until layout finishes, and view is set when the constructor
		// returns.
		if (SwingUtilities.isEventDispatchThread ()) {
			layout ();
		} else {
			try {
				SwingUtilities.invokeAndWait (new Dispatch () {public void run() {layout ();}});
			} catch (Exception e) {
			}
		}
	}


	public DWindow (AppHandler app_handler, File file)
	{
		sessions        = new Vector ();
		this.app_handler = app_handler;
		current_session = null;
		prefs           = Preferences.userNodeForPackage(DWindow.class);
		id              = 1;
		
		if (SwingUtilities.isEventDispatchThread ()) {
			layout ();
		} else {
			try {
				SwingUtilities.invokeAndWait (new Dispatch () {public void run() {layout ();}});
			} catch (Exception e) {
			}
		}
		SwingUtilities.invokeLater (new Dispatch (file.getPath ()) {public void run() {newSession ((String)obj);}});
	}
	

	/**
	 * Creates the frame, menus and toolbar, restores any saved bounds and registers the frame with
	 * the app handler.
	 */
	private void layout ()
	{
		view = new JFrame ("edb");

		stack = new CardPanel ();
		stack.setPreferredSize (new Dimension (640, 480));
		view.getContentPane ().add (stack);

		
		//
		//  The menu bar
		//
		
		menubar = new JMenuBar ();
		view.setJMenuBar (menubar);
		
		menubar.add (new FileMenu (this));
		menubar.add (new DebugMenu (this));
		menubar.add (new SessionMenu (this));
		menubar.add (new HelpMenu (this));

		
		//
		//  The toolbar
		//
		JToolBar    bar = new JToolBar (SwingConstants.HORIZONTAL);
		JButton     button;

		// Each button's action command is a key matched in actionPerformed, so a new button needs
		// both a command here and a branch there.
		button = new JButton ("Step Over", next_icon);
		button.addActionListener (this);
		button.setActionCommand ("next");
		bar.add (button);
		
		button = new JButton ("Step Into", step_icon);
		button.addActionListener (this);
		button.setActionCommand ("step");
		bar.add (button);
		
		button = new JButton ("Continue", cont_icon);
		button.addActionListener (this);
		button.setActionCommand ("cont");
		bar.add (button);
		
		button = new JButton ("To Cursor", cursor_icon);
		button.addActionListener (this);
		button.setActionCommand ("cursor");
		bar.add (button);
		
		button = new JButton ("Pause", pause_icon);
		button.addActionListener (this);
		button.setActionCommand ("break");
		bar.add (button);
		
		bar.addSeparator ();
		button = new JButton ("Add Breakpoint", breakp_icon);
		button.addActionListener (this);
		button.setActionCommand ("addbp");
		bar.add (button);

		
		bar.addSeparator ();
		button = new JButton ("Restart", restart_icon);
		button.addActionListener (this);
		button.setActionCommand ("restart");
		bar.add (button);
		
		
		view.getContentPane ().add (bar, BorderLayout.NORTH);
		
		
		view.pack ();
		view.setLocationRelativeTo (null);

		Rectangle        r;

		r = new Rectangle (prefs.getInt ("main.x", -1),
						   prefs.getInt ("main.y", -1),
						   prefs.getInt ("main.width", -1),
						   prefs.getInt ("main.height", -1));

		// The default of -1 marks a missing key, so saved bounds replace the packed, centered
		// layout only when all four values were stored.
		if (r.x != -1 && r.y != -1 && r.width != -1 && r.height != -1) {
			view.setBounds (r);
		}

		
		view.addWindowListener (this);
		view.setVisible (true);
		// With closing disabled, the frame stays open unless windowClosing disposes it, which lets
		// that method cancel the close.
		view.setDefaultCloseOperation (WindowConstants.DO_NOTHING_ON_CLOSE);

		app_handler.registerWindow (view);
	}


	public JFrame getView ()
	{
		return view;
	}

	
	public void windowOpened (WindowEvent e)
	{
	}

	public void windowIconified (WindowEvent e)
	{
	}

	public void windowDeiconified (WindowEvent e)
	{
	}


	public void windowDeactivated (WindowEvent e)
	{
	}


	public void windowActivated (WindowEvent e)
	{
	}

	
	/**
	 * Asks at most once: the loop stops at the first active session, returning on anything but OK
	 * and breaking out on OK. Inactive sessions are skipped without a prompt.
	 */
	public void windowClosing (WindowEvent e)
	{
		Iterator         it;
		DSession         session;
		Rectangle        r;
		
		for (it = listSessions (); it.hasNext (); ) {
			session = (DSession)it.next ();

			if (!session.isActive ()) {
				continue;
			}

			if (
				JOptionPane.showConfirmDialog (view,
											   "There are active sessions. Continue?",
											   "Confirm Quit",
											   JOptionPane.OK_CANCEL_OPTION,
											   JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION
			) {
				return;
			} else {
				break;
			}
		}

		r = view.getBounds ();
		prefs.putInt ("main.x", r.x);
		prefs.putInt ("main.y", r.y);
		prefs.putInt ("main.width", r.width);
		prefs.putInt ("main.height", r.height);

		view.setVisible (false);
		view.dispose ();
	}
	

	public void windowClosed (WindowEvent e)
	{
	}


	/**
	 * Toolbar commands go to the current session; with no current session, every button, Restart
	 * included, does nothing.
	 */
	public void actionPerformed (ActionEvent e)
	{
		String				action;
		
		action = e.getActionCommand ();

		if (current_session != null) {
			if (action.equals ("next")) {
				current_session.nextExec ();
			} else if (action.equals ("step")) {
				current_session.stepExec ();
			} else if (action.equals ("cont")) {
				current_session.continueExec ();
			} else if (action.equals ("cursor")) {
				current_session.cursorExec ();
			} else if (action.equals ("term")) {
				current_session.terminateExec ();
			} else if (action.equals ("break")) {
				current_session.breakExec ();
			} else if (action.equals ("addbp")) {
				current_session.addBreakPoint ();
			} else if (action.equals ("restart")) {
				restartSession ();
			}
		}
	}
	

	/**
	 * Sends a synthetic closing event, so quitting runs the same confirmation and bounds-saving
	 * path as the window's close box.
	 */
	public void quit ()
	{
		view.dispatchEvent (new WindowEvent (view, WindowEvent.WINDOW_CLOSING));
	}


	public Iterator listSessions ()
	{
		return sessions.iterator ();
	}


	/**
	 * Asks before rerunning an active session; an inactive one reruns without asking.
	 */
	public void restartSession ()
	{
		if (current_session != null) {
			if (current_session.isActive ()) {
				if (
					JOptionPane.showConfirmDialog (view,
												   "The session is active. Continue?",
												   "Confirm Restart",
												   JOptionPane.OK_CANCEL_OPTION,
												   JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION
				) {
					return;
				}
			}
			
			current_session.rerun ();
		}
	}

	

	/**
	 * After closing, the session at the same position becomes current, or the previous one when
	 * the closed session was last. With [A, B, C], closing B (index 1) selects C, and closing C
	 * (index 2) selects B.
	 */
	public void closeSession ()
	{
		int    index;
		
		if (current_session != null) {
			if (current_session.isActive ()) {
				if (
					JOptionPane.showConfirmDialog (view,
												   "The session is active. Continue?",
												   "Confirm Close",
												   JOptionPane.OK_CANCEL_OPTION,
												   JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION
				) {
					return;
				}
			}
			
			current_session.closeSession ();
			// The view is hidden and removed from the card stack, then the stack is revalidated
			// and repainted below so the removed card disappears.
			current_session.getView ().setVisible (false);
			stack.remove (current_session.getView ());

			index = sessions.indexOf (current_session);

			if (index != -1) {
				sessions.remove (index);
				if (index < sessions.size ()) {
					setCurrentSession ((DSession)sessions.elementAt (index));
				} else if (sessions.size () != 0) {
					setCurrentSession ((DSession)sessions.elementAt (index - 1));
				} else {
					current_session = null;
					view.setTitle ("edb");
				}
			}

			
			stack.revalidate ();
			stack.repaint ();
		}
	}

	

	/**
	 * Cards are looked up by session name, the same name each view was added under in newSession
	 * and handleSession.
	 */
	public void setCurrentSession (DSession session)
	{
		current_session = session;
		if (current_session != null) {
			stack.showCard (current_session.getName ());
			view.setTitle ("edb - " + current_session.getName ());
		}
	}


	public DSession getCurrentSession ()
	{
		return current_session;
	}

	
	/**
	 * Can be called from any thread; the dialog is shown later on the event dispatch thread, with
	 * the message carried in the Dispatch object.
	 */
	public void reportError (String msg)
	{
		SwingUtilities.invokeLater (
				new Dispatch (msg) {
					public void run () {
						handleError ((String)obj);
					}
				}
		);
	}
		

	private void handleError (String msg)
	{
		JOptionPane.showMessageDialog (view,
									   msg,
									   "Error",
									   JOptionPane.ERROR_MESSAGE
									   );
	}

	/**
	 * Synchronized so concurrent callers get distinct IDs: the first call returns 1, the next 2.
	 */
	public synchronized int getNextID ()
	{
		return id++;
	}

    /**
     * Prompts for a command line, prefilled with the last one entered, and saves the new entry to
     * preferences on OK. Cancel yields null and adds nothing. The new session gets an ID from
     * getNextID, which handleSession compares against connection IDs.
     */
    public void newSession ()
    {
        String           execname;
        String           input;
        
        execname = prefs.get ("main.exec", null);
		
        input = (String)JOptionPane.showInputDialog (
				view,
				"Enter the " + Options.get (Options.EXEC_TOOL) + " command line, ie. <script> [-import file:s input [...]]",
				"New Session",
				JOptionPane.PLAIN_MESSAGE,
				null,
				null,
				execname
		);
						
		if (input != null) {
            prefs.put ("main.exec", input);

            newSession (input);
        }
	}


	/**
	 * Runs the command line in a new session and shows it; used by newSession and by the
	 * constructor that starts with a script.
	 */
	private void newSession (String input)
	{
		DSession         session;

            session = new DSession (view, input, getNextID ());
            sessions.add (session);
            stack.add (session.getView (), session.getName ());
            
            setCurrentSession (session);
	}

	
	/**
	 * Defers to the event dispatch thread, so the session vector and card stack are changed there
	 * whichever thread delivers the connection.
	 */
	public void newSession (DConnection d)
	{
		SwingUtilities.invokeLater (
			new Dispatch (d) {
				public void run () {
					handleSession ((DConnection)obj);
				}
			}
		);
	}


	/**
	 * A connection whose ID matches an existing session is attached to it, and that session is
	 * shown. Otherwise a new session is built from the connection and added the same way
	 * newSession adds one.
	 */
	private void handleSession (DConnection d)
	{
		Iterator       it;
		DSession       session;

		for (it = sessions.iterator (); it.hasNext (); ) {
			session = (DSession)it.next ();
			if (session.getID () == d.getID ()) {
				session.setConnection (d);
				setCurrentSession (session);
				return;
			}
		}

		session = new DSession (view, d);
		sessions.add (session);
        stack.add (session.getView (), session.getName ());

        setCurrentSession (session);
	}
}
