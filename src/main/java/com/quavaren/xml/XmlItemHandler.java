package com.quavaren.xml;

import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler that collects the values of repeated items.
 */
public abstract class XmlItemHandler extends DefaultHandler {

    public abstract int size();

    /**
     * The value of the given item, or null when the item does not hold it.
     */
    public abstract String getValueForIndex(int index, ValueIdentifier identifier);
}
