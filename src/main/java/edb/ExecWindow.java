/*
 * Read-only dialog view of an ExecLog, 25 rows by 50 columns; closing only hides it, so it can be
 * shown again.
 */
package edb;

import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

class ExecWindow extends JDialog
{
	private Frame            parent;
	private boolean			 been_shown;

	
	public ExecWindow (Frame window, String title, ExecLog log)
	{
		super (window, title);

		parent     = window;
		been_shown = false;

		setDefaultCloseOperation (JDialog.HIDE_ON_CLOSE);
		
		JTextArea				area;
		JScrollPane             scroll_pane;
		
		area = new JTextArea (log, null, 25, 50);
		area.setEditable (false);
		scroll_pane = new JScrollPane (area);
		
		getContentPane ().add (scroll_pane);
		pack ();
	}

		
	public void centerDialog ()
	{
		Dimension			size;
		Dimension			main_size;
		int					xdelta;
		int					ydelta;
		
		size = getSize ();
		main_size = parent.getSize ();

		// Offsets are clamped at zero, so a dialog larger than its parent lines up with the
		// parent's top-left corner. A 500-wide dialog on a 640-wide parent gets an x offset of 70.
		xdelta = Math.max ((main_size.width - size.width) / 2, 0);
		ydelta = Math.max ((main_size.height - size.height) / 2, 0);
		
		setBounds (
				parent.getX () + xdelta,
				parent.getY () + ydelta,
				size.width,
				size.height
		);
	}


	public void showDialog ()
	{
		// Centers only on the first show, so a position the user picks later is kept each time the
		// dialog is shown again.
		if (!been_shown) {
			centerDialog ();
		}

		been_shown = true;

		setVisible (true);
	}
}
