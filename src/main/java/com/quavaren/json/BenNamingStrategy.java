/*
 * Translates a Java field name into its JSON key for Gson: the name is first turned into lowercase
 * words joined by underscores, then one leading underscore, if present, is removed.
 */
package com.quavaren.json;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.FieldNamingStrategy;

import java.lang.reflect.Field;

public class BenNamingStrategy implements FieldNamingStrategy {
    @Override
    public String translateName(Field field) {
        String name = FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES.translateName(field);
        if (name.startsWith("_")) {
            // Only one underscore is stripped: _mediaUrl becomes _media_url and then media_url,
            // while __id keeps one and becomes _id.
            return name.substring(1);
        } else {
            return name;
        }
    }
}
