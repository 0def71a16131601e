/*
 * Runs one debugging session: it holds a link to a debug target, keeps source contexts as tabs of
 * lines with breakpoint icons, and shows variables and stack frames beside them. Calls coming in
 * through the report, addContext and shutdown methods are queued with SwingUtilities.invokeLater
 * and then handled by private handle methods on the event thread. Those handlers update shared
 * state: the UID-to-Context map, the contexts vector, the highlighted context and the cached
 * locals and globals. User actions work on the selected tab and its selected line. They change the
 * Context first and then forward the change to the connection, but only while it is active.
 */
package edb;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The session listens only to the frame list; each Context listens to its own line list.
 */
public class DSession implements ListSelectionListener
{
	// The current line color
	private Color current_line_color = Color.BLUE;
	// The frame line color
	private Color frame_line_color = Color.GREEN;
	// The net connection
	private DConnection connection;
	// The context list
	private Vector contexts;
	// The context map (key=context UID, value=Context)
	private HashMap map;
	// The current context UID
	private int uid;
	// The current context line
	private int line;
	// The select context
	private Context select_context;
	// The session data view
	private XSplitPane view;
	// The tabs
	private JTabbedPane tabs;
	// The variables tree
	private VarTree vars_tree;
	// The frames list
	private FrameList frames_list;
	// The status line
	private StatusLine status_line;
	// The session name
	private String name;
	// The session ID
	private int id;
	// The breakpoint UID counter
	private int breakpoint_uid;
	// The UID of a breakpoint used for cursor execution
	private int cursor_bp;
	// The local variables (indexed by frame depth)
	private Vector locals;
	// The global variables (indexed by ELF file ID)
	private Vector globals;
	// The exec command
	private String cmd;
	// The console output window
	private ExecWindow execwnd;
	// The execution handler
	private ExecHandler exechdlr;
	// The log stream
	private ExecLog logger;
	// The logger window
	private ExecWindow loggerwnd;
	// The last location path
	private File currentpath;

	/**
	 * The line POJO definition.
	 */
	private class Line
	{
		public String data;
		/**
		 * Number of breakpoints on this line; above 1 the renderer picks a multiple-breakpoint
		 * icon.
		 */
		public int bp;
		/**
		 * Highlight color blended into the background for the PC line or a selected frame line;
		 * null means no highlight.
		 */
		public Color current;
		/**
		 * Number of enabled breakpoints; zero while bp is above zero draws a disabled icon.
		 */
		public int enabled;
		
		/**
		 * Constructor.
		 */
		public Line(String data)
		{
			this.data = data;
			current = null;
			bp = 0;
			enabled = 0;
		}
	}
	
	/**
	 * The line cell renderer class definition.
	 */
	private class LineCellRenderer extends JLabel implements ListCellRenderer
	{
		// The default icon
		private ImageIcon blank_icon = new ImageIcon(LineCellRenderer.class.getResource("blank_icon.gif"));
		// The breakpoint icon
		private ImageIcon bp_icon = new ImageIcon(LineCellRenderer.class.getResource("bp_icon.gif"));
		// The disabled breakpoint icon
		private ImageIcon dbp_icon = new ImageIcon(LineCellRenderer.class.getResource("dbp_icon.gif"));
		// The multiple breakpoint icon
		private ImageIcon bpm_icon = new ImageIcon(LineCellRenderer.class.getResource("bpm_icon.gif"));
		// The disabled multiple breakpoint icon
		private ImageIcon dbpm_icon = new ImageIcon(LineCellRenderer.class.getResource("dbpm_icon.gif"));
		
		/**
		 * Constructor.
		 */
		public LineCellRenderer()
		{
			super();
		}
		
		/**
		 * This method is called to set the color, icon, etc.
		 */
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			Color bkc;
			// Values come from a Context lines vector, which holds only Line objects.
			Line line = (Line)value;

			setText(line.data);
			// With two or more breakpoints the enabled multiple icon shows if any one is enabled,
			// so two breakpoints with one disabled still draw as enabled.
			if (line.bp > 1) {
				setIcon(line.bp != 0 ? (line.enabled != 0 ? bpm_icon : dbpm_icon) : blank_icon);
			} else {
				setIcon(line.bp != 0 ? (line.enabled != 0 ? bp_icon : dbp_icon) : blank_icon);
			}
			if(isSelected){
				bkc = list.getSelectionBackground();
				setForeground(list.getSelectionForeground());
			}else{
				bkc = list.getBackground();
				setForeground(list.getForeground());
			}
			// Averages each channel with the highlight; a white background (255,255,255) with blue
			// (0,0,255) gives (127,127,255).
			if (line.current != null) {
				bkc = new Color((bkc.getRed() + line.current.getRed()) / 2,
					(bkc.getGreen() + line.current.getGreen()) / 2,
					(bkc.getBlue() + line.current.getBlue()) / 2);
			}
			setBackground(bkc);
			setEnabled(list.isEnabled());
			setFont(list.getFont());
			// A JLabel paints its background only when opaque.
			setOpaque(true);

			// The same label serves every cell, so every property is set again on each call.
			return this;
		}
	}
	
	/**
	 * The breakpoint POJO definition.
	 */
	private class BreakPoint
	{
		// The breakpoint UID
		public int uid;
		// The line which represents the break point
		public int line;
		// The breakpoint enable state
		public boolean enabled;
		// The breakpoint condition
		public String cond;

		/**
		 * Constructor.
		 */
		public BreakPoint(int line, int uid, String cond)
		{
			this.uid = uid;
			this.line = line;
			enabled = true;
			this.cond = cond;
		}
	}
	
	/**
	 * The context view class definition.
	 */
	public class Context implements ListSelectionListener
	{
		// The context UID
		private int uid;
		// The context display text
		private String name;
		// The context file
		private File file;
		// The context lines
		private Vector lines;
		// The last highlighted line
		private int lastline;
		// The parent scoll pane view
		private JScrollPane view;
		// The list component which renders the lines
		private JList list;
		// The breakpoints vector
		private Vector breakpoints;

		/**
		 * Constructor.
		 */
		public Context(int uid, File file) throws IOException
		{
			this.uid = uid;
			this.file = file;
			name = null;
			breakpoints = new Vector();
			lines = new Vector();
			// -1 means no line currently carries a highlight color.
			lastline = -1;
			// The list and scroll pane are built lazily by getView.
			list = null;
			view = null;
			// A read failure throws IOException out of the constructor, so no half-built Context
			// is returned.
			if (this.file != null) {
				try (FileReader reader = new FileReader(this.file)) {
					loadContents(reader);
				}
			}
		}
		
		/**
		 * Constructor.
		 */
		public Context(int uid, String name)
		{
			// Used for a target path not found locally; the text arrives later through
			// loadContents(String).
			this.uid = uid;
			this.file = null;
			this.name = name;
			breakpoints = new Vector();
			lines = new Vector();
			lastline = -1;
			list = null;
			view = null;
		}
		
		/**
		 * Constructor.
		 */
		public Context(int uid)
		{
			// Used when the target gave no path; the title falls back to Script and the text
			// arrives later.
			this.uid = uid;
			file = null;
			name = null;
			breakpoints = new Vector();
			lines = new Vector();
			lastline = -1;
			list = null;
			view = null;
		}
		
		/**
		 * Lists all breakpoints for this context.
		 */
		public Iterator listBreakPoints()
		{
			return breakpoints.iterator();
		}

		/**
		 * Loads the content of the specified context.
		 */
		public void loadContents(String contents) throws IOException
		{
			loadContents(new StringReader(contents));
		}
		
		/**
		 * Loads the content of the specified context.
		 */
		private void loadContents(Reader reader) throws IOException
		{
			String line;
			LineNumberReader lnr;
			
			// Lines are appended after any already present; nothing is cleared first.
			lnr = new LineNumberReader(reader);
			while ((line = lnr.readLine()) != null) {
				lines.add(new Line(line));
			}
			// If a view already exists the list is refreshed, so text that arrives after the tab
			// was opened becomes visible.
			if (list != null) {
				list.setListData(lines);
			}
		}
		
		/**
		 * Sets the context UID.
		 */
		public void setUID(int uid)
		{
			this.uid = uid;
		}
		
		/**
		 * Gets the context UID.
		 */
		public int getUID()
		{
			return uid;
		}
		
		/**
		 * Gets the context title.
		 */
		public String getTitle()
		{
			// Local files show their file name, target paths show the path followed by (remote),
			// and contexts with neither show Script.
			return file == null ?
				(name == null ? "Script" : name + "(remote)") : file.getName();
		}
		
		/**
		 * Gets the current file.
		 */
		public File getFile()
		{
			return file;
		}
		
		/**
		 * Adds a breakpoint on the specified line.
		 */
		public void addBreakPoint(int line, int uid, String cond)
		{
			BreakPoint bp;
			
			// The line must be within lines or elementAt throws; both counters rise because a new
			// breakpoint starts enabled.
			breakpoints.add(bp = new BreakPoint(line, uid, cond));
			((Line)lines.elementAt(line)).enabled++;
			((Line)lines.elementAt(line)).bp++;
			// The parameter is reused for the selected index; clearing and restoring the selection
			// repaints the line with its new icon, which needs list set by getView.
			line = list.getSelectedIndex();
			list.clearSelection();
			list.setSelectedIndex(line);
		}
		
		/**
		 * Removes a breakpoint on the specified line.
		 */
		public int removeBreakPoint(int line)
		{
			BreakPoint bp;
			Iterator bpi;
			
			// -1 tells the caller nothing was removed.
			if (((Line)lines.elementAt(line)).bp == 0) {
				return -1;
			}
			// Only the first breakpoint found on the line is removed, so a line with two needs two
			// calls.
			for (bpi = breakpoints.iterator(); bpi.hasNext(); ) {
				bp = (BreakPoint)bpi.next();
				if (bp.line == line) {
					bpi.remove();
					if (bp.enabled) {
						((Line)lines.elementAt(line)).enabled--;
					}
					((Line)lines.elementAt(line)).bp--;
					line = list.getSelectedIndex();
					list.clearSelection();
					list.setSelectedIndex(line);
					// The UID lets DSession tell the target which breakpoint went away.
					return bp.uid;
				}
			}
			return -1;
		}
		
		/**
		 * Enables or disables the specified breakpoint.
		 */
		public int enableBreakPoint(int line, boolean enabled)
		{
			BreakPoint bp;
			Iterator bpi;

			if (((Line)lines.elementAt(line)).bp == 0) {
				return -1;
			}
			for (bpi = breakpoints.iterator(); bpi.hasNext(); ) {
				bp = (BreakPoint)bpi.next();
				// Matches only a breakpoint whose state differs from the requested one, so
				// enabling a line whose breakpoints are all enabled returns -1; one breakpoint
				// changes per call.
				if (bp.line == line && bp.enabled == !enabled) {
					if (enabled) {
						((Line)lines.elementAt(line)).enabled++;
					} else {
						((Line)lines.elementAt(line)).enabled--;
					}
					bp.enabled = enabled;
					line = list.getSelectedIndex();
					list.clearSelection();
					list.setSelectedIndex(line);
					return bp.uid;
				}
			}
			return -1;
		}
		
		/**
		 * Gets the view representing this context.
		 */
		public JComponent getView()
		{
			// Built on first request; after releaseView the next call builds a fresh list over the
			// same lines vector, so text and breakpoints survive.
			if (view == null) {
				list = new JList(lines);
				// Selection moves in this list update the status line location.
				list.addListSelectionListener(this);
				list.setCellRenderer(new LineCellRenderer());
				view = new JScrollPane(list);
			}
			return view;
		}
		
		/**
		 * Release the create view and related resources.
		 */
		public void releaseView()
		{
			// Only the Swing components are dropped; lines and breakpoints stay and isShown turns
			// false.
			list = null;
			view = null;
		}
		
		/**
		 * Called for selection changes.
		 */
		public void valueChanged(ListSelectionEvent evt)
		{
			status_line.updateLocation(getCurrentLine());
		}
		
		/**
		 * Gets the current line.
		 */
		public int getCurrentLine()
		{
			// -1 when there is no view or no selection.
			return list == null ? -1 : list.getSelectedIndex();
		}
		
		/**
		 * Selects the current line.
		 */
		public void selectLine(int line, Color color)
		{
			// Removes the old highlight first; reselecting that index makes the list repaint the
			// cell without its color.
			if (lastline != -1) {
				((Line)lines.elementAt(lastline)).current = null;
				list.setSelectedIndex(lastline);
			}
			// An index past the text, such as any line while remote text has not arrived, is
			// treated like -1 and only clears the selection.
			if (line >= lines.size()) {
				line = -1;
			}
			if (line == -1) {
				list.clearSelection();
			} else {
				((Line)lines.elementAt(line)).current = color;
				// Selecting also fires valueChanged, which updates the status line location.
				list.setSelectedIndex(line);
				list.ensureIndexIsVisible(line);
			}
			// Remembered so the next call can remove this highlight.
			lastline = line;
		}
		
		/**
		 * Returns the text representation of this context.
		 */
		public String toString()
		{
			// JList cells and handleMessage show the context by this text.
			return getTitle();
		}
		
		/**
		 * Checks if the context is shown.
		 */
		public boolean isShown()
		{
			return view != null;
		}
	}
	
	/**
	 * Constructor.
	 */
	public DSession(Frame frame, DConnection connection)
	{
		// Attach mode: no command is kept, so rerun only shows a message.
		setup(frame, connection, 0, null);
	}
	
	/**
	 * Constructor.
	 */
	public DSession(Frame frame, String cmd, int id)
	{
		// Exec mode: the command starts at once and is told to attach back with this session id.
		setup(frame, null, id, cmd);
		rerun();
	}
	
	/**
	 * This method exec/rerun the specified command line.
	 */
	public void rerun()
	{
		// exechdlr exists only when a command was given, so null marks an attached session.
		if (exechdlr == null) {
			JOptionPane.showMessageDialog(view,
				"Attached debugging sessions can not be rerun. " +
				"Please rerun the process the way it was initially run.",
				"Message",
				JOptionPane.INFORMATION_MESSAGE);
		} else {
			StreamTokenizer st;
			Vector tkns;
			
			// Splits on characters up to space, treats every other character as part of a word,
			// and keeps single- or double-quoted text as one argument; a 'b c' gives two tokens, a
			// and b c.
			st = new StreamTokenizer(new StringReader(cmd));
			st.resetSyntax();
			st.wordChars('!', 255);
			st.quoteChar('\'');
			st.quoteChar('\"');
			st.whitespaceChars(0, ' ');
			tkns = new Vector();
			try {
				// With this syntax every token is a word or quoted string, so sval is set for
				// each.
				while (st.nextToken() != StreamTokenizer.TT_EOF) {
					tkns.add(st.sval);
				}
				// The appended arguments are -attach and the local canonical host name joined to
				// the id by ?, e.g. name?3 for session 3.
				tkns.add("-attach");
				tkns.add(InetAddress.getLocalHost().getCanonicalHostName() +
						 "?" + id);
				exechdlr.exec((String[])tkns.toArray(new String[0]));
				execwnd.showDialog();
			} catch (IOException ex) {
				// Host lookup and exec failures are both IOException and reported alike.
				reportError("Error starting process: " + ex.getMessage());
			}
		}
	}
	
	/**
	 * Setups this debugging session.
	 */
	private void setup(Frame frame, DConnection connection, int id, String cmd)
	{
		JPanel vpan;
		XSplitPane vspane;
		
		// Initialize data members
		this.connection = connection;
		map = new HashMap();
		contexts = new Vector();
		locals = new Vector();
		globals = new Vector();
		cursor_bp = -1;
		this.cmd = cmd;
		// A command means exec mode; the handler and console window share one ExecLog instance.
		if (this.cmd != null) {
			ExecLog log = new ExecLog();
			exechdlr = new ExecHandler(Options.get(Options.EXEC_TOOL), log);
			execwnd = new ExecWindow(frame,
				"Console Output", log);
		} else {
			exechdlr = null;
			execwnd = null;
		}
		// The log window exists in both modes; logger keeps its ExecLog for handleMessage.
		loggerwnd = new ExecWindow(frame,
			"Log Output", logger = new ExecLog());
		// Create tabs view
		tabs = new JTabbedPane();
		// Create informations view
		vspane = new XSplitPane(JSplitPane.VERTICAL_SPLIT, true, "info.divider");
		vspane.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		vspane.setTopComponent(new JScrollPane(vars_tree =
			new VarTree(map)));
		vspane.setBottomComponent(new JScrollPane(frames_list =
			new FrameList(map)));
		// Choosing a frame shows its line and its variables through valueChanged.
		frames_list.addListSelectionListener(this);
		// Create main view
		view = new XSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, "view.divider");
		status_line = new StatusLine();
		vpan = new JPanel(new GridBagLayout());
		vpan.add(tabs, makeConstraints(1, 1, 0, 0, 1.0, 1.0, GridBagConstraints.BOTH));
		vpan.add(status_line, makeConstraints(1, 1, 0, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL));
		vspane.setDividerLocation(0.75);
		vspane.setResizeWeight(0.75);
		view.setLeftComponent(vpan);
		view.setRightComponent(vspane);
		view.setResizeWeight(0.75);
		view.setDividerLocation(0.75);
		// Default state
		currentpath = null;
		select_context = null;
		line = -1;
		uid = -1;
		// Breakpoint UIDs start at 42 and rise by one per breakpoint; the cursor breakpoint draws
		// from the same counter.
		breakpoint_uid = 42;
		// attach is called after the maps and views are built; in attach mode the id comes from
		// the connection.
		if (this.connection != null) {
			this.connection.attach(this);
			this.id = this.connection.getID();
		} else {
			this.id = id;
		}
		name = "Session " + this.id;
		// Write the status line
		status_line.updateMessage("Session started.");
	}
	
	/**
	 * Creates grid bag constraints. Returns the specified constraints.
	 */
	private GridBagConstraints makeConstraints(int gwidth, int gheight,
			int gx, int gy, double wx, double wy, int fill)
	{
		GridBagConstraints c;
		
		// Anchored west with no insets; only the fill and weights differ between the tab area and
		// the status line.
		c = new GridBagConstraints();
		c.insets = new Insets(0, 0, 0, 0);
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = gwidth;
		c.gridheight = gheight;
		c.gridx = gx;
		c.gridy = gy;
		c.weightx = wx;
		c.weighty = wy;
		c.fill = fill;
		
		return c;
	}
	
	/**
	 * Gets the general view for this debugging session
	 */
	public JComponent getView()
	{
		return view;
	}
	
	/**
	 * Gets the session ID.
	 */
	public int getID()
	{
		return id;
	}
	
	/**
	 * Gets the session name.
	 */
	public String getName()
	{
		return name;
	}
	
	/**
	 * Sets the specified connection for a debug session (session opened
	 * in listen mode).
	 */
	public void setConnection(DConnection conn)
	{
		Context ctx;
		Iterator ci;
		
		// Close previous connection or terminate current execution
		if (connection != null) {
			try {
				if (connection.isActive()) {
					connection.terminateExec();
				}
			} catch (IOException ex) {}
			connection.detach();
		}
		// Setup the new connection
		connection = conn;
		connection.attach(this);
		// Reset and clean contexts
		map.clear();
		cursor_bp = -1;
		// Contexts without a local file hold target-supplied text, so they are dropped along with
		// their tabs.
		for (ci = contexts.iterator(); ci.hasNext(); ) {
			ctx = (Context)ci.next();
			if (ctx.getFile() == null) {
				ci.remove();
				if (ctx == select_context) {
					select_context = null;
				}
				if (ctx != null) {
					tabs.remove(ctx.getView());
					ctx.releaseView();
				}
			}
		}
	}

	/**
	 * Called to close the current session.
	 */
	public void closeSession()
	{
		// Terminates the target, then disposes both windows; showLoggerWindow uses loggerwnd,
		// which is null afterward.
		terminateExec();
		if (execwnd != null) {
			execwnd.dispose();
			execwnd = null;
		}
		loggerwnd.dispose();
		loggerwnd = null;
	}

	/**
	 * Called to close the current context.
	 */
	public void closeContext()
	{
		Context ctx;

		// The context leaves the tabs but stays in contexts and map, so selectLine or openContext
		// can show it again with its breakpoints.
		ctx = getCurrentContext();
		if (ctx == select_context) {
			select_context = null;
		}
		if (ctx != null) {
			tabs.remove(ctx.getView());
			ctx.releaseView();
		}
	}

	/**
	 * Called to display the exec window.
	 */
	public void showExecWindow()
	{
		if (execwnd != null) {
			execwnd.showDialog();
		}
	}
	
	/**
	 * Called to display the log window.
	 */
	public void showLoggerWindow()
	{
		loggerwnd.showDialog();
	}

	/**
	 * Gets the current context.
	 */
	public Context getCurrentContext()
	{
		Iterator ci;
		Context ctx;
		
		for (ci = contexts.iterator(); ci.hasNext(); ) {
			ctx = (Context)ci.next();
			// isShown is tested first because getView would otherwise build a view for a hidden
			// context.
			if (ctx.isShown() && ctx.getView() == tabs.getSelectedComponent()) {
				return ctx;
			}
		}
		
		return null;
	}
	
	/**
	 * Checks if this debugging session is active
	 */
	public boolean isActive()
	{
		return connection == null ? false : connection.isActive();
	}
	
	/**
	 * Called when the selection changed.
	 */
	public void valueChanged(ListSelectionEvent evt)
	{
		FrameList.Frame frame;
		
		if (evt.getSource() == frames_list) {
			if ((frame = frames_list.getSelectedFrame()) != null) {
				int depth = frame.getDepth();
				int elf = frame.getElf();
				// Depth 0 is the top frame and gets the current-line color; deeper frames get the
				// frame color.
				selectLine(frame.getContext(), frame.getLine(), depth == 0);
				// Cached locals are used when present; otherwise they are requested and come back
				// through reportLocals.
				if (depth >= 0 && depth < locals.size() &&
						locals.elementAt(depth) != null) {
					vars_tree.updateLocals((Document)locals.elementAt(depth));
				} else if (isActive()) {
					try {
						connection.requestLocals(depth);
					} catch (IOException ex) {
						reportError(ex.getMessage());
					}
				}
				// Globals are cached by ELF id the same way.
				if (elf >= 0 && elf < globals.size() &&
						globals.elementAt(elf) != null) {
					vars_tree.updateGlobals((Document)globals.elementAt(elf));
				} else if (isActive()) {
					try {
						connection.requestGlobals(elf);
					} catch (IOException ex) {
						reportError(ex.getMessage());
					}
				}
			}
		}
	}
	
	/**
	 * Opens a file context.
	 */
	public void openContext(File file)
	{
		Context context;
		Iterator ci;
		
		// Stored for getCurrentPath.
		currentpath = file.getParentFile();
		// A file already open, matched by File.equals, is reselected or re-added rather than
		// loaded twice.
		for (ci = contexts.iterator(); ci.hasNext(); ) {
			context = (Context)ci.next();
			if (context.getFile() != null && context.getFile().equals(file)) {
				if (context.isShown()) {
					tabs.setSelectedComponent(context.getView());
				} else {
					tabs.add(context.getTitle(), context.getView());
					tabs.setSelectedComponent(context.getView());
				}
				return;
			}
		}
		try {
			// Starts with UID 0 and outside map; handleContext gives it the target UID when the
			// target reports the same path.
			context = new Context(0, file);
			contexts.add(context);
			tabs.add(context.getTitle(), context.getView());
			tabs.setSelectedComponent(context.getView());
		} catch (IOException ex) {
			reportError(ex.getMessage());
		}
	}

	/**
	 * Gets the current path.
	 */
	public File getCurrentPath()
	{
		return currentpath;
	}

	/**
	 * Reports location.
	 */
	public void reportLocation(int uid, int line)
	{
		// Queued so updateLocation runs on the Swing event thread with the view changes.
		SwingUtilities.invokeLater(new Dispatch(uid, line)
		{
			public void run()
			{
				updateLocation(val, intobj);
			}
		});
	}
	
	/**
	 * Used for a breakpoint hit; the location update is queued before the breakpoint handling, and
	 * invokeLater keeps that order.
	 */
	public void reportLocation(int uid, int line, int bpuid)
	{
		SwingUtilities.invokeLater(new Dispatch(uid, line)
		{
			public void run()
			{
				updateLocation(val, intobj);
			}
		});
		SwingUtilities.invokeLater(new Dispatch(bpuid)
		{
			public void run()
			{
				handleBreakpoint(val);
			}
		});
	}
	
	private void updateLocation(int uid, int line)
	{
		this.uid = uid;
		this.line = line;
		// While stopped, frames are requested; shutdown passes -1 for both, which clears the
		// highlight when no context has UID -1.
		if (isActive()) {
			try {
				connection.requestFrames();
			} catch (IOException ex) {
				reportError(ex.getMessage());
			}
			status_line.updateMessage("Stopped.");
		} else {
			status_line.updateMessage("Session terminated.");
		}
		selectLine(this.uid, this.line, true);
	}

	/**
	 * Selects the line where the current PC is located.
	 */
	private void selectLine(int uid, int line, boolean pcline)
	{
		Context ctx;
		Integer ctxid;
		
		ctx = null;
		ctxid = new Integer(uid);
		if (map.containsKey(ctxid)) {
			ctx = (Context)map.get(ctxid);
			if (ctx.isShown()) {
				tabs.setSelectedComponent(ctx.getView());
			} else {
				tabs.add(ctx.getTitle(), ctx.getView());
				tabs.setSelectedComponent(ctx.getView());
			}
			// Only one context carries a highlight; the previous one is cleared when another takes
			// over.
			if (ctx != select_context && select_context != null) {
				select_context.selectLine(-1, null);
			}
			ctx.selectLine(line, pcline ? current_line_color : frame_line_color);
		} else {
			if (select_context != null) {
				select_context.selectLine(-1, null);
			}
		}
		// Becomes null for an unknown UID, so the next call has nothing to clear.
		select_context = ctx;
	}
	
	private void handleBreakpoint(int bpuid)
	{
		// The cursor breakpoint is disabled on a hit instead of being announced, so run-to-cursor
		// stops once; cursor_bp keeps its UID for the next cursorExec.
		if (bpuid == cursor_bp) {
			try {
				connection.enableBreakPoint(cursor_bp, false);
			} catch (IOException ex) {
				reportError(ex.getMessage());
			}
		} else {
			status_line.updateMessage("Breakpoint hit.");
		}
	}
	
	/**
	 * Adds the specified context to this debugging session.
	 */
	public void addContext(int uid)
	{
		// Without a path, the target is asked for the contents.
		SwingUtilities.invokeLater(new Dispatch(uid, null)
		{
			public void run()
			{
				handleContext(val, (String)obj);
			}
		});
	}
	
	/**
	 * Adds the specified context to this debugging session.
	 */
	public void addContext(int uid, String path)
	{
		SwingUtilities.invokeLater(new Dispatch(uid, path)
		{
			public void run()
			{
				handleContext(val, (String)obj);
			}
		});
	}
	
	private void handleContext(int uid, String path)
	{
		BreakPoint bp;
		Context ctx;
		Integer ctxid;
		File ctxpath;
		Iterator ci;
		
		ctxid = new Integer(uid);
		// A second report for a known UID is ignored.
		if (!map.containsKey(ctxid)) {
			ctxpath = null;
			// If the context came with a path, try to see if it's already
			// loaded in this session
			if (path != null) {
				ctxpath = new File(path);
				// The first target path seeds currentpath when no file has been opened.
				if (currentpath == null) {
					currentpath = ctxpath.getParentFile();
				}
				for (ci = contexts.iterator(); ci.hasNext(); ) {
					ctx = (Context)ci.next();
					// A file opened before the target knew it takes the target UID, and its stored
					// breakpoints are sent with their own UIDs.
					if (ctx.getFile() != null && ctx.getFile().equals(ctxpath)) {
						ctx.setUID(uid);
						map.put(ctxid, ctx);
						try {
							// The iterator variable is reused; the outer loop ends at the return
							// below.
							for (ci = ctx.listBreakPoints(); ci.hasNext(); ) {
								bp = (BreakPoint)ci.next();
								connection.setBreakPoint(ctx.getUID(), bp.line, bp.uid, bp.cond);
							}
						} catch (IOException ex) {
							reportError(ex.getMessage());
						}
						return;
					}
				}
			}
			// Request the contents from the target, unless the file
			// is available locally
			try {
				// No path: fetch contents; path on disk: load it; path missing locally: fetch
				// contents and title with the path.
				if (ctxpath == null) {
					connection.requestContents(uid);
					map.put(ctxid, ctx = new Context(uid));
				} else if (ctxpath.exists()) {
					map.put(ctxid, ctx = new Context(uid, ctxpath));
				} else {
					connection.requestContents(uid);
					map.put(ctxid, ctx = new Context(uid, path));
				}
				// A failing request or file read throws before map.put, so nothing is registered.
				contexts.add(ctx);
			} catch (IOException ex) {
				reportError(ex.getMessage());
			}
		}
	}
	
	/**
	 * This is the method that takes care of setting the content of a context.
	 */
	public void reportContents(int uid, String contents)
	{
		SwingUtilities.invokeLater(new Dispatch(uid, contents)
		{
			public void run()
			{
				handleContents(val, (String)obj);
			}
		});
	}
	
	private void handleContents(int uid, String contents)
	{
		Context ctx;
		Integer ctxid;
		
		ctxid = new Integer(uid);
		// Contents for an unknown UID are dropped; a known context appends them and refreshes its
		// list if shown.
		if (map.containsKey(ctxid)) {
			ctx = (Context)map.get(ctxid);
			try {
				ctx.loadContents(contents);
			} catch (IOException ex) {
				reportError(ex.getMessage());
			}
		}
	}

	/**
	 * Reports an error.
	 */
	public void reportError(String message)
	{
		SwingUtilities.invokeLater(new Dispatch(message)
		{
			public void run()
			{
				handleError((String)obj);
			}
		});
	}
	
	private void handleError(String message)
	{
		status_line.updateMessage(message);
		JOptionPane.showMessageDialog(view,
			message,
			"Error",
			JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Reports a message.
	 * Called when a remote debugger/interpreter sends a message.
	 */
	public void reportMessage(int uid, int line, String message)
	{
		SwingUtilities.invokeLater(new Dispatch(uid, line, message)
		{
			public void run()
			{
				handleMessage(val, intobj, (String)obj);
			}
		});
	}
	
	public void handleMessage(int uid, int line, String message)
	{
		Integer ctxid;
		String ctxname;
		String output;
		
		ctxid = new Integer(uid);
		if (map.containsKey(ctxid)) {
			// Uses the context title, e.g. [foo.c:12] text.
			ctxname = map.get(ctxid).toString();
		} else {
			ctxname = "(Unknown context)";
		}
		output = "[" + ctxname + ":" + line + "] " + message;
		// Goes to both the log window stream and the status line.
		logger.println(output);
		status_line.updateMessage(output);
	}
	
	/**
	 * Reports frames.
	 */
	public void reportFrames(String frames)
	{
		Document doc;
		
		// Parsed on the calling thread; after a failure the error is already reported and the
		// frames are dropped.
		if ((doc = parseXml(frames)) != null) {
			SwingUtilities.invokeLater(new Dispatch(doc)
			{
				public void run()
				{
					handleFrames((Document)obj);
				}
			});
		}
	}
	
	private void handleFrames(Document frames)
	{
		// New frames empty every cached locals and globals document before the frame list updates.
		locals.clear();
		globals.clear();
		frames_list.updateFrames(frames);
	}

	/**
	 * Reports locals.
	 */
	public void reportLocals(int frdepth, String locals)
	{
		Document doc;
		
		if ((doc = parseXml(locals)) != null) {
			SwingUtilities.invokeLater(new Dispatch(frdepth, doc)
			{
				public void run()
				{
					handleLocals(val, (Document)obj);
				}
			});
		}
	}
	
	private void handleLocals(int frdepth, Document locals)
	{
		if (frdepth >= 0) {
			// The cache grows with null padding; depth 3 into an empty cache gives size 4, and
			// valueChanged treats null slots as missing.
			if (frdepth >= this.locals.size()) {
				this.locals.setSize(frdepth + 1);
			}
			this.locals.setElementAt(locals, frdepth);
	
			// The tree updates only if that frame is still the one selected.
			if (frdepth == frames_list.getSelectedDepth()) {
				vars_tree.updateLocals(locals);
			}
		}
	}

	/**
	 * Reports globals.
	 */
	public void reportGlobals(int elf, String globals)
	{
		Document doc;
		
		if ((doc = parseXml(globals)) != null) {
			SwingUtilities.invokeLater(new Dispatch(elf, doc)
			{
				public void run()
				{
					handleGlobals(val, (Document)obj);
				}
			});
		}
	}
	
	private void handleGlobals(int elf, Document globals)
	{
		if (elf >= 0) {
			// Grows and fills like handleLocals, keyed by ELF id.
			if (elf >= this.globals.size()) {
				this.globals.setSize(elf + 1);
			}
			this.globals.setElementAt(globals, elf);

			if (elf == frames_list.getSelectedElf()) {
				vars_tree.updateGlobals(globals);
			}
		}
	}
	
	/**
	 * Parse XML data.
	 */
	private Document parseXml(String data)
	{
		StringReader dsr;
		DocumentBuilderFactory dbf;
		
		dsr = new StringReader(data);
		try {
			dbf = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities in the remote data
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// Any failure is reported and null returned, so callers test for null.
			return dbf.newDocumentBuilder().
				parse(new InputSource(dsr));
		} catch (ParserConfigurationException ex) {
			reportError(ex.getMessage());
		} catch (SAXException ex) {
			reportError(ex.getMessage());
		} catch (IOException ex) {
			reportError(ex.getMessage());
		}
		
		return null;
	}
	
	/**
	 * Called when a remote debugger/interpreter has terminated the execution.
	 */
	public void shutdown()
	{
		SwingUtilities.invokeLater(new Dispatch()
		{
			public void run()
			{
				// Location -1 clears the highlight and the status line reads Session terminated
				// once the connection is inactive.
				updateLocation(-1, -1);
			}
		});
	}
	
	/**
	 * Adds (puts) a breakpoint on the current line of the current context.
	 */
	public void addBreakPoint()
	{
		addBreakPoint(null);
	}
	
	/**
	 * Adds (puts) a breakpoint on the current line of the current context.
	 */
	public void addBreakPoint(String cond)
	{
		Context ctx;
		int line;
		
		ctx = getCurrentContext();
		// Needs a shown context with a selected line.
		if (ctx != null && (line = ctx.getCurrentLine()) != -1) {
			ctx.addBreakPoint(line, breakpoint_uid, cond);
			// With no active target the breakpoint stays in the context only and is sent when
			// handleContext matches the file.
			if (isActive()) {
				try {
					connection.setBreakPoint(ctx.getUID(), line, breakpoint_uid, cond);
				} catch (IOException ex) {
					reportError(ex.getMessage());
				}
			}
			// The UID advances even when nothing was sent, so each breakpoint keeps a distinct
			// UID.
			++breakpoint_uid;
		}
	}
	
	/**
	 * Removes (unputs) a breakpoint from the current line of the current context.
	 */
	public void removeBreakPoint()
	{
		Context ctx;
		int uid, line;
		
		ctx = getCurrentContext();
		if (ctx != null && (line = ctx.getCurrentLine()) != -1) {
			if ((uid = ctx.removeBreakPoint(line)) != -1 && isActive()) {
				try {
					// Removal reaches the target as disabling that UID.
					connection.enableBreakPoint(uid, false);
				} catch (IOException ex) {
					reportError(ex.getMessage());
				}
			}
		}
	}
	
	/**
	 * Enables or disables a breakpoint from the current line of the current context.
	 */
	public void enableBreakPoint(boolean enable)
	{
		Context ctx;
		int uid, line;
		
		ctx = getCurrentContext();
		if (ctx != null && (line = ctx.getCurrentLine()) != -1) {
			if ((uid = ctx.enableBreakPoint(line, enable)) != -1 && isActive()) {
				try {
					connection.enableBreakPoint(uid, enable);
				} catch (IOException ex) {
					reportError(ex.getMessage());
				}
			}
		}
	}
	
	/**
	 * Breaks the execution.
	 */
	public void breakExec()
	{
		if (isActive()) {
			try {
				connection.breakExec();
			} catch (IOException ex) {
				reportError(ex.getMessage());
			}
		}
	}

	/**
	 * Steps the debugging session.
	 */
	public void stepExec()
	{
		if (isActive()) {
			// The status reads Running until the next reportLocation.
			status_line.updateMessage("Running.");
			try {
				connection.stepExec();
			} catch (IOException ex) {
				reportError(ex.getMessage());
			}
		}
	}
	
	/**
	 * Like step but steps over the call.
	 */
	public void nextExec()
	{
		if (isActive()) {
			status_line.updateMessage("Running.");
			try {
				connection.nextExec();
			} catch (IOException ex) {
				reportError(ex.getMessage());
			}
		}
	}
	
	/**
	 * Puts a temporary breakpoint on the current selected line and continues
	 * the execution.
	 */
	public void cursorExec()
	{
		Context ctx;
		int line;

		if (isActive()) {
			ctx = getCurrentContext();
			if (ctx != null && (line = ctx.getCurrentLine()) != -1) {
				// One UID serves every run-to-cursor; it is sent with the new line and enabled
				// again because handleBreakpoint disabled it after the last hit.
				if (cursor_bp == -1) {
					cursor_bp = breakpoint_uid++;
				}
				status_line.updateMessage("Running.");
				try {
					connection.setBreakPoint(ctx.getUID(), line, cursor_bp, null);
					connection.enableBreakPoint(cursor_bp, true);
					// The cursor breakpoint is never added to the context, so no icon appears.
					connection.continueExec();
				} catch (IOException ex) {
					reportError(ex.getMessage());
				}
			}
		}
	}
	
	/**
	 * Starts or continues the execution until the next breakpoint.
	 */
	public void continueExec()
	{
		if (isActive()) {
			status_line.updateMessage("Running.");
			try {
				connection.continueExec();
			} catch (IOException ex) {
				reportError(ex.getMessage());
			}
		}
	}
	
	/**
	 * Terminates the execution.
	 */
	public void terminateExec()
	{
		// Does nothing without an active connection, which lets closeSession call it in any state.
		if (isActive()) {
			try {
				connection.terminateExec();
			} catch (IOException ex) {
				reportError(ex.getMessage());
			}
		}
	}
}
