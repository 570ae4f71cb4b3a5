/*
 * Reads a JSON array from a named app asset and turns each element into a Prayer with Gson, which
 * maps JSON keys to fields through a custom naming strategy. Elements are streamed from the reader
 * one at a time instead of being parsed into one tree first. An IOException while opening, reading
 * or closing is logged. A failure before the return yields an empty list, and the partly filled
 * list is thrown away.
 */
package com.quavaren.relevantradio.loader;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.quavaren.json.BenNamingStrategy;
import com.quavaren.relevantradio.data.Prayer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Loads prayers from a JSON asset file. */
public class PrayerLoader extends CompleteAsyncTaskLoader<List<Prayer>> {
    private final static String TAG = PrayerLoader.class.getSimpleName();

    private final String _fileName;

    public PrayerLoader(Context context, String fileName) {
        super(context);
        _fileName = fileName;
    }

    @Override
    public List<Prayer> loadInBackground() {
        GsonBuilder builder = new GsonBuilder();
        builder.setFieldNamingStrategy(new BenNamingStrategy());
        Gson gson = builder.create();
        AssetManager assets = getContext().getAssets();
        // 50 is only the starting capacity; the list grows if the asset holds more prayers.
        List<Prayer> prayers = new ArrayList<>(50);
        JsonReader reader = null;

        try {
            reader = new JsonReader(new InputStreamReader(assets.open(_fileName), "UTF-8"));
            // The asset's top-level value must be a JSON array, whose elements are read until
            // hasNext reports the end.
            reader.beginArray();
            while (reader.hasNext()) {
                prayers.add(gson.fromJson(reader, Prayer.class));
            }
            reader.endArray();
            return prayers;

        } catch (IOException e) {
            Log.e(TAG, "IOException loading prayers for " + _fileName + ": " + e.getMessage(), e);

        } finally {
            // reader stays null when assets.open or the reader setup throws, so there is nothing
            // to close in that case.
            if (reader != null) {
                try {
                    reader.close();

                } catch (IOException e){
                    Log.e(TAG, "IOException closing stream.", e);
                }
            }
        }
        // Reached only after an IOException, because the try block returns on success even if
        // close later fails.
        return Collections.emptyList();
    }
}
