/*
 * Shows a call stack as a Swing list by reading an XML document whose root is stack and whose
 * frame children each describe one frame. Each frame element becomes a Frame object whose label
 * combines its depth, its text, a context name and its one-based line. The context name is looked
 * up by id in a map supplied by the caller. The selection index is saved before the list is
 * rebuilt and restored afterwards.
 */
package edb;

import java.util.HashMap;

import javax.swing.DefaultListModel;
import javax.swing.JList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Extends JList to display the call stack.
 */
public class FrameList extends JList {
  /**
   * Holds one stack entry; JList shows each value through toString, so title is the visible label
   * while the ints stay available to callers.
   */
  public class Frame {
    private String title;
    private int context;
    private int line;
    private int depth;
    private int elf;

    public Frame(String title, int context, int line, int depth, int elf) {
      this.context = context;
      this.line = line;
      this.title = title;
      this.depth = depth;
      this.elf = elf;
    }

    public int getContext() {
      return context;
    }

    public int getDepth() {
      return depth;
    }

    public int getElf() {
      return elf;
    }

    public int getLine() {
      return line;
    }

    public String toString() {
      return title;
    }
  }

  /**
   * Context id to context object map taken from the constructor; keys must be Integer for the
   * lookups in updateFrames to hit, and entries are named by their toString.
   */
  private HashMap contexts;

  /**
   * Construct a list that allows selection of stack frames.
   */
  public FrameList(HashMap contexts) {
    super(new DefaultListModel());
    this.contexts = contexts;
  }

  /**
   * Return selected depth.
   */
  public int getSelectedDepth() {
    Frame frame = (Frame) getSelectedValue();
    if (frame != null) {
      return frame.getDepth();
    }
    // Minus one signals no selection, the same value JList uses for an empty selection index.
    return -1;
  }

  /**
   * Return selected elf id.
   */
  public int getSelectedElf() {
    Frame frame = (Frame) getSelectedValue();
    if (frame != null) {
      return frame.getElf();
    }
    return -1;
  }

  /**
   * Return selected frame.
   */
  public Frame getSelectedFrame() {
    return ((Frame) getSelectedValue());
  }

  /**
   * Update call stack contents.
   */
  public int updateFrames(Document data) {
    int num_frames = 0;

    // Saved before clear, because clearing the model drops the selection.
    int selected = getSelectedIndex();

    // Get current model
    DefaultListModel model = (DefaultListModel) getModel();
    model.clear();

    Element source = data.getDocumentElement();
    // Merges adjacent text nodes so a frame's first child holds its whole text.
    source.normalize();

    if (source.getNodeName().equals("stack")) {
      // Top level of stack component
      Node child = source.getFirstChild();
      while (child != null) {
        if (child.getNodeType() == Node.ELEMENT_NODE) {
          Element frame_elem = (Element) child;

          if (child.getNodeName().equals("frame")) {
            // Frame has text--add frame object
            Node text_node = child.getFirstChild();

            // Frames with no child node are skipped and are not counted.
            if (text_node != null) {
              // A missing attribute yields an empty string, and parseInt then throws
              // NumberFormatException, which leaves the list partly filled.
              int frame_depth = Integer.parseInt(frame_elem.getAttribute("depth"));
              int elf = Integer.parseInt(frame_elem.getAttribute("elf"));
              int context = Integer.parseInt(frame_elem.getAttribute("context"));
              int linenum = Integer.parseInt(frame_elem.getAttribute("line"));

              String node_text = text_node.getNodeValue();

              String context_name;
              // Boxes the id so it equals the Integer keys of the map.
              Integer c_id = new Integer(context);
              if (contexts.containsKey(c_id)) {
                context_name = contexts.get(c_id).toString();
              }
              else {
                context_name = "(Unknown context)";
              }

              String gen_line = String.valueOf(frame_depth) + ": " +
                                node_text + " in " + context_name +
                                ":" + String.valueOf(linenum+1);

              // Inserts at the frame's depth, so each depth must not exceed the number of frames
              // already added or DefaultListModel throws; depths 0, 1, 2 in order fill rows 0, 1,
              // 2.
              model.add(frame_depth, new Frame(gen_line, context,
                                               linenum, frame_depth, elf));
              num_frames++;
            }
          }
        }
        child = child.getNextSibling();
      }
    }

    // Restores the old index, or picks the first row when nothing was selected, so the top frame
    // is selected by default.
    setSelectedIndex((selected == -1) ? 0 : selected);

    // Returns the number of frames actually added, which excludes any element that was skipped.
    return num_frames;
  }
}
