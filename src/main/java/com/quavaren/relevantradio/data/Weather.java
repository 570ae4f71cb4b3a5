/*
 * Reads a weather JSON object into a city name, icon code, description and whole Fahrenheit
 * temperature.
 */
package com.quavaren.relevantradio.data;

import org.json.JSONException;
import org.json.JSONObject;

public class Weather {

    public final String city;
    public final String icon;
    public final String description;
    public final int temperature;

    public Weather(final JSONObject json)
            throws JSONException {

        // The value is discarded, but the call still throws JSONException when id is missing or
        // not numeric.
        json.getLong("id");
        city = json.getString("name");

        JSONObject weather = json.getJSONArray("weather").getJSONObject(0);
        icon = weather.getString("icon");
        description = weather.getString("description");

        JSONObject main = json.getJSONObject("main");
        temperature = kelvinToFahrenheit((float)main.getDouble("temp"));
    }

    private static int kelvinToFahrenheit(final float kelvin) {
        // 293.15 K gives 527.67 - 459.67 = 68.
        return Math.round(kelvin * 9f / 5f - 459.67f);
    }
}
