/*
 * Stands in for YouTube's Data API v3 https://youtube.googleapis.com/youtube/v3/ and its upload
 * endpoint https://youtube.googleapis.com/upload/youtube/v3/videos, as
 * com.pelvevan.vpailib.vpaiinterface.YouTubeApi calls them through the YouTube API client: live
 * broadcasts (insert, bind, transition, list), live streams (insert, list) and resumable video uploads.
 */
package com.privaria.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps everything in memory, per channel: a channel is a user that a run adds with its OAuth token
 * ({@link #addUser}); a request without a known "Authorization: Bearer" token is answered 401.
 * <ul>
 * <li>a broadcast is created "created", becomes "ready" once a stream is bound, and moves as
 *     liveBroadcasts/transition asks: to "testing" from ready (monitor stream on), to "live" from
 *     testing or, with the monitor stream off, from ready, to "complete" from testing or live; any
 *     other move is 403 invalidTransition, a move to the status it has 403 redundantTransition;</li>
 * <li>a stream gets an RTMP ingestion address and a stream name of its own (cdn.ingestionInfo);</li>
 * <li>lists filter by id, by broadcastStatus (upcoming, active, completed, all) or mine;</li>
 * <li>an upload is resumable (uploadType=resumable): the first POST takes the video's metadata and
 *     answers its session's address in Location, PUTs with Content-Range carry the bytes (308 with
 *     Range until all have come), the last one makes the video; its bytes are kept.</li>
 * </ul>
 * Answers carry every part of a resource, whatever part asks for.
 */
public final class YouTubeServer implements HttpHandler {
    static final String HOST = "youtube.googleapis.com";
    static final String INGESTION_ADDRESS = "rtmp://a.rtmp.youtube.com/live2";
    private static final String API = "/youtube/v3/";
    private static final String UPLOAD = "/upload/youtube/v3/videos";

    private static final class ApiError extends Exception {
        final int code;
        final String reason;

        ApiError(int code, String reason, String message) {
            super(message);
            this.code = code;
            this.reason = reason;
        }
    }

    private static final class Upload {
        final String channel;
        final JSONObject video;
        final long total;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        Upload(String channel, JSONObject video, long total) {
            this.channel = channel;
            this.video = video;
            this.total = total;
        }
    }

    private final Map<String, String> mChannels = new HashMap<>();
    private final Map<String, JSONObject> mBroadcasts = new LinkedHashMap<>();
    private final Map<String, JSONObject> mStreams = new LinkedHashMap<>();
    private final Map<String, Upload> mUploads = new HashMap<>();
    private final Map<String, byte[]> mVideos = new LinkedHashMap<>();
    private int mNextId;

    YouTubeServer() {
    }

    /** Adds a user whose requests carry this OAuth token; returns its channel id. */
    public synchronized String addUser(String token) {
        String channel = newId("UC");
        mChannels.put(token, channel);
        return channel;
    }

    /** A broadcast as it stands (snippet, status, contentDetails), or null. */
    public synchronized JSONObject broadcast(String id) throws JSONException {
        JSONObject broadcast = mBroadcasts.get(id);
        return broadcast == null ? null : new JSONObject(broadcast.toString());
    }

    /** A stream as it stands (snippet, cdn, status), or null. */
    public synchronized JSONObject stream(String id) throws JSONException {
        JSONObject stream = mStreams.get(id);
        return stream == null ? null : new JSONObject(stream.toString());
    }

    /** The uploaded videos' bytes by video id, in upload order. */
    public synchronized Map<String, byte[]> videos() {
        return new LinkedHashMap<>(mVideos);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            byte[] body = body(exchange);
            synchronized (this) {
                String channel = mChannels.get(auth.startsWith("Bearer ") ? auth.substring(7) : "");
                if (channel == null) {
                    throw new ApiError(401, "authError", "Invalid Credentials");
                }
                answer(exchange, channel, body);
            }
        } catch (ApiError e) {
            try {
                JSONObject error = new JSONObject().put("code", e.code).put("message", e.getMessage())
                        .put("errors", new JSONArray().put(new JSONObject().put("domain", "youtube.api")
                                .put("reason", e.reason).put("message", e.getMessage())));
                send(exchange, e.code, new JSONObject().put("error", error));
            } catch (JSONException impossible) {
                exchange.sendResponseHeaders(500, -1);
            }
        } catch (JSONException e) {
            // A body that is not valid JSON gets a bare 400 with no body here, without the JSON
            // error object the real API answers with.
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }

    private void answer(HttpExchange exchange, String channel, byte[] body)
            throws IOException, JSONException, ApiError {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = FirmwareServer.query(exchange.getRequestURI().getRawQuery());
        String call = exchange.getRequestMethod() + " " + path;
        if (call.equals("POST " + UPLOAD)) {
            startUpload(exchange, channel, query, body);
        } else if (call.equals("PUT " + UPLOAD)) {
            upload(exchange, channel, query.get("upload_id"), body);
        } else if (call.equals("POST " + API + "liveBroadcasts")) {
            send(exchange, 200, insertBroadcast(channel, new JSONObject(new String(body, StandardCharsets.UTF_8))));
        } else if (call.equals("POST " + API + "liveStreams")) {
            send(exchange, 200, insertStream(channel, new JSONObject(new String(body, StandardCharsets.UTF_8))));
        } else if (call.equals("POST " + API + "liveBroadcasts/bind")) {
            // A bind without streamId is answered 404 liveStreamNotFound here, while the real API
            // takes a missing streamId as a request to unbind the broadcast from its stream.
            send(exchange, 200, bind(own(mBroadcasts, channel, query.get("id")), own(mStreams, channel, query.get("streamId"))));
        } else if (call.equals("POST " + API + "liveBroadcasts/transition")) {
            send(exchange, 200, transition(own(mBroadcasts, channel, query.get("id")), query.get("broadcastStatus")));
        } else if (call.equals("GET " + API + "liveBroadcasts")) {
            send(exchange, 200, list("youtube#liveBroadcastListResponse", mBroadcasts, channel, query));
        } else if (call.equals("GET " + API + "liveStreams")) {
            send(exchange, 200, list("youtube#liveStreamListResponse", mStreams, channel, query));
        } else {
            throw new ApiError(404, "notFound", "Not Found: " + call);
        }
    }

    /**
     * No field is checked here, whereas the real API refuses a broadcast insert that lacks
     * snippet.scheduledStartTime; whatever snippet, status and contentDetails the client sends are
     * kept and only extended.
     */
    private JSONObject insertBroadcast(String channel, JSONObject broadcast) throws JSONException {
        String id = newId("");
        JSONObject snippet = part(broadcast, "snippet").put("channelId", channel).put("publishedAt", now());
        part(snippet, "thumbnails").put("default", new JSONObject()
                .put("url", "https://i.ytimg.com/vi/" + id + "/default_live.jpg"));
        part(broadcast, "status").put("lifeCycleStatus", "created").put("recordingStatus", "notRecording");
        JSONObject details = part(broadcast, "contentDetails");
        if (!part(details, "monitorStream").has("enableMonitorStream")) {
            details.getJSONObject("monitorStream").put("enableMonitorStream", true);
        }
        broadcast.put("kind", "youtube#liveBroadcast").put("id", id);
        mBroadcasts.put(id, broadcast);
        return broadcast;
    }

    private JSONObject insertStream(String channel, JSONObject stream) throws JSONException {
        String id = newId(channel.substring(2) + ".");
        part(stream, "snippet").put("channelId", channel).put("publishedAt", now());
        JSONObject cdn = part(stream, "cdn");
        String name = newId("").toLowerCase() + "-" + Integer.toHexString(id.hashCode());
        cdn.put("ingestionInfo", new JSONObject().put("ingestionAddress", INGESTION_ADDRESS)
                .put("backupIngestionAddress", INGESTION_ADDRESS + "?backup=1").put("streamName", name));
        part(stream, "status").put("streamStatus", "ready");
        stream.put("kind", "youtube#liveStream").put("id", id);
        mStreams.put(id, stream);
        return stream;
    }

    private static JSONObject bind(JSONObject broadcast, JSONObject stream) throws JSONException, ApiError {
        JSONObject status = broadcast.getJSONObject("status");
        if (!Arrays.asList("created", "ready").contains(status.getString("lifeCycleStatus"))) {
            throw new ApiError(403, "invalidTransition", "The broadcast has already started");
        }
        broadcast.getJSONObject("contentDetails").put("boundStreamId", stream.getString("id"));
        status.put("lifeCycleStatus", "ready");
        return broadcast;
    }

    private static JSONObject transition(JSONObject broadcast, String to) throws JSONException, ApiError {
        JSONObject status = broadcast.getJSONObject("status");
        String from = status.getString("lifeCycleStatus");
        boolean monitor = broadcast.getJSONObject("contentDetails").getJSONObject("monitorStream")
                .getBoolean("enableMonitorStream");
        if (!Arrays.asList("testing", "live", "complete").contains(to)) {
            throw new ApiError(400, "invalidValue", "Invalid broadcastStatus: " + to);
        }
        if (from.equals(to)) {
            throw new ApiError(403, "redundantTransition", "The broadcast is already " + to);
        }
        boolean allowed = to.equals("testing") ? monitor && from.equals("ready")
                : to.equals("live") ? from.equals("testing") || (!monitor && from.equals("ready"))
                : from.equals("testing") || from.equals("live");
        if (!allowed) {
            throw new ApiError(403, "invalidTransition", "Invalid transition from " + from + " to " + to);
        }
        status.put("lifeCycleStatus", to);
        if (to.equals("live")) {
            broadcast.getJSONObject("snippet").put("actualStartTime", now());
        } else if (to.equals("complete")) {
            broadcast.getJSONObject("snippet").put("actualEndTime", now());
        }
        return broadcast;
    }

    private static JSONObject list(String kind, Map<String, JSONObject> all, String channel, Map<String, String> query)
            throws JSONException, ApiError {
        List<String> ids = query.containsKey("id") ? Arrays.asList(query.get("id").split(",")) : null;
        List<String> statuses;
        String filter = query.get("broadcastStatus");
        if (filter == null || filter.equals("all")) {
            statuses = null;
        } else if (filter.equals("upcoming")) {
            statuses = Arrays.asList("created", "ready");
        } else if (filter.equals("active")) {
            statuses = Arrays.asList("testing", "live");
        } else if (filter.equals("completed")) {
            statuses = Arrays.asList("complete");
        } else {
            throw new ApiError(400, "invalidValue", "Invalid broadcastStatus: " + filter);
        }
        // The id, broadcastStatus and mine filters may be combined here and are all applied,
        // whereas the real API wants exactly one of them per list request.
        if (ids == null && filter == null && !"true".equals(query.get("mine"))) {
            throw new ApiError(400, "missingRequiredParameter", "No filter selected");
        }
        JSONArray items = new JSONArray();
        for (JSONObject item : all.values()) {
            if (channel.equals(item.getJSONObject("snippet").getString("channelId"))
                    && (ids == null || ids.contains(item.getString("id")))
                    && (statuses == null || statuses.contains(item.getJSONObject("status").getString("lifeCycleStatus")))) {
                items.put(item);
            }
        }
        // Every match comes in one page: maxResults and pageToken are ignored and no nextPageToken
        // is given, unlike the real API, which pages its list results.
        return new JSONObject().put("kind", kind).put("items", items)
                .put("pageInfo", new JSONObject().put("totalResults", items.length()).put("resultsPerPage", items.length()));
    }

    private void startUpload(HttpExchange exchange, String channel, Map<String, String> query, byte[] body)
            throws IOException, JSONException, ApiError {
        String length = exchange.getRequestHeaders().getFirst("X-Upload-Content-Length");
        // Only resumable uploads that announce X-Upload-Content-Length are taken; the real upload
        // endpoint also accepts simple and multipart uploads, and resumable ones without that
        // header.
        if (!"resumable".equals(query.get("uploadType")) || length == null) {
            throw new ApiError(400, "badRequest", "Only resumable uploads of a known length are served");
        }
        String id = newId("upload");
        mUploads.put(id, new Upload(channel, new JSONObject(new String(body, StandardCharsets.UTF_8)),
                Long.parseLong(length)));
        exchange.getResponseHeaders().set("Location", "https://" + HOST + UPLOAD + "?uploadType=resumable&upload_id=" + id);
        exchange.sendResponseHeaders(200, -1);
    }

    /** One piece of an upload: Content-Range "bytes first-last/total" (or "bytes *&#47;total" to ask how far it got). */
    private void upload(HttpExchange exchange, String channel, String uploadId, byte[] body)
            throws IOException, JSONException, ApiError {
        Upload upload = mUploads.get(uploadId);
        if (upload == null || !upload.channel.equals(channel)) {
            throw new ApiError(404, "notFound", "No upload session " + uploadId);
        }
        String range = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Range"));
        if (range.startsWith("bytes ") && !range.startsWith("bytes */")) {
            long first = Long.parseLong(range.substring(6, range.indexOf('-')));
            if (first != upload.bytes.size()) {
                throw new ApiError(400, "badContent", "Expected bytes from " + upload.bytes.size() + ", got " + range);
            }
            upload.bytes.write(body);
        }
        if (upload.bytes.size() < upload.total) {
            if (upload.bytes.size() > 0) {
                exchange.getResponseHeaders().set("Range", "bytes=0-" + (upload.bytes.size() - 1));
            }
            exchange.sendResponseHeaders(308, -1);
            return;
        }
        if (upload.bytes.size() > upload.total) {
            throw new ApiError(400, "badContent", "More bytes than announced");
        }
        mUploads.remove(uploadId);
        String id = newId("");
        JSONObject video = upload.video.put("kind", "youtube#video").put("id", id);
        part(video, "snippet").put("channelId", channel).put("publishedAt", now());
        part(video, "status").put("uploadStatus", "uploaded");
        mVideos.put(id, upload.bytes.toByteArray());
        send(exchange, 200, video);
    }

    /** The resource's object of that name, made empty where the request had none. */
    private static JSONObject part(JSONObject resource, String name) throws JSONException {
        if (!resource.has(name)) {
            resource.put(name, new JSONObject());
        }
        return resource.getJSONObject(name);
    }

    private JSONObject own(Map<String, JSONObject> all, String channel, String id) throws JSONException, ApiError {
        JSONObject item = id == null ? null : all.get(id);
        if (item == null || !channel.equals(item.getJSONObject("snippet").getString("channelId"))) {
            throw new ApiError(404, all == mBroadcasts ? "liveBroadcastNotFound" : "liveStreamNotFound", "Not found: " + id);
        }
        return item;
    }

    private String newId(String prefix) {
        mNextId++;
        return prefix + Long.toString(0x5EED0000L + mNextId * 7919L, 36).toUpperCase() + mNextId;
    }

    private static String now() {
        return Instant.now().toString();
    }

    /** The request body, gunzipped when the client sent it with Content-Encoding gzip. */
    static byte[] body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int code, JSONObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
