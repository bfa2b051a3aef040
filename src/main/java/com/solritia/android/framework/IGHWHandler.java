/*
 * Base for registry handlers, holding a write-once identify and offering fresh reflective
 * instances and shallow clones.
 */
package com.solritia.android.framework;

public abstract class IGHWHandler implements Cloneable
{
	protected String identify = null;	
	
	abstract public boolean reload();
	abstract public boolean renewable();
	
	public String getIdentify()
	{
		return this.identify;
	}
	
	public void setIdentify(String identify)
	{
		// The identify can be set only once; later calls are ignored.
		if(this.identify != null)
		{
			return;
		}
		this.identify = identify;
	}
	
	public Object newInstance()
	{
		Object output = null;
		try
		{
			// Needs an accessible no-argument constructor; if that fails, null is returned.
			output = this.getClass().newInstance();
		}
		catch(IllegalAccessException e)
		{
			
		}
		catch(InstantiationException e)
		{
			
		}
		
		return output;
	}
	
	public Object clone()
	{
      IGHWHandler obj = null;

      try {
         // Object.clone copies fields shallowly, so the copy shares any referenced objects.
         obj = (IGHWHandler)super.clone();
      } catch(CloneNotSupportedException e) {
         obj = null; 
      }

      return obj;
    }
}
