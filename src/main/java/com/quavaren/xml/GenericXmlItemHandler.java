/*
 * A SAX handler that turns each item element into a map from ValueIdentifier to string, kept in
 * document order. Outside an item it only watches for the item element and for attributes of
 * enclosing elements. Inside one it records attribute values and captures the text of at most one
 * element at a time. startDocument clears everything, so one instance can be reused, and its
 * results reflect only the latest parse.
 */
package com.quavaren.xml;

import org.xml.sax.Attributes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects the expected values of every item element. A value is the first one found inside the
 * item. Outside values come from an element enclosing the items (such as {@code <day value>}) and
 * are given to every item inside it.
 */
public class GenericXmlItemHandler extends XmlItemHandler {

    private final String _itemElement;
    private final List<ValueIdentifier> _expectedValues;
    private final List<ValueIdentifier> _outsideValues;

    private final List<Map<ValueIdentifier, String>> _items = new ArrayList<>();
    private final Map<ValueIdentifier, String> _outside = new HashMap<>();
    private final StringBuilder _text = new StringBuilder();
    private Map<ValueIdentifier, String> _item;
    /**
     * The text value being captured, or null; while it is set, characters go into _text and the
     * item cannot close.
     */
    private ValueIdentifier _textValue;

    public GenericXmlItemHandler(String itemElement, List<ValueIdentifier> expectedValues) {
        this(itemElement, expectedValues, Collections.<ValueIdentifier>emptyList());
    }

    public GenericXmlItemHandler(String itemElement, List<ValueIdentifier> expectedValues,
                                 List<ValueIdentifier> outsideValues) {
        _itemElement = itemElement;
        _expectedValues = expectedValues;
        _outsideValues = outsideValues;
    }

    @Override
    public int size() {
        return _items.size();
    }

    @Override
    public String getValueForIndex(int index, ValueIdentifier identifier) {
        return _items.get(index).get(identifier);
    }

    @Override
    public void startDocument() {
        _items.clear();
        _outside.clear();
        _item = null;
        _textValue = null;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (_item == null) {
            if (qName.equals(_itemElement)) {
                // Copies the outside values as they stand now, so enclosing elements met later do
                // not change this item.
                _item = new HashMap<>(_outside);
                for (ValueIdentifier identifier : _expectedValues) {
                    if (identifier.isItemAttribute()) {
                        putFirst(identifier, attributes.getValue(identifier.getAttribute()));
                    }
                }
            } else {
                for (ValueIdentifier identifier : _outsideValues) {
                    if (qName.equals(identifier.getElement()) && identifier.getAttribute() != null) {
                        // Uses a plain put, so a later enclosing element replaces the value for
                        // the items after it; a missing attribute stores null.
                        _outside.put(identifier, attributes.getValue(identifier.getAttribute()));
                    }
                }
            }
            return;
        }
        for (ValueIdentifier identifier : _expectedValues) {
            if (!qName.equals(identifier.getElement())) {
                continue;
            }
            if (identifier.getAttribute() != null) {
                putFirst(identifier, attributes.getValue(identifier.getAttribute()));
            } else if (_textValue == null && !_item.containsKey(identifier)) {
                // Capture starts only if none is running and this value is not yet filled: with
                // <title>A</title><title>B</title> the item keeps "A".
                _textValue = identifier;
                _text.setLength(0);
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (_textValue != null) {
            _text.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (_item == null) {
            return;
        }
        if (_textValue != null && qName.equals(_textValue.getElement())) {
            // Trimmed, so surrounding whitespace and line breaks are dropped.
            _item.put(_textValue, _text.toString().trim());
            _textValue = null;
        } else if (_textValue == null && qName.equals(_itemElement)) {
            // The item closes only when no capture is open, so an item end tag met during a
            // capture is ignored.
            _items.add(_item);
            _item = null;
        }
    }

    private void putFirst(ValueIdentifier identifier, String value) {
        if (value != null && !_item.containsKey(identifier)) {
            _item.put(identifier, value);
        }
    }
}
