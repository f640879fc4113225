/*
 * Stands in for Facebook's Graph API https://graph.facebook.com/v3.2/ (the version the Facebook SDK
 * 4.42 asks by default) as the app calls it through the SDK's GraphRequest: live videos on a user's
 * timeline (POST /<user>/live_videos in com.privaria.camera.CreateLiveStreamActivity, POST /<video>
 * with end_live_video in com.privaria.youtube.YouTubeLiveHelper) and /me (com.privaria.cloud.CloudView's
 * sign-in when the SDK gives no profile).
 */
package com.privaria.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Users are added by a run with their access tokens ({@link #addUser}); the SDK sends the token as
 * the access_token parameter, in the query or in the (gzipped, form-encoded) POST body. Answers are
 * the Graph API's JSON, errors {"error":{"message","type","code"}} with status 400.
 * <ul>
 * <li>GET me?fields=..: the token's user, with the fields asked for that it has (id, name,
 *     first_name, last_name);</li>
 * <li>POST &lt;user id or me&gt;/live_videos (the token's own user only): a new live video, "LIVE" when
 *     status is LIVE_NOW (else "UNPUBLISHED"), answered with its id and its RTMP stream_url (ingest
 *     address and a stream key of its own);</li>
 * <li>POST &lt;video id&gt; with end_live_video=true (its owner only, while it is live): ends it
 *     ("LIVE_STOPPED"), answered with its id.</li>
 * </ul>
 */
public final class GraphServer implements HttpHandler {
    static final String HOST = "graph.facebook.com";
    static final String PATH = "/v3.2/";
    static final String INGEST = "rtmp://live-api-s.facebook.com:80/rtmp/";

    private final Map<String, JSONObject> mUsers = new HashMap<>();
    private final Map<String, JSONObject> mVideos = new HashMap<>();
    private int mNextId;

    GraphServer() {
    }

    /** Adds a user whose requests carry this access token. */
    public synchronized void addUser(String token, String id, String firstName, String lastName) throws JSONException {
        mUsers.put(token, new JSONObject().put("id", id).put("first_name", firstName).put("last_name", lastName)
                .put("name", firstName + " " + lastName));
    }

    /** A live video as it stands (id, owner, title, status, stream_url), or null. */
    public synchronized JSONObject liveVideo(String id) throws JSONException {
        JSONObject video = mVideos.get(id);
        return video == null ? null : new JSONObject(video.toString());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> params = FirmwareServer.query(exchange.getRequestURI().getRawQuery());
            if (exchange.getRequestMethod().equals("POST")) {
                params.putAll(FirmwareServer.query(new String(YouTubeServer.body(exchange), StandardCharsets.UTF_8)));
            }
            // the SDK joins version and path with '/', so a path given as "/me" comes as "v3.2//me"
            String path = exchange.getRequestURI().getPath().substring(PATH.length()).replaceFirst("^/+", "");
            JSONObject answer;
            synchronized (this) {
                answer = answer(exchange.getRequestMethod(), path, params);
            }
            YouTubeServer.send(exchange, answer.has("error") ? 400 : 200, answer);
        } catch (JSONException e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private JSONObject answer(String method, String path, Map<String, String> params) throws JSONException {
        JSONObject user = mUsers.get(params.get("access_token"));
        if (user == null) {
            return error("Invalid OAuth access token.", "OAuthException", 190);
        }
        String[] parts = path.split("/");
        if (method.equals("GET") && path.equals("me")) {
            JSONObject me = new JSONObject();
            for (String field : params.containsKey("fields") ? params.get("fields").split(",") : new String[]{"id", "name"}) {
                if (user.has(field)) {
                    me.put(field, user.get(field));
                }
            }
            return me;
        }
        if (method.equals("POST") && parts.length == 2 && parts[1].equals("live_videos")) {
            if (!parts[0].equals("me") && !parts[0].equals(user.getString("id"))) {
                return error("(#200) Permissions error", "OAuthException", 200);
            }
            String id = String.valueOf(1000000000L + (++mNextId) * 7919L);
            String key = id + "?s_bl=1&s_sw=0&s_vt=api-s&a=Ab" + Integer.toHexString((id + user).hashCode());
            JSONObject video = new JSONObject().put("id", id).put("owner", user.getString("id"))
                    .put("title", params.get("title"))
                    .put("status", "LIVE_NOW".equals(params.get("status")) ? "LIVE" : "UNPUBLISHED")
                    .put("stream_url", INGEST + key);
            mVideos.put(id, video);
            return new JSONObject().put("id", id).put("stream_url", video.getString("stream_url"))
                    .put("secure_stream_url", video.getString("stream_url").replace("rtmp://", "rtmps://").replace(":80/", ":443/"));
        }
        JSONObject video = mVideos.get(path);
        if (method.equals("POST") && video != null && "true".equals(params.get("end_live_video"))) {
            if (!video.getString("owner").equals(user.getString("id"))) {
                return error("(#200) Permissions error", "OAuthException", 200);
            }
            if (!video.getString("status").equals("LIVE")) {
                return error("(#100) The live video is not live", "GraphMethodException", 100);
            }
            video.put("status", "LIVE_STOPPED");
            return new JSONObject().put("id", path);
        }
        return error("Unsupported " + method + " request: " + path, "GraphMethodException", 100);
    }

    private static JSONObject error(String message, String type, int code) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("message", message).put("type", type).put("code", code));
    }
}
