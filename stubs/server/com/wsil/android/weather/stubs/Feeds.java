// Stand-in for the news sites whose RSS feeds and article pages the app shows; built from the
// files in stubs/data/feeds.
package com.wsil.android.weather.stubs;

import static com.wsil.android.weather.stubs.ReplacementServer.HTTP_DATE;

import com.sun.net.httpserver.HttpExchange;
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
 * Answers GET and HEAD /feeds/{name}.xml with an RSS 2.0 feed built from
 * stubs/data/feeds/{name}.json, GET /feeds/images/{file} with an image of
 * stubs/data/feeds/images, and GET /articles/{name}/{id}.html with the page of one item.
 * <p>
 * A feed file holds a title, a description and items (id, title, minutes: its age, author,
 * description, content as HTML, image: a file name, optional). An item's date is its age before
 * the feed's build time: the time of the first feed request, moved on by whole hours as they pass,
 * so the feed stays the same within the hour. Each item has its id as guid, its article page as
 * link, the content as content:encoded and its image as media:thumbnail with the image's size.
 * A feed reply has an ETag, a Last-Modified (the newest item's date) and 304 when the client has it
 * ({@link ReplacementServer#conditional}).
 */
final class Feeds {

    private static final Pattern FEED = Pattern.compile("([a-z0-9_-]+)\\.xml");
    private static final Pattern IMAGE = Pattern.compile("images/([a-z0-9_-]+\\.png)");
    private static final Pattern ARTICLE = Pattern.compile("([a-z0-9_-]+)/([a-z0-9_-]+)\\.html");

    private static final long HOUR = 3600 * 1000;

    /** When the first feed was asked for, in whole seconds. */
    private static final long FIRST_REQUEST = System.currentTimeMillis() / 1000 * 1000;

    private Feeds() {
    }

    /** The path after /feeds/; a HEAD request gets the headers of the GET reply, without its body. */
    static Reply feed(HttpExchange exchange, String name) throws IOException, JSONException {
        Reply reply = answer(exchange, name);
        if (!exchange.getRequestMethod().equals("HEAD")) {
            return reply;
        }
        Reply head = new Reply(reply.status, reply.contentType, new byte[0]);
        head.headers.putAll(reply.headers);
        return head;
    }

    private static Reply answer(HttpExchange exchange, String name) throws IOException, JSONException {
        Matcher image = IMAGE.matcher(name);
        if (image.matches()) {
            Path file = ReplacementServer.dataPath("feeds/images/" + image.group(1));
            if (!Files.isRegularFile(file)) {
                return Reply.notFound();
            }
            return new Reply(200, "image/png", Files.readAllBytes(file));
        }
        Matcher feed = FEED.matcher(name);
        JSONObject data = feed.matches() ? read(feed.group(1)) : null;
        if (data == null) {
            return Reply.notFound();
        }

        String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
        long built = buildTime();
        JSONArray items = data.getJSONArray("items");
        long newest = items.length() == 0 ? built : Long.MIN_VALUE;
        StringBuilder xml = new StringBuilder()
                .append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"")
                .append(" xmlns:media=\"http://search.yahoo.com/mrss/\">\n<channel>\n")
                .append("<title>").append(escape(data.getString("title"))).append("</title>\n")
                .append("<link>").append(host).append("/feeds/").append(name).append("</link>\n")
                .append("<description>").append(escape(data.optString("description"))).append("</description>\n")
                .append("<lastBuildDate>").append(HTTP_DATE.format(Instant.ofEpochMilli(built))).append("</lastBuildDate>\n");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            long date = itemDate(item, built);
            newest = Math.max(newest, date);
            xml.append("<item>\n")
                    .append("<title>").append(escape(item.getString("title"))).append("</title>\n")
                    .append("<link>").append(host).append("/articles/").append(feed.group(1)).append('/')
                    .append(item.getString("id")).append(".html</link>\n")
                    .append("<guid isPermaLink=\"false\">").append(escape(item.getString("id"))).append("</guid>\n")
                    .append("<pubDate>").append(HTTP_DATE.format(Instant.ofEpochMilli(date))).append("</pubDate>\n")
                    .append("<author>").append(escape(item.optString("author"))).append("</author>\n")
                    .append("<description>").append(escape(item.optString("description"))).append("</description>\n")
                    .append("<content:encoded><![CDATA[").append(item.optString("content")).append("]]></content:encoded>\n");
            if (item.has("image")) {
                int[] size = pngSize(ReplacementServer.dataPath("feeds/images/" + item.getString("image")));
                xml.append("<media:thumbnail url=\"").append(host).append("/feeds/images/")
                        .append(escape(item.getString("image"))).append("\" width=\"").append(size[0])
                        .append("\" height=\"").append(size[1]).append("\"/>\n");
            }
            xml.append("</item>\n");
        }
        xml.append("</channel>\n</rss>\n");

        byte[] body = xml.toString().getBytes(StandardCharsets.UTF_8);
        return ReplacementServer.conditional(exchange, "application/rss+xml; charset=utf-8", body, newest);
    }

    /** The path after /articles/: {name}/{id}.html, the page of the feed's item. */
    static Reply article(HttpExchange exchange, String path) throws IOException, JSONException {
        Matcher matcher = ARTICLE.matcher(path);
        JSONObject data = matcher.matches() ? read(matcher.group(1)) : null;
        if (data == null) {
            return Reply.notFound();
        }
        JSONArray items = data.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (!item.getString("id").equals(matcher.group(2))) {
                continue;
            }
            String date = HTTP_DATE.format(Instant.ofEpochMilli(itemDate(item, buildTime())));
            StringBuilder html = new StringBuilder()
                    .append("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n")
                    .append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n")
                    .append("<title>").append(escape(item.getString("title"))).append("</title>\n")
                    .append("</head>\n<body>\n")
                    .append("<h1>").append(escape(item.getString("title"))).append("</h1>\n")
                    .append("<p class=\"byline\">").append(escape(item.optString("author"))).append(", ")
                    .append(date).append("</p>\n");
            if (item.has("image")) {
                html.append("<img src=\"/feeds/images/").append(escape(item.getString("image")))
                        .append("\" alt=\"\">\n");
            }
            html.append(item.optString("content")).append("\n</body>\n</html>\n");
            return new Reply(200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
        }
        return Reply.notFound();
    }

    /** The feed file of that name, or null when there is none. */
    private static JSONObject read(String name) throws IOException, JSONException {
        Path file = ReplacementServer.dataPath("feeds/" + name + ".json");
        if (!Files.isRegularFile(file)) {
            return null;
        }
        return new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    /** The first request's time, moved on by the whole hours since. */
    private static long buildTime() {
        long now = System.currentTimeMillis();
        return FIRST_REQUEST + (now - FIRST_REQUEST) / HOUR * HOUR;
    }

    private static long itemDate(JSONObject item, long built) throws JSONException {
        return built - item.getLong("minutes") * 60 * 1000;
    }

    /** Width and height from a PNG's header. */
    private static int[] pngSize(Path file) throws IOException {
        byte[] png = Files.readAllBytes(file);
        return new int[]{int32(png, 16), int32(png, 20)};
    }

    private static int int32(byte[] bytes, int at) {
        return (bytes[at] & 0xff) << 24 | (bytes[at + 1] & 0xff) << 16 | (bytes[at + 2] & 0xff) << 8 | bytes[at + 3] & 0xff;
    }

    /** Text for XML and HTML. */
    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
