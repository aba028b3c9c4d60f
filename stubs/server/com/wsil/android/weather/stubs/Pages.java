// Stand-in for the web sites the app's web pages and its twitter page show; built from
// stubs/data/pages and stubs/data/twitter.json.
package com.wsil.android.weather.stubs;

import com.wsil.android.weather.stubs.ReplacementServer.Reply;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers GET /pages/{name}.html with stubs/data/pages/{name}.html, and GET
 * /twitter/timeline.html with an HTML list of the posts of stubs/data/twitter.json (an account's
 * name and handle, and posts of text, minutes: its age, and an optional link), newest first as
 * the file lists them, each with its age.
 */
final class Pages {

    private static final Pattern PAGE = Pattern.compile("([a-z0-9_-]+)\\.html");

    private Pages() {
    }

    /** The path after /pages/. */
    static Reply page(String name) throws IOException {
        Matcher matcher = PAGE.matcher(name);
        Path file = matcher.matches() ? ReplacementServer.dataPath("pages/" + name) : null;
        if (file == null || !Files.isRegularFile(file)) {
            return Reply.notFound();
        }
        return new Reply(200, "text/html; charset=utf-8", Files.readAllBytes(file));
    }

    /** The path after /twitter/. */
    static Reply twitter(String name) throws IOException, JSONException {
        if (!name.equals("timeline.html")) {
            return Reply.notFound();
        }
        JSONObject data = new JSONObject(ReplacementServer.readData("twitter.json"));
        long now = System.currentTimeMillis();
        String title = Feeds.escape(data.getString("name"));
        StringBuilder html = new StringBuilder()
                .append("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n")
                .append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n")
                .append("<title>").append(title).append("</title>\n</head>\n<body>\n")
                .append("<h1>").append(title).append(" <small>").append(Feeds.escape(data.getString("handle")))
                .append("</small></h1>\n<ul class=\"timeline\">\n");
        JSONArray posts = data.getJSONArray("posts");
        for (int i = 0; i < posts.length(); i++) {
            JSONObject post = posts.getJSONObject(i);
            long minutes = post.getLong("minutes");
            html.append("<li>\n<p>").append(Feeds.escape(post.getString("text"))).append("</p>\n");
            if (post.has("link")) {
                String link = Feeds.escape(post.getString("link"));
                html.append("<p><a href=\"").append(link).append("\">").append(link).append("</a></p>\n");
            }
            html.append("<time datetime=\"").append(Instant.ofEpochMilli(now - minutes * 60 * 1000))
                    .append("\">").append(age(minutes)).append("</time>\n</li>\n");
        }
        html.append("</ul>\n</body>\n</html>\n");
        return new Reply(200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** "12 min ago", "3 h ago" or "2 d ago". */
    private static String age(long minutes) {
        if (minutes < 60) {
            return minutes + " min ago";
        }
        if (minutes < 24 * 60) {
            return minutes / 60 + " h ago";
        }
        return minutes / (24 * 60) + " d ago";
    }
}
