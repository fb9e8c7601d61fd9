/*
 * Violation read from the attributes of an XML element and exposed through IViolation; toString
 * renders it as, for example, a violates b (3).
 */
package com.miretra.foundation.layering.runtime.api;

import org.jdom.Element;

public class XmlViolation implements IViolation
{
    final String from;
    final String to;
    final String type;
    final String diagram;
    final boolean newViolation;
    final int weight;
    
    public XmlViolation(Element v)
    {
        this.from = v.getAttributeValue("from");
        this.to = v.getAttributeValue("to");
        this.type = v.getAttributeValue("type");
        this.diagram = v.getAttributeValue("diagram");
        // Boolean.parseBoolean yields true only for the text true in any letter case, so a missing
        // attribute reads as false; a missing or non-numeric weight makes parseInt throw.
        this.newViolation = Boolean.parseBoolean(v.getAttributeValue("new"));
        this.weight = Integer.parseInt(v.getAttributeValue("weight"));
    }
    
    public String getFrom()
    {
        return from;
    }

    public String getTo()
    {
        return to;
    }

    public boolean isNew()
    {
        return newViolation;
    }

    public String getDiagram()
    {
        return diagram;
    }

    public int getWeight()
    {
        return weight;
    }
    
    
    
    @Override
    public String toString()
    {
        return from+" violates "+to+" ("+weight+")";
    }
    
    
}
