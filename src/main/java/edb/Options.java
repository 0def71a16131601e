/*
 * Stores user settings in the Java Preferences node for this package. Default values come from a
 * defaults.xml resource that is parsed once when the class loads. A stored value wins over its
 * default, and set writes straight to the preferences node. Listeners registered here receive
 * change events from that same node.
 */
package edb;

import java.io.InputStream;
import java.net.URL;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Interface to user options.
 */
public class Options {

  /**
   * Preference key for the script tool command line, used by OptionsDlg.
   */
  public static final String EXEC_TOOL = "exec_tool";

  /**
   * Shared per-user node keyed by this class's package, so every caller reads and writes the same
   * store.
   */
  private static Preferences prefs = Preferences.userNodeForPackage(Options.class);
  /**
   * Null when the resource could not be loaded or parsed; get then has no defaults.
   */
  private static Document defaults;

  static {
    // Parse xml file that defines default properties
    URL res_url = Options.class.getResource("defaults.xml");
    try (InputStream data = res_url.openStream()) {
      DocumentBuilderFactory doc_fact = DocumentBuilderFactory.newInstance();
      DocumentBuilder doc_builder = doc_fact.newDocumentBuilder();
      // Any failure, including a missing resource, is caught below and leaves defaults null
      // instead of stopping class loading.
      defaults = doc_builder.parse(new InputSource(data));
    } catch (Exception e) {
      defaults = null;
    }
  }

  /**
   * Private so the class is used only through its static methods.
   */
  private Options() {
  }

  /**
   * Add a preference change listener.
   */
  public static void addPreferenceChangeListener(PreferenceChangeListener listener) {
    prefs.addPreferenceChangeListener(listener);
  }

  /**
   * Remove a preference change listener.
   */
  public static void removePreferenceChangeListener(PreferenceChangeListener listener) {
    prefs.removePreferenceChangeListener(listener);
  }

  /**
   * Add a preference to the store.
   */
  public static void set(String name, String value) {
    prefs.put(name, value);
  }

  /**
   * Get a preference from the user preferences.  If a preference
   * has not been set, the default value is returned.
   *
   * @return preference value
   */
  public static String get(String name) {
    // Scans only the root's direct children for the first pref element whose name attribute
    // matches; nested elements are not searched.
    String default_value = null;

    if (defaults != null) {
      // Find default value for this preference
      Element root_elem = defaults.getDocumentElement();

      Node child = root_elem.getFirstChild();
      while (child != null) {
        if (child.getNodeType() == Node.ELEMENT_NODE) {
          Element pref_elem = (Element) child;

          if (child.getNodeName().equals("pref") &&
              pref_elem.getAttribute("name").equals(name)) {
            // E.g. an element pref with name exec_tool supplies its value attribute when nothing
            // is stored under exec_tool.
            default_value = pref_elem.getAttribute("value");
            break;
          }
        }
        child = child.getNextSibling();
      }
    }

    // Preferences returns default_value when no stored value exists, so an unknown name without a
    // default returns null.
    return prefs.get(name, default_value);
  }
}
