/*
 * Holds one played ad cue point as an Android Bundle, together with the time it played and the
 * stream it came from, and converts it to and from a JSONObject for the playlist. toJson writes
 * the keys c, t, d and p, and the JSON constructor reads them back, passing the cue point through
 * jsonToBundle, which rebuilds it with only int, double and string values. Equality and hashing
 * look only at the cue point, so two ads with equal cue points but different play times or streams
 * compare equal.
 */
package com.quavaren.media;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArraySet;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TritonAd extends PlaylistItem
{
	private static final String TAG = TritonAd.class.getSimpleName();

	private final Date _playedAt;
	/**
	 * equals and hashCode depend only on this field, so changing its contents after the ad is
	 * stored in a hashed collection changes its hash.
	 */
	private final Bundle _cuePoint;
	private final int _streamId;

	@Nullable
	private final String _streamName;

	public TritonAd(@NonNull Bundle cuePoint, @NonNull Date playedAt, @Nullable String streamName, int streamId)
	{
		_cuePoint = cuePoint;
		_playedAt = playedAt;
		_streamName = streamName;
		_streamId = streamId;
	}

	/**
	 * Reads the keys that toJson writes. "d" may be absent and then becomes 0, and "p" is absent
	 * for a null stream name, while "c" and "t" are required and throw if missing.
	 */
	TritonAd(@NonNull JSONObject json) throws JSONException
	{
		this(jsonToBundle(json.getJSONObject("c")), new Date(json.getLong("t")), json.optString("p", null),
				json.optInt("d", 0));
	}

	@Override
	public @NonNull Date getPlayedAt() {
		return _playedAt;
	}

	@Override
	@NonNull
	@CallSuper
	JSONObject toJson() throws JSONException
	{
		// put removes a key whose value is null, so a null stream name leaves "p" out, and the
		// JSON constructor then reads it back as null.
		return new JSONObject()
				.put("c", bundleToJson(_cuePoint))
				.put("t", _playedAt.getTime())
				.put("d", _streamId)
				.put("p", _streamName);
	}

	@Override
	int getPlaylistItemType()
	{
		return 3;
	}

	@Override
	public boolean equals(Object o)
	{
		//noinspection SimplifiableIfStatement
		if(this == o)
			return true;

		if(o == null || getClass() != o.getClass())
			return false;

		TritonAd tritonAd = (TritonAd) o;
		return equalBundles(_cuePoint, tritonAd._cuePoint);
	}

	@Override
	public int hashCode()
	{
		// Equal cue points hold the same keys; a Bundle's own hash is its identity.
		return _cuePoint.keySet().hashCode();
	}

	private static @NonNull JSONObject bundleToJson(@NonNull Bundle bundle) throws JSONException
	{
		JSONObject result = new JSONObject();

		// Both branches wrap each value the same way; a value the wrap cannot handle comes back
		// null, and put then omits that key.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			for (String key : bundle.keySet())
				result.put(key, JSONObject.wrap(bundle.get(key)));
		}
		else
		{
			// JSONObject.wrap is only available from API 19, so use the local copy.
			for (String key : bundle.keySet())
				result.put(key, wrap(bundle.get(key)));
		}
		return result;
	}

	private static @NonNull Bundle jsonToBundle(@NonNull JSONObject json)
	{
		// Each value is tried as a number first. For 5, optDouble gives 5.0 and optInt gives 5,
		// which match, so it is stored as an int; for 2.5 they give 2.5 and 2, which differ, so it
		// is stored as a double. A non-numeric value yields NaN and is stored as its string form,
		// so nested objects and arrays come back as strings, not bundles.
		Bundle bundle = new Bundle(json.length());

		for (Iterator<String> iterator = json.keys(); iterator.hasNext(); )
		{
			String key = iterator.next();

			Double doubleValue = json.optDouble(key);
			int intValue = json.optInt(key, Integer.MIN_VALUE);
			String stringValue = json.optString(key);

			Log.d(TAG, "jsonToBundle " + key + ": " + stringValue + " / " + doubleValue + " / " + intValue);
			if (!doubleValue.isNaN())
			{
				if (intValue == doubleValue)
					bundle.putInt(key, intValue);
				else
					bundle.putDouble(key, doubleValue);
			}
			else if (stringValue != null)
				bundle.putString(key, stringValue);
		}

		return bundle;
	}

	private static boolean equalBundles(@NonNull Bundle one, @NonNull Bundle two)
	{
		// Equal sizes plus the containsKey check below mean a key held by only one bundle still
		// fails the comparison.
		if(one.size() != two.size())
			return false;

		Set<String> allKeys = new ArraySet<>(one.keySet());
		allKeys.addAll(two.keySet());
		Iterator<String> iterator = allKeys.iterator();
		while (iterator.hasNext())
		{
			String key = iterator.next();
			if (one.containsKey(key) && two.containsKey(key))
			{
				Object valueOne = one.get(key);
				Object valueTwo = two.get(key);
				// Nested bundles are compared recursively rather than with equals, which for a
				// Bundle compares identity.
				if (valueOne instanceof Bundle && valueTwo instanceof Bundle)
				{
					if (!equalBundles((Bundle) valueOne, (Bundle) valueTwo))
						return false;
				}
				else if (valueOne == null)
				{
					if (valueTwo != null)
						return false;
				}
				else if (!valueOne.equals(valueTwo))
					return false;
			}
			else
				return false;
		}
		return true;
	}

	// Based on JSONObject.wrap method.
	private static Object wrap(Object value) {
		if (value == null) {
			return JSONObject.NULL;
		}
		if (value instanceof JSONArray || value instanceof JSONObject
				|| value.equals(JSONObject.NULL) ) {
			return value;
		}
		try {
			if (value instanceof Collection) {
				return new JSONArray((Collection) value);
			} else if (value instanceof Map) {
				return new JSONObject((Map) value);
			} else if (value instanceof Boolean
					|| value instanceof Byte
					|| value instanceof Character
					|| value instanceof Double
					|| value instanceof Float
					|| value instanceof Integer
					|| value instanceof Long
					|| value instanceof Short
					|| value instanceof String) {
				return value;
			} else if (value.getClass().getPackage().getName().startsWith("java.")) {
				return value.toString();
			}
		} catch (Exception ignored) {
		}
		return null;
	}
}
