/*
 * Shows debugger variables as a Swing tree with fixed "Locals" and "Globals" branches, refreshed
 * from XML documents whose root element is "variables". Each update marks a branch's whole subtree
 * invalid, walks the XML with fillTree, and then calls purgeTree to remove whatever is still
 * invalid. fillTree reuses or creates nodes through setNode, setChildNode and setChildNodeValue,
 * each of which marks the node it returns as valid, so tree nodes that persist across updates stay
 * in place. All structural changes go through the DefaultTreeModel so the JTree is notified.
 */
package edb;

import java.util.Enumeration;
import java.util.HashMap;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class VarTree extends JTree {

	DefaultMutableTreeNode	root;
	DefaultTreeModel	model;
	
	/**
	 * Tree node whose user object is its name, with an optional value and a valid flag used by the
	 * mark-and-sweep refresh; ident nodes render with "->" instead of ": ".
	 */
	private class VarTreeNode extends DefaultMutableTreeNode {
		
		private boolean	valid = true;
		private String	value = null;
		private boolean ident = false;

		public VarTreeNode(String name) {
			super(name);
		}
		
		public void markValid() {
			valid = true;
		}
		
		public boolean isValid() {
			return valid;
		}
		
		/**
		 * The cast holds because every node inserted below Locals and Globals in this class is a
		 * VarTreeNode.
		 */
		public void invalidateAll() {
			valid = false;
			
			Enumeration childEnum = children();
			while (childEnum.hasMoreElements())
				((VarTreeNode)childEnum.nextElement()).invalidateAll();
		}
		
		public void setIdent(boolean ident) {
			this.ident = ident;
		}
		
		public boolean isIdent() {
			return ident;
		}
		
		public String getValue() {
			return value;
		}
		
		public void setValue(String value) {
			this.value = value;
		}
		
		public String getName() {
			return (String)getUserObject();
		}
		
		public void setName(String name) {
			setUserObject(name);
		}
		
		/**
		 * For example, name "x" with value "5" gives "x: 5", ident "p" with no value gives "p->",
		 * and an unnamed list slot shows only its value.
		 */
		public String toString() {
			String nameSep = ident ? "->" : ": ";
			String name = getName();
			
			if (name == null)
				return value == null ? "" : value;
			else
				return value == null ? 
					name + nameSep :
					name + nameSep + value;
		}
	}

	/**
	 * Maps Integer context ids to objects whose toString names the context inside mproc values;
	 * the map is supplied by the caller.
	 */
	HashMap contexts;
	
	public VarTree(HashMap contexts) {
		super(new DefaultTreeModel(new DefaultMutableTreeNode("Variables")));

		this.contexts = contexts;
		model = (DefaultTreeModel)getModel();
		root = (DefaultMutableTreeNode)model.getRoot();

		// Locals must be child 0 and Globals child 1, because updateLocals and updateGlobals fetch
		// them by these indices.
		model.insertNodeInto(new VarTreeNode("Locals"), root, 0);
		model.insertNodeInto(new VarTreeNode("Globals"), root, 1);

		setShowsRootHandles(true);
		// Row 0 is the root, so expanding it makes both branches visible at once.
		expandRow(0);
		
		// A renderer with every icon cleared shows only the text produced by toString.
		DefaultTreeCellRenderer r = new DefaultTreeCellRenderer();
		r.setLeafIcon(null);
		r.setClosedIcon(null);
		r.setOpenIcon(null);
		setCellRenderer(r);
	}

	public void updateLocals(Document doc) {
		VarTreeNode node = (VarTreeNode)root.getChildAt(0);

		// Mark-and-sweep: invalidate the whole branch, let fillTree re-mark the nodes it still
		// finds, then purge the rest.
		node.invalidateAll();		
		node.markValid();
		Element docnode = doc.getDocumentElement();
		// Normalizing merges adjacent text nodes, so getFirstChild on a value element returns all
		// of its text.
		docnode.normalize();

		// If the root is not "variables", nothing is re-marked and purgeTree empties the branch.
		if (docnode.getNodeName().equals("variables"))
			fillTree(node, -1, docnode.getFirstChild());
		
		purgeTree(node);
	}
	
	public void updateGlobals(Document doc) {
		VarTreeNode node = (VarTreeNode)root.getChildAt(1);

		node.invalidateAll();		
		node.markValid();

		Element docnode = doc.getDocumentElement();
		docnode.normalize();

		if (docnode.getNodeName().equals("variables"))
			fillTree(node, -1, docnode.getFirstChild());
			
		purgeTree(node);
	}
	
	private void purgeTree(VarTreeNode node) {
		// Children are copied first because removeNodeFromParent shifts the indices of the
		// remaining children during the loop.
		VarTreeNode[] children = new VarTreeNode[node.getChildCount()];
		
		for (int i = 0; i < children.length; ++i)
			children[i] = (VarTreeNode)node.getChildAt(i);

		// An invalid child is removed together with its subtree, so only valid children need
		// recursion.
		for (int i = 0; i < children.length; ++i)
			if (children[i].isValid())
				purgeTree(children[i]);
			else
				model.removeNodeFromParent(children[i]);
	}

	/**
	 * Matches children by name; a match keeps its old value until fillTree stores a new one.
	 */
	private VarTreeNode setNode(VarTreeNode node, String name) {
		Enumeration childEnum = node.children();

		while (childEnum.hasMoreElements()) {
			VarTreeNode cur = (VarTreeNode)childEnum.nextElement();
				
			if (name.equals(cur.getName())) {
				cur.markValid();
				return cur;
			}
		}
		
		VarTreeNode newNode;
		model.insertNodeInto(newNode = new VarTreeNode(name),
			node, node.getChildCount());
		model.nodeChanged(node);
		return newNode;
	}

	private void setNodeValue(VarTreeNode node, String value) {
		node.setValue(value);
		node.markValid();
		model.nodeChanged(node);
	}

	/**
	 * Pads the node with unnamed children up to index, so index 2 on an empty node creates three;
	 * the reused slot gets the new name and its value is cleared.
	 */
	private VarTreeNode setChildNode(VarTreeNode node, String name, int index) {
		while (node.getChildCount() <= index) {
			model.insertNodeInto(new VarTreeNode(null),
				node, node.getChildCount());
			model.nodeChanged(node);
		}

		VarTreeNode cnode = (VarTreeNode)node.getChildAt(index);
		cnode.setName(name);
		cnode.setValue(null);
		cnode.setIdent(false);
		cnode.markValid();
		model.nodeChanged(cnode);
		return cnode;
	}

	/**
	 * Same padding as setChildNode, but the slot becomes an unnamed value leaf.
	 */
	private VarTreeNode setChildNodeValue(VarTreeNode node, String value, int index) {
		while (node.getChildCount() <= index) {
			model.insertNodeInto(new VarTreeNode(null),
				node, node.getChildCount());
			model.nodeChanged(node);
		}
		
		VarTreeNode cnode = (VarTreeNode)node.getChildAt(index);
		cnode.setName(null);
		cnode.setValue(value);
		cnode.markValid();
		model.nodeChanged(cnode);
		return cnode;
	}
	
	// A fillIndex of -1 stores values on the node itself; otherwise they go
	// into consecutive unnamed children starting at fillIndex.
	private void fillTree(VarTreeNode node, int fillIndex, Node child) {
		// Non-element siblings, such as whitespace text, are skipped.
		for (; child != null; child = child.getNextSibling()) {
			if (child.getNodeType() != Node.ELEMENT_NODE)
				continue;

			// A var gets a named child filled directly (-1); a list or object at -1 spreads its
			// items into slots from 0, otherwise it takes a labelled slot such as "(LIST)" whose
			// items go into slots from 0.
			if (child.getNodeName().equals("var"))
				fillTree(setNode(node, ((Element)child).getAttribute("name")), -1, child.getFirstChild());
			else if (child.getNodeName().equals("list"))
				if (fillIndex == -1)
					fillTree(node, 0, child.getFirstChild());
				else
					fillTree(setChildNode(node, "(LIST)", fillIndex++), 0,
						child.getFirstChild());
			else if (child.getNodeName().equals("object"))
				if (fillIndex == -1)
					fillTree(node, 0, child.getFirstChild());
				else
					fillTree(setChildNode(node, "(" + ((Element)child).getAttribute("type") + ")", fillIndex++), 0,
						child.getFirstChild());
			else if (child.getNodeName().equals("int")
				|| child.getNodeName().equals("long")
				|| child.getNodeName().equals("double")) {
				// Missing text gives "(null)"; for example, a var "a" holding a list of ints 1 and
				// 2 gives unnamed children "1" and "2" under "a".
				String val = child.getFirstChild() == null ?
					"(null)" : child.getFirstChild().getNodeValue();

				if (fillIndex == -1)
					setNodeValue(node, val);
				else
					setChildNodeValue(node, val, fillIndex++);
			} else if (child.getNodeName().equals("string")) {
				String val = child.getFirstChild() == null ?
					"(null)" : "\"" + child.getFirstChild().getNodeValue() + "\"";

				if (fillIndex == -1)
					setNodeValue(node, val);
				else
					setChildNodeValue(node, val, fillIndex++);
			} else if (child.getNodeName().equals("true")) {
				if (fillIndex == -1)
					setNodeValue(node, "true");
				else
					setChildNodeValue(node, "true", fillIndex++);
			} else if (child.getNodeName().equals("false")) {
				if (fillIndex == -1)
					setNodeValue(node, "false");
				else
					setChildNodeValue(node, "false", fillIndex++);
			} else if (child.getNodeName().equals("pointer")) {
				// For example, text "0x10" with length "4" becomes "0x10(4 bytes)".
				String val = child.getFirstChild().getNodeValue();
 
				if (((Element)child).hasAttribute("length"))
					val = val + "(" + ((Element)child).getAttribute("length") + " bytes)";

				if (fillIndex == -1)
					setNodeValue(node, val);
				else
					setChildNodeValue(node, val, fillIndex++);
			} else if (child.getNodeName().equals("ident")) {
				// An ident always gets a positional child (slot 0 in direct mode), and its
				// contents are stored directly on that child.
				VarTreeNode nnode;

				if (fillIndex == -1)
					nnode = setChildNode(node, ((Element)child).getAttribute("name"), 0);
				else
					nnode = setChildNode(node, ((Element)child).getAttribute("name"), fillIndex++);

				nnode.setIdent(true);
				fillTree(nnode, -1, child.getFirstChild());
			} else if (child.getNodeName().equals("mproc")) {
				// With entry and module this gives "<name in entry@module>"; with context and
				// line, the context name comes from the contexts map, or "(Unknown context)" if
				// the map has no entry for that id.
				String val = child.getFirstChild().getNodeValue();

				if (((Element)child).hasAttribute("entry")
						&&((Element)child).hasAttribute("module"))
					val = "<" + val + " in " + ((Element)child).getAttribute("entry") +
						"@" + ((Element)child).getAttribute("module") + ">";
				else if (((Element)child).hasAttribute("context")
						&& ((Element)child).hasAttribute("line")) {
					// The key is an Integer to match the map's keys; a non-numeric attribute
					// throws NumberFormatException.
					Integer contextid = new Integer(((Element)child).getAttribute("context"));
					String context;

					if (contexts.containsKey(contextid))
						context = contexts.get(contextid).toString();
					else
						context = "(Unknown context)";

					val = "<" + val + " in " + context + "@"
						+ (Integer.parseInt(((Element)child).getAttribute("line")) + 1) + ">";
				}

				if (fillIndex == -1)
					setNodeValue(node, val);
				else
					setChildNodeValue(node, val, fillIndex++);
			}
		}
	}
}
