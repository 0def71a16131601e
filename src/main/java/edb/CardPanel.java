/*
 * The card stack of the main frame: a panel on a CardLayout that holds one view per session,
 * each added under the session's name, and shows one of them at a time.
 */
package edb;

import java.awt.CardLayout;

import javax.swing.JPanel;

public class CardPanel extends JPanel
{
	private CardLayout          layout;


	public CardPanel ()
	{
		super (new CardLayout ());
		layout = (CardLayout)getLayout ();
	}


	/**
	 * Shows the card added under name. A card added after the frame is shown has no size until
	 * the panel is laid out again, so the panel is revalidated and repainted.
	 */
	public void showCard (String name)
	{
		layout.show (this, name);
		revalidate ();
		repaint ();
	}
}
