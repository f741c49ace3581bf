/*
 * Holds a warning code and an ordered list of string arguments, appended one at a time and read
 * back by index.
 */
package com.renvozo.iwlib;

import java.util.Vector;

public class Warning
{
    private String code;
    private Vector arg;
    
    public Warning(String code)
    {
        this.code = code;
        arg = new Vector();
    }
    
    public void addArg(String val)
    {
        arg.addElement(val);
    }
    
    public String getCode()
    {
        return code;
    }
    
    public long getArgc()
    {
        return arg.size();
    }
    
    public String getArg(int i)
    {
        // An index outside 0..getArgc()-1 makes Vector.elementAt throw.
        return (String)arg.elementAt(i);
    }
}
