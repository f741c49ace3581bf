package com.renvozo.iwlib;

import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * One element of a server reply, read with the JDK's DOM parser.
 */
public class Ixml
{
    private Element element;

    private Ixml(Element element)
    {
        this.element = element;
    }

    /**
     * Returns the root element, or null where the text is not XML.
     */
    public static Ixml parse(String src)
    {
        try
        {
            InputSource in = new InputSource(new StringReader(src));
            return new Ixml(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
        }
        catch(Exception e)
        {
            IW.log("Ixml: not XML - "+e.toString());
            return null;
        }
    }

    /**
     * The direct child elements of that name, in order; an empty array where none.
     */
    public Ixml[] subtags(String name)
    {
        Vector list = new Vector();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name))
                list.addElement(new Ixml((Element)n));
        }
        Ixml res[] = new Ixml[list.size()];
        list.copyInto(res);
        return res;
    }

    public String subtagValue(String name)
    {
        Ixml l[] = subtags(name);
        if (l.length == 0)
            return "";
        return l[0].getVal();
    }

    public long subtagValueInt(String name)
    {
        return Util.atoi(subtagValue(name));
    }

    public String getVal()
    {
        return element.getTextContent();
    }

    public long getValInt()
    {
        return Util.atoi(getVal());
    }

    public static String StringReplace(String src, String from, String to)
    {
        return src.replace(from, to);
    }
}
