/*
 * Debug menu whose items send the same command strings as the main window's toolbar, plus console,
 * log and breakpoint commands, each applied to the window's current session. Item enablement is
 * recomputed every time the menu opens. It depends on whether a session exists, whether it is
 * active, and whether its current context has a line.
 */
package edb;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class DebugMenu extends JMenu implements ActionListener, MenuListener
{
    /**
     * Queried for the current session on every update and action; it also provides restartSession
     * and the parent frame for dialogs.
     */
    private DWindow         main;
    private JMenuItem       cont_item;
    private JMenuItem       break_item;
    private JMenuItem       step_item;
    private JMenuItem       next_item;
    private JMenuItem       term_item;
    private JMenuItem       cursor_item;
    private JMenuItem       rerun_item;
    private JMenuItem       showcon_item;
    private JMenuItem       showlog_item;
    private JMenuItem       addbp_item;
    private JMenuItem       condbp_item;
    private JMenuItem       removebp_item;
    private JMenuItem       enablebp_item;
    private JMenuItem       disablebp_item;


    public DebugMenu (DWindow main)
    {
        super ("Debug");

        this.main = main;

        cont_item = new JMenuItem ("Continue");
        cont_item.addActionListener (this);
        cont_item.setActionCommand ("cont");
        add (cont_item);

        step_item = new JMenuItem ("Step Into");
        step_item.addActionListener (this);
        step_item.setActionCommand ("step");
        add (step_item);

        next_item = new JMenuItem ("Step Over");
        next_item.addActionListener (this);
        next_item.setActionCommand ("next");
        add (next_item);

        cursor_item = new JMenuItem ("Step to Current Line");
        cursor_item.addActionListener (this);
        cursor_item.setActionCommand ("cursor");
        add (cursor_item);

        break_item = new JMenuItem ("Pause");
        break_item.addActionListener (this);
        break_item.setActionCommand ("break");
        add (break_item);

        term_item = new JMenuItem ("Terminate");
        term_item.addActionListener (this);
        term_item.setActionCommand ("term");
        add (term_item);

        addSeparator ();

        rerun_item = new JMenuItem ("Restart");
        rerun_item.addActionListener (this);
        rerun_item.setActionCommand ("rerun");
        add (rerun_item);

        showcon_item = new JMenuItem ("Show Console");
        showcon_item.addActionListener (this);
        showcon_item.setActionCommand ("showcon");
        add (showcon_item);

        showlog_item = new JMenuItem ("Show Log");
        showlog_item.addActionListener (this);
        showlog_item.setActionCommand ("showlog");
        add (showlog_item);

        addSeparator ();

        addbp_item = new JMenuItem ("Add Breakpoint at Current Line");
        addbp_item.addActionListener (this);
        addbp_item.setActionCommand ("addbp");
        add (addbp_item);

        condbp_item = new JMenuItem ("Add Conditional Breakpoint");
        condbp_item.addActionListener (this);
        condbp_item.setActionCommand ("condbp");
        add (condbp_item);

        removebp_item = new JMenuItem ("Remove Breakpoint");
        removebp_item.addActionListener (this);
        removebp_item.setActionCommand ("removebp");
        add (removebp_item);

        disablebp_item = new JMenuItem ("Disable Breakpoint");
        disablebp_item.addActionListener (this);
        disablebp_item.setActionCommand ("disablebp");
        add (disablebp_item);

        enablebp_item = new JMenuItem ("Enable Breakpoint");
        enablebp_item.addActionListener (this);
        enablebp_item.setActionCommand ("enablebp");
        add (enablebp_item);

        // Registering as its own menu listener makes updateStatus run on each open; without it,
        // items would keep their initial enabled state.
        addMenuListener (this);
    }


    /**
     * Runs just before the menu is shown, so item states reflect the current session at that
     * moment.
     */
    public void menuSelected (MenuEvent e)
    {
        updateStatus ();
    }

    public void menuDeselected (MenuEvent e)
    {
    }

    public void menuCanceled (MenuEvent e)
    {
    }


    /**
     * Three conditions drive the items. The execution controls need an active session. Restart,
     * Show Console and Show Log need only a session. The breakpoint items need a current line.
     */
    public void updateStatus ()
    {
        DSession        session;
        DSession.Context ctx;
        boolean         active;
        boolean         cursor;

        session = main.getCurrentSession ();

        // A null session counts as inactive, so the execution items are disabled before any
        // session exists.
        active = (session != null && session.isActive ());
        
        // True only when there is a session, it has a current context, and that context's line is
        // not -1; the assignment inside the condition reads the context once.
        cursor  = 
            (session != null && (ctx = session.getCurrentContext ()) != null && ctx.getCurrentLine () != -1);
        
        cont_item.setEnabled (active);
        break_item.setEnabled (active);
        step_item.setEnabled (active);
        term_item.setEnabled (active);
        next_item.setEnabled (active);
        rerun_item.setEnabled (session != null);
        showcon_item.setEnabled (session != null);
        showlog_item.setEnabled (session != null);

        // Stepping to the cursor needs both a known line and an active session, while the
        // breakpoint items below need only the line, so they stay enabled when the session is not
        // active.
        cursor_item.setEnabled (cursor & active);

        addbp_item.setEnabled (cursor);
        removebp_item.setEnabled (cursor);
        condbp_item.setEnabled (cursor);
        enablebp_item.setEnabled (cursor);
        disablebp_item.setEnabled (cursor);
    }

    /**
     * Returns without effect when there is no current session; otherwise dispatches on the action
     * command.
     */
    public void actionPerformed (ActionEvent e)
    {
        String			action;
		DSession        session;

		action = e.getActionCommand ();
        session = main.getCurrentSession ();
		
		if (session == null) {
			return;
		}

		
		if (action.equals ("cont")) {
			session.continueExec ();
		} else if (action.equals ("break")) {
			session.breakExec ();
		} else if (action.equals ("step")) {
			session.stepExec ();
		} else if (action.equals ("next")) {
            session.nextExec ();
		} else if (action.equals ("term")) {
			session.terminateExec ();
		} else if (action.equals ("cursor")) {
			session.cursorExec ();
		} else if (action.equals ("rerun")) {
            // Goes through the window rather than the session, so an active session gets the
            // restart confirmation.
            main.restartSession ();
		} else if (action.equals ("showcon")) {
            session.showExecWindow ();
		} else if (action.equals ("showlog")) {
            session.showLoggerWindow ();
        } else if (action.equals ("addbp")) {
            session.addBreakPoint ();
        } else if (action.equals ("condbp")) {
            String          cond;

            // showInputDialog returns null on cancel, which adds no breakpoint; an empty string
            // from OK is still passed on.
            cond = JOptionPane.showInputDialog (
                    main.getView (),
                    "Enter a breakpoint condition.",
                    "New Conditional Breakpoint",
                    JOptionPane.PLAIN_MESSAGE
            );
            
            if (cond != null) {
                session.addBreakPoint (cond);
            }
        } else if (action.equals ("removebp")) {
            session.removeBreakPoint ();
        } else if (action.equals ("disablebp")) {
            // Disable and enable share one session method, selected by a boolean flag.
            session.enableBreakPoint (false);
        } else if (action.equals ("enablebp")) {
            session.enableBreakPoint (true);
		}
    }
}
