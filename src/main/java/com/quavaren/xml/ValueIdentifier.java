package com.quavaren.xml;

/**
 * Names one value of an XML item: the text of an element, an attribute of an element, or an
 * attribute of the item element itself. Names are matched as written, prefixes included.
 */
public class ValueIdentifier {

    private final String _element;
    private final String _attribute;

    public ValueIdentifier(String element) {
        this(element, null);
    }

    public ValueIdentifier(String element, String attribute) {
        _element = element;
        _attribute = attribute;
    }

    /**
     * The given attribute of the item element itself.
     */
    public static ValueIdentifier valueIdentifierForItemAttribute(String attribute) {
        return new ValueIdentifier(null, attribute);
    }

    String getElement() {
        return _element;
    }

    String getAttribute() {
        return _attribute;
    }

    boolean isItemAttribute() {
        return _element == null;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ValueIdentifier)) {
            return false;
        }
        final ValueIdentifier other = (ValueIdentifier) o;
        return equal(_element, other._element) && equal(_attribute, other._attribute);
    }

    @Override
    public int hashCode() {
        return (_element == null ? 0 : _element.hashCode()) * 31
                + (_attribute == null ? 0 : _attribute.hashCode());
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
