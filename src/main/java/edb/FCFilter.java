/*
 * File chooser filter that passes every entry that is not a regular file, such as a directory, and
 * keeps a regular file only when its path matches the pattern.
 */
package edb;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.filechooser.FileFilter;

public class FCFilter extends FileFilter
{
	private Pattern          pat;
	private String           description;

	
	public FCFilter (Pattern pattern)
	{
		pat = pattern;
	}
	
	
	public FCFilter (Pattern pattern, String desc)
	{
		pat = pattern;
		description = desc;
	}


	public boolean accept (File f)
	{
		Matcher          m;
		
		try {
			if (!f.isFile ()) {
				return true;
			}

			// matches() must cover the whole canonical path, not just part of it; a path that
			// cannot be made canonical causes the file to be rejected.
			m = pat.matcher (f.getCanonicalPath ());
		} catch (IOException e) {
			return false;
		}

		return m.matches ();
	}


	public String getDescription ()
	{
		return description;
	}
}
