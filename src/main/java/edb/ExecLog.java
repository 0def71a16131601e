/*
 * Keeps a launched process's text output in a Swing document capped at a configurable number of
 * characters, dropping the oldest text once the cap is passed. Reader threads pull chunks from
 * streams and post each chunk to the event dispatch thread, where it is appended. The cap is
 * stored in user preferences; a listener reloads it when the key changes, and the static helpers
 * read or write it by key.
 */
package edb;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

class ExecLog extends PlainDocument implements PreferenceChangeListener
{
    public static final String       MAXCOUNT = "errorlog_maxcount";
    public static final int          DEFAULT_COUNT = 4096;
    
    private int                      max_count;
    private Preferences              prefs;
    
    public ExecLog ()
    {
        prefs = Preferences.userNodeForPackage (ExecLog.class);

        max_count = prefs.getInt (MAXCOUNT, DEFAULT_COUNT);

        prefs.addPreferenceChangeListener (this);
    }


    /**
     * MAXCOUNT is the only recognized key; any other key returns null.
     */
    public static String getConfigParam (String key)
    {
        Preferences        p;
        
        p = Preferences.userNodeForPackage (ExecLog.class);

        if (key.equals (MAXCOUNT)) {
            return String.valueOf (p.getInt (MAXCOUNT, DEFAULT_COUNT));
        }

        return null;
    }


    /**
     * Unknown keys and values that do not parse as integers are ignored without error.
     */
    public static void setConfigParam (String key, String val)
    {
        Preferences         p;
        
        p = Preferences.userNodeForPackage (ExecLog.class);
        
        try {
            if (key.equals (MAXCOUNT)) {
                p.putInt (MAXCOUNT, Integer.parseInt (val));
            }
        } catch (Exception e) {
        }
    }


    public void preferenceChange (PreferenceChangeEvent evt)
    {
        if (evt.getKey ().equals (MAXCOUNT)) {
            max_count = prefs.getInt (MAXCOUNT, DEFAULT_COUNT);
        }
    }
    
    
    /**
     * Trims from the front after inserting, so the cap holds after each call. With a cap of 4096,
     * a length of 4000 and 200 new characters, the length reaches 4200 and the first 104
     * characters are removed.
     */
    public void appendContents (String str)
    {
        int          offset;
        
        offset = getLength ();
        try {
            insertString (offset, str, null);

            offset += str.length ();
            
            if (offset > max_count) {
                remove (0, offset - max_count);
            }
            
        } catch (BadLocationException e) {
        }
    }

    
    private class DispatchStr implements Runnable
    {
        private String            str;
        
        public DispatchStr (String str)
        {
            this.str = str;
        }
    
        public void run ()
        {
            appendContents (str);
        }
    }
    

    private class StreamPass implements Runnable
    {
        private InputStream istream;

        public StreamPass (InputStream istream)
        {
            this.istream = istream;
        }

        /**
         * Reads up to 1024 characters at a time until end of stream, then closes the stream; a
         * read error is printed to standard error and ends the loop.
         */
        public void run ()
        {
            char             buf[];
            int              count;
            InputStreamReader r;

            try {
                buf = new char[1024];
                r = new InputStreamReader (istream);
                
                while ((count = r.read (buf, 0, buf.length)) != -1) {
                    // Each chunk is copied into its own string and appended on the event dispatch
                    // thread; invokeLater keeps the chunks of one stream in order.
                    SwingUtilities.invokeLater (new DispatchStr (new String (buf, 0, count)));
                }

                istream.close ();
            } catch (IOException e) {
                System.err.println ("Error reading from error stream<" + e.getMessage () + ">");
            }
        }
    }

    
	public void attachInputStream (InputStream istream)
    {
		Thread thread;

		thread = new Thread (new StreamPass (istream));
		thread.start ();
	}
	

    public void println (String str)
    {
        appendContents (str + "\n");
    }
}
