/*
 * Runnable that carries an object, a code and an int into an anonymous subclass that overrides
 * run. The base run does nothing, and fields a constructor does not set keep their defaults.
 */
package edb;

public class Dispatch implements Runnable
{
	protected Object		obj;
	protected int			val;
	protected int			intobj;

	public Dispatch (Object obj)
	{
		this.obj = obj;
	}

	public Dispatch (int code)
	{
		this.val = code;
	}
	
	public Dispatch (int code, Object obj)
	{
		this.obj = obj;
		this.val = code;
	}

	public Dispatch (int code, int int_obj)
	{
		this.intobj = int_obj;
		this.val = code;
	}

	public Dispatch (int code, int int_obj, Object obj)
	{
		this.intobj = int_obj;
		this.val = code;
		this.obj = obj;
	}
	

	public Dispatch ()
	{
		this.obj = null;
	}

	public void run ()
	{
	}
}
