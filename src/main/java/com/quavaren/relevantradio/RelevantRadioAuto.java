/*
 * Serves a browse tree to media browser clients. The root holds a live stream item and two
 * categories, prayer and podcast. Opening a category fetches its show list over Volley. Opening a
 * show "prayer,N" or "podcast,N" fetches that show's episodes, and each playable item's id carries
 * the stream link and the title. On create, the service starts and binds MediaService. Once that
 * connects, it publishes MediaService's session token and installs a delegate that turns media ids
 * and voice searches into playStream calls. Show ids index the show lists that a category load
 * fills, so a category has to be loaded before its shows can open.
 */
package com.quavaren.relevantradio;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media.MediaBrowserServiceCompat;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quavaren.compat.HtmlCompat;
import com.quavaren.media.MediaService;
import com.quavaren.media.MediaSessionDelegate;
import com.quavaren.relevantradio.data.Episode;
import com.quavaren.relevantradio.data.Podcast;
import com.quavaren.volley.VolleyProvider;
import com.talvetix.relevantradio.R;

import java.util.ArrayList;
import java.util.List;

public class RelevantRadioAuto extends MediaBrowserServiceCompat {
    /**
     * Kept so onDestroy can stop the same service it started.
     */
    Intent mediaServiceIntent;
    MediaService mediaService;
    /**
     * Reset to zero when a show is opened and raised by one for each episode item added for it.
     */
    int countPrayer,countPodcast;
    Podcast.PodcastListRequest showListRequest;
    RequestQueue requestQueue;
    /**
     * Filled by the category loads, and a show id's N is read as an index into these lists.
     */
    List<Podcast> prayerShows;
    List<Podcast> podcastShows;
    List<Episode> prayerEpisodes;
    List<Episode> podcastEpisodes;
    List<MediaBrowserCompat.MediaItem> rootItems,prayerItems,podcastItems;
    MediaSessionCompat session;

    /**
     * Listens for the car media status broadcast; the receiver is registered in onCreate and
     * unregistered in onDestroy.
     */
    IntentFilter filter = new IntentFilter("com.google.android.gms.car.media.STATUS");
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra("media_connection_status");
            boolean isConnectedToAuto = "media_connected".equals(status);
        }
    };
    @Override
    public void onCreate() {
        super.onCreate();

        mediaServiceIntent = new Intent(this, MediaService.class);
        // The service is both started and bound, and onDestroy both stops and unbinds it. The
        // session token is set only when the binding connects.
        MediaService.safeStart(this);
        bindService(mediaServiceIntent, connection, BIND_AUTO_CREATE);

        // This local session is only released in onDestroy; the token this service publishes is
        // MediaService's own.
        session = new MediaSessionCompat(this,"podService");
        // The cast assumes the application implements VolleyProvider, as RelevantRadioApplication
        // does.
        requestQueue = ((VolleyProvider)(getApplicationContext())).getRequestQueue();
        prayerShows = new ArrayList<>();
        podcastShows = new ArrayList<>();
        prayerEpisodes = new ArrayList<>();
        podcastEpisodes = new ArrayList<>();
        registerReceiver(receiver,filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        stopService(mediaServiceIntent);
        unbindService(connection);
        unregisterReceiver(receiver);
        session.release();
    }

    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // Every client gets the same root id with no extras, whatever its package or uid.
        return new BrowserRoot("com.relevantradio.root",null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Each call fills lists of its own: a later call replaces the fields, not these.
        rootItems = new ArrayList<>();
        prayerItems= new ArrayList<>();
        podcastItems = new ArrayList<>();
        final List<MediaBrowserCompat.MediaItem> prayerItems = this.prayerItems, podcastItems = this.podcastItems;
        // The exact "prayer" and "podcast" checks must come before the startsWith checks, or a
        // category id would be treated as a show id that has no index after the comma.
        if("com.relevantradio.root".equals(parentId)) {
            rootItems.clear();
            // Its id "live stream" is the one the delegate's onPlayFromMediaId looks for to play
            // the station stream.
            rootItems.add(playableMedia(getString(R.string.show_current),"live stream","Listen to what's happening now"));
            rootItems.add(browsableMedia(getString(R.string.menu_prayer_audio),"prayer"));
            rootItems.add(browsableMedia(getString(R.string.menu_main_shows),"podcast"));
            result.sendResult(rootItems);
        }else if(parentId.equals("prayer")){
            prayerItems.clear();
            // Shows are fetched once and kept for the service's life. A show id's index is its
            // position in prayerShows, e.g. "prayer,1" means prayerShows.get(1).
            if(prayerShows.size()!= 0) {
                int i=0;
                for (Podcast show : prayerShows) {
                    prayerItems.add(browsableMedia(show.getName(), "prayer" + "," + (i)));
                    i++;
                }
                result.sendResult(prayerItems);
            }else{
                 // Detaching lets the result be sent later from the response. On an error a null
                 // result tells the client the list failed.
                 result.detach();
                // The boolean is true for the prayer feed and false for the podcast feed below,
                // and each feed address comes from a string resource.
                showListRequest = new Podcast.PodcastListRequest(true, getString(R.string.settings_audio_prayer_feed),
                        new Response.Listener<List<Podcast>>() {
                            @Override
                            public void onResponse(List<Podcast> podcastList) {
                                int i=0;
                                // A second request may have answered first.
                                prayerShows.clear();
                                for (Podcast show : podcastList) {
                                    prayerItems.add(browsableMedia(show.getName(),"prayer" + "," +i));
                                    prayerShows.add(show);
                                    i++;
                                }
                                result.sendResult(prayerItems);
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        Log.d("tag", "Show list failed", error);
                        // A null result tells the browser client that loading failed.
                        result.sendResult(null);
                    }
                });

                requestQueue.add(showListRequest);
            }
        }else if(parentId.equals("podcast")){
            podcastItems.clear();
            // Works like the prayer branch, but uses podcastShows and ids such as "podcast,2".
            if(podcastShows.size()!= 0) {
                int i=0;
                for (Podcast show : podcastShows) {
                    podcastItems.add(browsableMedia(show.getName(), "podcast" + "," + (i)));
                    i++;
                }
                result.sendResult(podcastItems);
            }else{
                result.detach();
                showListRequest = new Podcast.PodcastListRequest(false, getString(R.string.settings_podcast_feed),
                        new Response.Listener<List<Podcast>>() {
                            @Override
                            public void onResponse(List<Podcast> podcastList) {
                                int i=0;
                                podcastShows.clear();
                                for (Podcast show : podcastList) {
                                    podcastItems.add(browsableMedia(show.getName(),"podcast" + "," + (i)));
                                    podcastShows.add(show);
                                    i++;
                                }
                                result.sendResult(podcastItems);
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        Log.d("tag", "Show list failed", error);
                        result.sendResult(null);
                    }
                });

                requestQueue.add(showListRequest);

            }
        }else if (parentId.startsWith("prayer")) {
            prayerItems.clear();
            // split[1] indexes prayerShows, which is filled only after the "prayer" category has been
            // loaded. For example, "prayer,3" gives prayerShows.get(3).
            String[] split = parentId.split(",");
            countPrayer=0;
            // After a restart the list is empty until the category loads again.
            if (Integer.valueOf(split[1]) >= prayerShows.size()) {
                result.sendResult(null);
                return;
            }
            // The request is asynchronous, so the result is detached before queuing and sent from
            // the callbacks.
            result.detach();
            Episode.EpisodeListRequest episodeListRequest = new Episode.EpisodeListRequest(prayerShows.get(Integer.valueOf(split[1])), new Response.Listener<List<Episode>>() {
                @Override
                public void onResponse(List<Episode> episodeList) {
                    for (Episode episode : episodeList) {
                        // The playable id has the form "epiPrayer,<link>,<title>". The delegate
                        // splits it with a limit of 3, so "epiPrayer,L,Rosary, Part 2" plays link
                        // "L" with title "Rosary, Part 2".
                        prayerItems.add(playableMedia(episode.getName(),"epiPrayer,"+episode.getMediaLink()+","+episode.getTitle(),episode.getDescription()));
                        prayerEpisodes.add(episode);
                        countPrayer ++;
                    }
                    result.sendResult(prayerItems);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    Log.d("tag", "Episode list failed", error);
                    result.sendResult(null);
                }
            });

            requestQueue.add(episodeListRequest);
        }else if (parentId.startsWith("podcast")) {
            podcastItems.clear();
            String[] split = parentId.split(",");
            countPodcast=0;
            // An index at or past the show count answers null at once, without any request.
            if (Integer.valueOf(split[1]) >= podcastShows.size()) {
                result.sendResult(null);
                return;
            }
            result.detach();
            // split[1] indexes podcastShows, which is filled when the "podcast" category loads.
            Episode.EpisodeListRequest episodeListRequest = new Episode.EpisodeListRequest(podcastShows.get(Integer.valueOf(split[1])), new Response.Listener<List<Episode>>() {
                @Override
                public void onResponse(List<Episode> episodeList) {
                    for (Episode episode : episodeList) {
                        // For show 0 the else branch adds only episodeList.get(0) and then breaks,
                        // so that show lists one episode, while other shows list every episode. An
                        // empty episode list adds nothing either way.
                        if(Integer.valueOf(split[1])!=0){
                        podcastItems.add(playableMedia(episode.getName(),"epiPodcast,"+episode.getMediaLink()+","+episode.getTitle(),episode.getDescription()));
                        podcastEpisodes.add(episode);
                        countPodcast++;
                        }else{
                            // the first show only offers its latest episode
                            podcastItems.add(playableMedia(episodeList.get(0).getName(),"epiPodcast,"+episodeList.get(0).getMediaLink()+","+episodeList.get(0).getTitle(),episodeList.get(0).getDescription()));
                            podcastEpisodes.add(episode);
                            countPodcast++;
                            break;
                        }
                    }
                    result.sendResult(podcastItems);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    Log.d("tag", "Episode list failed", error);
                    result.sendResult(null);
                }
            });

            requestQueue.add(episodeListRequest);
        }
    }
    /**
     * When the connection is made, this service publishes MediaService's session token to browser
     * clients and routes play requests to the delegate below.
     */
    final private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            final MediaService.LocalBinder localBinder = (MediaService.LocalBinder) binder;
            mediaService = localBinder.getService();
            setSessionToken(mediaService.getSessionToken());
            mediaService.setMediaSessionDelegate(new RelevantRadioMediaSessionDelegate());

        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the reference is dropped; the token that was already published is left in
            // place.
            mediaService = null;
        }
    };


    /**
     * A browsable item has a title and an id but no subtitle, and clients open it through
     * onLoadChildren.
     */
    private MediaBrowserCompat.MediaItem browsableMedia(String name,String mediaId){
        MediaDescriptionCompat.Builder descriptionBuilder = new MediaDescriptionCompat.Builder();
        descriptionBuilder.setMediaId(mediaId);
        descriptionBuilder.setTitle(name);
        MediaDescriptionCompat  description = descriptionBuilder.build();
        return new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
    }
    /**
     * A playable item's subtitle is the HTML description turned into styled text by HtmlCompat.
     */
    private MediaBrowserCompat.MediaItem playableMedia(String name, String mediaId, String descriptionHtml){
        MediaDescriptionCompat.Builder descriptionBuilder = new MediaDescriptionCompat.Builder();
        descriptionBuilder.setMediaId(mediaId);
        descriptionBuilder.setSubtitle(HtmlCompat.fromHtml(descriptionHtml));
        descriptionBuilder.setTitle(name);
        MediaDescriptionCompat  description = descriptionBuilder.build();
        return new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }

    /**
     * Both callbacks return true for every input, including ids or queries they do not recognise.
     */
    public class RelevantRadioMediaSessionDelegate extends MediaSessionDelegate {
        @Override
        public boolean onPlayFromMediaId(String mediaId, Bundle extras) {

            String[] split;
            if(mediaId!=null) {
                if (mediaId.startsWith("epiPodcast")) {
                    // The limit of 3 keeps any commas in the title inside split[2], and split[1]
                    // is the stream link.
                    split = mediaId.split(",", 3);
                    if (null != split) {
                        MediaService.playStream(getApplicationContext(), Uri.parse(split[1]), split[2]);

                    }
                } else if (mediaId != null && mediaId.startsWith("epiPrayer")) {
                    split = mediaId.split(",", 3);
                    if (null != split) {
                        MediaService.playStream(getApplicationContext(), Uri.parse(split[1]), split[2]);

                    }
                } else if (mediaId!=null && mediaId.startsWith("live stream")) {
                    // Plays the link from settings_stream_link, with the app name as the title.
                    MediaService.playStream(getApplicationContext(), Uri.parse(getString(R.string.settings_stream_link)), getString(R.string.app_name));
                }
            }
            return true;
        }

        @Override
        public boolean onPlayFromSearch(String query, Bundle extras) {
            VoiceSearchParams voice = new VoiceSearchParams(query, extras);
            Log.d("VS", "onPlayFromSearch: " + voice);
            // An "any" request, with no specific query, starts the live stream.
            if (voice.isAny) {
                onPlayFromMediaId("live stream", null);

            }else if (voice.query.contains("live") || voice.query.contains("stream") || voice.query.contains("relevant")|| voice.query.contains("radio") || voice.query.contains("Relevant Radio")) {

                onPlayFromMediaId("live stream",null);

            }

            else {
                // Any other query is reported through MediaService.error and nothing plays.
                MediaService.error(getApplicationContext(), getString(R.string.media_service_error));
            }
            return true;
        }
    }
}
