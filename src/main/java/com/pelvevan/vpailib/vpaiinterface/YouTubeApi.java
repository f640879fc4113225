package com.pelvevan.vpailib.vpaiinterface;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.CdnSettings;
import com.google.api.services.youtube.model.IngestionInfo;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastContentDetails;
import com.google.api.services.youtube.model.LiveBroadcastSnippet;
import com.google.api.services.youtube.model.LiveBroadcastStatus;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.LiveStreamSnippet;
import com.google.api.services.youtube.model.MonitorStreamInfo;
import com.google.api.services.youtube.model.ThumbnailDetails;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoSnippet;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The YouTube account of the app: a Google account on the phone, picked through Android's
 * account chooser and remembered by name. Without a Google account on the phone nobody is signed
 * in, and the YouTube calls that need one fail with an IOException. The live and upload calls go
 * through the YouTube Data API client, authorised with the account's OAuth token from the account
 * manager; they block, so they run off the main thread (the upload starts a thread of its own).
 */
public class YouTubeApi {
    private static final String TAG = "Vpai_YouTubeApi";
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    private static final String KEY_ACCOUNT_NAME = "youtube_account_name";

    public static final int REQUEST_LOGIN_YOUTUBE = 3001;
    public static final int REQUEST_YOUTUBE_AUTHORIZATION = 3002;
    /** The auth token type of YouTube's OAuth scope, as the account manager hands it out. */
    private static final String YOUTUBE_SCOPE = "oauth2:https://www.googleapis.com/auth/youtube";
    private static final List<String> BROADCAST_PARTS = Arrays.asList("id", "snippet", "status", "contentDetails");

    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    /** True when the phone can hold Google accounts. */
    public static boolean hasGoogleService(Context context) {
        for (AuthenticatorDescription desc : AccountManager.get(context).getAuthenticatorTypes()) {
            if (GOOGLE_ACCOUNT_TYPE.equals(desc.type)) {
                return true;
            }
        }
        return false;
    }

    /** True when the remembered account is still on the phone. */
    public static boolean checkLogin() {
        return findAccount() != null;
    }

    /** The signed-in account's name, or null. */
    public static String getLoginAccountName() {
        Account account = findAccount();
        return account == null ? null : account.name;
    }

    public static void saveGoogleAccount(String accountName) {
        prefs().edit().putString(KEY_ACCOUNT_NAME, accountName).apply();
    }

    public static void logoutGoogleAccount() {
        prefs().edit().remove(KEY_ACCOUNT_NAME).apply();
    }

    /** Opens the account chooser; the result comes back with REQUEST_LOGIN_YOUTUBE. */
    public static void showLoginGoogleUi(Activity activity) {
        Intent intent = AccountManager.newChooseAccountIntent(null, null,
                new String[]{GOOGLE_ACCOUNT_TYPE}, null, null, null, null);
        activity.startActivityForResult(intent, REQUEST_LOGIN_YOUTUBE);
    }

    public static void loginYouTube(Activity activity) {
        if (!checkLogin()) {
            showLoginGoogleUi(activity);
        }
    }

    /** The part of the signed-in account's name before the '@', or null. */
    public static String getLoginAccountNickname() {
        String name = getLoginAccountName();
        return name == null ? null : name.split("@")[0];
    }

    /** Ends a live broadcast: its transition to complete. */
    public static void endEvent(String broadcastId) throws IOException {
        youtube().liveBroadcasts().transition("complete", broadcastId, Arrays.asList("status")).execute();
    }

    /**
     * Creates a broadcast scheduled at startMs and an RTMP stream of the given resolution
     * ("720p", "1080p"), binds them and returns the broadcast's id. The broadcast is a 360 one
     * without a monitor stream, so startEvent can take it live at once.
     */
    public static String createLiveEvent(String title, String resolution, String privacy, long startMs) throws IOException {
        YouTube youtube = youtube();
        LiveBroadcast broadcast = new LiveBroadcast()
                .setSnippet(new LiveBroadcastSnippet().setTitle(title).setScheduledStartTime(new DateTime(startMs)))
                .setStatus(new LiveBroadcastStatus().setPrivacyStatus(privacy))
                .setContentDetails(new LiveBroadcastContentDetails().setProjection("360")
                        .setMonitorStream(new MonitorStreamInfo().setEnableMonitorStream(false)));
        broadcast = youtube.liveBroadcasts().insert(Arrays.asList("snippet", "status", "contentDetails"), broadcast)
                .execute();
        LiveStream stream = new LiveStream()
                .setSnippet(new LiveStreamSnippet().setTitle(title))
                .setCdn(new CdnSettings().setIngestionType("rtmp").setResolution(resolution).setFrameRate("30fps"));
        stream = youtube.liveStreams().insert(Arrays.asList("snippet", "cdn"), stream).execute();
        youtube.liveBroadcasts().bind(broadcast.getId(), Arrays.asList("id", "contentDetails"))
                .setStreamId(stream.getId()).execute();
        return broadcast.getId();
    }

    /** The account's broadcasts that have not started or are running, with their streams' RTMP addresses. */
    public static List<EventData> getUpcomingAndActiveEvents() throws IOException {
        YouTube youtube = youtube();
        List<LiveBroadcast> broadcasts = new ArrayList<>();
        for (String status : new String[]{"upcoming", "active"}) {
            List<LiveBroadcast> items = youtube.liveBroadcasts().list(BROADCAST_PARTS).setBroadcastStatus(status)
                    .setMaxResults(50L).execute().getItems();
            if (items != null) {
                broadcasts.addAll(items);
            }
        }
        return events(youtube, broadcasts);
    }

    /** Takes a broadcast live (its bound stream is expected to be sending). */
    public static void startEvent(String broadcastId) throws IOException {
        youtube().liveBroadcasts().transition("live", broadcastId, Arrays.asList("status")).execute();
    }

    /** A broadcast's data, its life cycle status among them, or null when there is no such broadcast. */
    public static EventData getLiveBroadcastData(String broadcastId) throws IOException {
        YouTube youtube = youtube();
        List<LiveBroadcast> items = youtube.liveBroadcasts().list(BROADCAST_PARTS)
                .setId(Arrays.asList(broadcastId)).execute().getItems();
        List<EventData> events = events(youtube, items == null ? new ArrayList<LiveBroadcast>() : items);
        return events.isEmpty() ? null : events.get(0);
    }

    /**
     * Uploads a video of size bytes as the account's new video, on a thread of its own; the
     * callback gets its id, or null when the upload failed. The stream is closed.
     */
    public static void uploadVideo(final String title, final InputStream video, final long size,
                                   final YouTubeApiCallback callback) {
        new Thread("YouTubeUpload") {
            @Override
            public void run() {
                String id = null;
                try {
                    Video meta = new Video().setSnippet(new VideoSnippet().setTitle(title));
                    InputStreamContent content = new InputStreamContent("video/*", video).setLength(size);
                    id = youtube().videos().insert(Arrays.asList("snippet"), meta, content).execute().getId();
                } catch (IOException e) {
                    Log.w(TAG, "upload of " + title + " failed", e);
                } finally {
                    try {
                        video.close();
                    } catch (IOException ignored) {
                    }
                }
                callback.onGotUploadVideoId(id);
            }
        }.start();
    }

    /** The client of the YouTube Data API, authorised with the signed-in account's token. */
    private static YouTube youtube() throws IOException {
        final Account account = findAccount();
        if (account == null) {
            throw new IOException("not signed in to YouTube");
        }
        return new YouTube.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), new HttpRequestInitializer() {
            @Override
            public void initialize(HttpRequest request) throws IOException {
                request.getHeaders().setAuthorization("Bearer " + token(account));
            }
        }).setApplicationName(sContext.getPackageName()).build();
    }

    private static String token(Account account) throws IOException {
        String token;
        try {
            token = AccountManager.get(sContext).blockingGetAuthToken(account, YOUTUBE_SCOPE, true);
        } catch (OperationCanceledException | AuthenticatorException e) {
            throw new IOException("no YouTube token for " + account.name, e);
        }
        if (token == null) {
            throw new IOException("YouTube access is not granted to " + account.name);
        }
        return token;
    }

    private static List<EventData> events(YouTube youtube, List<LiveBroadcast> broadcasts) throws IOException {
        Map<String, LiveStream> streams = new HashMap<>();
        List<String> streamIds = new ArrayList<>();
        for (LiveBroadcast broadcast : broadcasts) {
            if (broadcast.getContentDetails() != null && broadcast.getContentDetails().getBoundStreamId() != null) {
                streamIds.add(broadcast.getContentDetails().getBoundStreamId());
            }
        }
        if (!streamIds.isEmpty()) {
            List<LiveStream> items = youtube.liveStreams().list(Arrays.asList("id", "cdn")).setId(streamIds)
                    .execute().getItems();
            for (LiveStream stream : items == null ? new ArrayList<LiveStream>() : items) {
                streams.put(stream.getId(), stream);
            }
        }
        List<EventData> events = new ArrayList<>();
        for (LiveBroadcast broadcast : broadcasts) {
            EventData event = new EventData();
            event.setId(broadcast.getId());
            event.setTitle(broadcast.getSnippet().getTitle());
            ThumbnailDetails thumbs = broadcast.getSnippet().getThumbnails();
            if (thumbs != null && thumbs.getDefault() != null) {
                event.setThumbUri(thumbs.getDefault().getUrl());
            }
            event.setLifeStatus(broadcast.getStatus().getLifeCycleStatus());
            LiveStream stream = broadcast.getContentDetails() == null ? null
                    : streams.get(broadcast.getContentDetails().getBoundStreamId());
            if (stream != null && stream.getCdn() != null && stream.getCdn().getIngestionInfo() != null) {
                IngestionInfo info = stream.getCdn().getIngestionInfo();
                event.setIngestionAddress(info.getIngestionAddress() + "/" + info.getStreamName());
            }
            event.setWatchUri("https://www.youtube.com/watch?v=" + broadcast.getId());
            events.add(event);
        }
        return events;
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(sContext);
    }

    private static Account findAccount() {
        if (sContext == null) {
            return null;
        }
        String name = prefs().getString(KEY_ACCOUNT_NAME, null);
        if (name == null) {
            return null;
        }
        for (Account account : AccountManager.get(sContext).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (name.equals(account.name)) {
                return account;
            }
        }
        Log.d(TAG, "account " + name + " is not on the phone");
        return null;
    }
}
