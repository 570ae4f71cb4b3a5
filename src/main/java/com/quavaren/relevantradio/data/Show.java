/*
 * Models a scheduled program with id, title, image, link and concrete start and stop instants,
 * parcelable and ordered by start time, then title. ShowRequestFactory keeps a feed address and
 * makes a ShowRequest per listener pair. The request fetches the XML with GET and has
 * GenericXmlItemHandler collect the values of each "show" item plus the value of a "day" element.
 * createFromXmlHandler turns each item's weekday name and millisecond offsets into the next
 * matching dates in Chicago time, drops items that fail to parse and sorts the rest.
 */
package com.quavaren.relevantradio.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.quavaren.relevantradio.loader.RequestFactory;
import com.quavaren.volley.QuavaRenRetryPolicy;
import com.quavaren.volley.XmlRequest;
import com.quavaren.xml.GenericXmlItemHandler;
import com.quavaren.xml.ValueIdentifier;
import com.quavaren.xml.XmlItemHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Show implements Comparable<Show>, Parcelable {

    /**
     * The start and stop values are milliseconds after midnight on the show's day, as
     * timeToDayCalendar uses them.
     */
    private static final ValueIdentifier XML_ID = ValueIdentifier.valueIdentifierForItemAttribute("id");
    private static final ValueIdentifier XML_TITLE = ValueIdentifier.valueIdentifierForItemAttribute("name");
    private static final ValueIdentifier XML_IMAGE = ValueIdentifier.valueIdentifierForItemAttribute("graphic");
    private static final ValueIdentifier XML_LINK = ValueIdentifier.valueIdentifierForItemAttribute("link");
    private static final ValueIdentifier XML_START_TIME = ValueIdentifier.valueIdentifierForItemAttribute("startms");
    private static final ValueIdentifier XML_STOP_TIME = ValueIdentifier.valueIdentifierForItemAttribute("endms");
    private static final List<ValueIdentifier> EXPECTED_VALUES =
            Arrays.asList(XML_ID,
                          XML_TITLE,
                          XML_IMAGE,
                          XML_LINK,
                          XML_START_TIME,
                          XML_STOP_TIME);

    /**
     * Read by each show's index like the other values, but passed to the handler as a list
     * separate from EXPECTED_VALUES.
     */
    private static final ValueIdentifier XML_DAY = new ValueIdentifier("day", "value");
    private static final List<ValueIdentifier> OUTSIDE_VALUES = Collections.singletonList(XML_DAY);

    private final String _id;
    private final String _title;
    private final String _image;
    private final String _link;
    private final Date _startTime;
    private final Date _stopTime;

    public Show(final String id,
                final String title,
                final String image,
                final String link,
                final Date startTime,
                final Date stopTime) {
        _id = id;
        _title = title;
        _image = image;
        _link = link;
        _startTime = startTime;
        _stopTime = stopTime;
    }

    public String getTitle() {
        return _title;
    }

    public String getImage() {
        return _image;
    }

    public String getLink() {
        return _link;
    }

    public Date getStartTime() {
        return _startTime;
    }

    public Date getStopTime() {
        return _stopTime;
    }

    @Override
    public int compareTo(Show another) {
        int rval = _startTime.compareTo(another._startTime);

        // The title tie-break is skipped when the start time is the epoch or either show has no
        // title. Those shows then compare as equal.
        if (rval == 0 && _startTime.getTime() != 0L && _title != null && another._title != null) {
            rval = _title.compareTo(another._title);
        }

        return rval;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Dates travel as epoch milliseconds. createFromParcel reads the six fields back in this
        // order.
        dest.writeString(_id);
        dest.writeString(_title);
        dest.writeString(_image);
        dest.writeString(_link);
        dest.writeLong(_startTime.getTime());
        dest.writeLong(_stopTime.getTime());
    }

    public static final Parcelable.Creator<Show> CREATOR = new Parcelable.Creator<Show>() {

        @Override
        public Show createFromParcel(Parcel source) {
            return new Show(source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    new Date(source.readLong()),
                    new Date(source.readLong()));
        }

        @Override
        public Show[] newArray(int size) {
            return new Show[size];
        }
    };

    public static class ShowRequestFactory implements RequestFactory<List<Show>> {

        private final String _feed;

        public ShowRequestFactory(final String feed) {
            _feed = feed;
        }

        @Override
        public Request<List<Show>> newRequest(Response.Listener<List<Show>> listener,
                                              Response.ErrorListener errorListener) {
            return new ShowRequest(_feed, listener, errorListener);
        }
    }

    public static class ShowRequest extends XmlRequest<List<Show>> {

        private static final String TAG = ShowRequest.class.getSimpleName();
        /**
         * Parses a full English weekday name such as "Monday". Only the resulting day of week is
         * used, not the 1970 date it yields. Requests parse on their own threads, so it is used under
         * its own lock.
         */
        private static final SimpleDateFormat DAY_FORMAT =
                new SimpleDateFormat("EEEE", Locale.US);
        /**
         * Times are laid out on this zone's calendar, so a 06:00 show is 06:00 Chicago time
         * whatever the device zone.
         */
        private static final TimeZone TIME_ZONE = TimeZone.getTimeZone("America/Chicago");

        public ShowRequest(final String feed,
                           Response.Listener<List<Show>> listener,
                           Response.ErrorListener errorListener) {

            super(Method.GET,
                    feed,
                    new GenericXmlItemHandler("show", EXPECTED_VALUES, OUTSIDE_VALUES),
                    listener,
                    errorListener);
            setRetryPolicy(new QuavaRenRetryPolicy());
        }

        @Override
        protected List<Show> createFromXmlHandler(XmlItemHandler handler) {
            final int size = handler.size();
            final List<Show> result = new ArrayList<>(size);

            for (int i = 0; i < size; i++) {
                try {
                    // A value that is not a weekday name, or a start or stop that is not an
                    // integer, throws, and the show is skipped after a warning. Integer.parseInt
                    // also throws NumberFormatException for a null value.
                    final Date day;
                    synchronized (DAY_FORMAT) {
                        day = DAY_FORMAT.parse(handler.getValueForIndex(i, XML_DAY));
                    }

                    final Calendar startTime =
                            timeToDayCalendar(Integer.parseInt(handler.getValueForIndex(i, XML_START_TIME)),
                                    day);
                    final Calendar stopTime =
                            timeToDayCalendar(Integer.parseInt(handler.getValueForIndex(i, XML_STOP_TIME)),
                                    day);

                    // Shows already over this week are moved to next week
                    if (stopTime.before(Calendar.getInstance(TIME_ZONE))) {
                        // Example: if it is now Monday 10:00 and a Monday show ends at 09:00,
                        // timeToDayCalendar puts both times on today, and both move to next
                        // Monday.
                        startTime.add(Calendar.DAY_OF_MONTH, 7);
                        stopTime.add(Calendar.DAY_OF_MONTH, 7);
                    }

                    result.add(new Show(handler.getValueForIndex(i, XML_ID),
                            handler.getValueForIndex(i, XML_TITLE),
                            handler.getValueForIndex(i, XML_IMAGE),
                            handler.getValueForIndex(i, XML_LINK),
                            startTime.getTime(),
                            stopTime.getTime()));
                } catch (NumberFormatException | ParseException e) {
                    Log.w(TAG, "Error parsing show time: " + e.getMessage(), e);
                }
            }

            // Sorted with compareTo, so shows come out by start time, with titles breaking ties.
            Collections.sort(result);

            return result;
        }

        /**
         * Returns the next date, counted from today in Chicago, whose weekday matches date, at
         * midnight plus timeInMillis. The weekday of date is read in the default zone, which
         * DAY_FORMAT also parses in. Example: for a Monday value on a Wednesday, dayDiff is 2 - 4
         * = -2, raised to 5, giving next Monday, and 21600000 then sets 06:00. The same weekday
         * gives 0, meaning today.
         */
        private static Calendar timeToDayCalendar(int timeInMillis, Date date) {
            final Calendar dayCal = Calendar.getInstance();
            dayCal.setTime(date);

            final Calendar rval = Calendar.getInstance(TIME_ZONE);

            int dayDiff = dayCal.get(Calendar.DAY_OF_WEEK) - rval.get(Calendar.DAY_OF_WEEK);

            if (dayDiff < 0) {
                dayDiff += 7;
            }

            // Calendar.add rolls the date over month and year ends, for example from the 29th
            // forward five days.
            rval.add(Calendar.DAY_OF_MONTH, dayDiff);

            rval.set(Calendar.HOUR_OF_DAY, 0);
            rval.set(Calendar.MINUTE, 0);
            rval.set(Calendar.SECOND, 0);
            rval.set(Calendar.MILLISECOND, 0);
            // Adding rather than setting fields lets an offset above 86400000 carry into the
            // following day.
            rval.add(Calendar.MILLISECOND, timeInMillis);

            return rval;
        }
    }
}
