/*
 * Split pane that stores its divider position in user Preferences under its name and restores it
 * on first paint, when the pane has a real size. A proportional location requested before then is
 * held and applied only if no saved position exists.
 */
package edb;

import java.awt.Graphics;
import java.util.prefs.Preferences;

import javax.swing.JSplitPane;

public class XSplitPane extends JSplitPane {

	private boolean isvalid;
	private boolean hasProportionalLocation;
	private double proportionalLocation;
	private String name;
	private Preferences prefs = Preferences.userNodeForPackage(XSplitPane.class);
	
	public XSplitPane(int orientation, String name) {
		super(orientation);

		isvalid = false;
		hasProportionalLocation = false;
		this.name = name;
	}
	
	public XSplitPane(int orientation, boolean continuousLayout, String name) {
		super(orientation, continuousLayout);

		isvalid = false;
		hasProportionalLocation = false;
		this.name = name;
	}
	
	public void setLastDividerLocation(int lastDividerLocation) {
		super.setLastDividerLocation(lastDividerLocation);
		// JSplitPane passes the location before the move, so the one just set is stored; -1 is
		// skipped so that an unset position never overwrites a saved one.
		if (getDividerLocation() != -1)
			prefs.putInt(name, getDividerLocation());
	}

	public void setDividerLocation(double proportionalLocation) {
		// A proportional location needs a laid-out size, so before first paint it is deferred.
		if (!isvalid) {
			hasProportionalLocation = true;
			this.proportionalLocation = proportionalLocation;
		} else
			super.setDividerLocation(proportionalLocation);
	}

	public void paint(Graphics g) {
		if (!isvalid) {
			int loc = prefs.getInt(name, -1);
			if (loc != -1)
				super.setDividerLocation(loc);
			else if (hasProportionalLocation)
				super.setDividerLocation(proportionalLocation);

			isvalid = true;
		}

		super.paint(g);
	}
}
