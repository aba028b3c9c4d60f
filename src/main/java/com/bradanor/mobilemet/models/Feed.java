/*
 * Downloads an RSS feed over HTTP, parses it with an XML pull parser into a list of items, and
 * usually sorts those items newest first. download() can first send a HEAD request to check the
 * Content-Type. It then sends a GET that carries the caller's ETag and Last-Modified values,
 * unpacks gzip bodies and hands the stream to parse(). It returns a LoadResult with a status and
 * the new validators, which the caller passes back on its next call. RssParser fills feed.items in
 * document order and picks the best media and thumbnail for each item. Item turns one entry into
 * HTML, plain text and a stable identifier.
 */
package com.bradanor.mobilemet.models;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.util.Xml;

import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.sybemex.forecastsdk.controllers.ApplicationContextManager;
import com.sybemex.forecastsdk.utils.Logger;
import com.wsil.android.weather.R;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds the parsed items plus url, item_display and id. This class never assigns those three
 * fields; callers do.
 */
public class Feed {
	/**
	 * One parsed <item> element. Its fields stay null when the matching tag is absent. compareTo
	 * orders items newest first.
	 */
	public static class Item implements Comparable<Item> {
		/**
		 * Built from media:content, media:thumbnail or a matched link. A missing width or height
		 * attribute leaves 1, while a non-numeric one becomes 0.
		 */
		public static class Media {
			public String url;
			public String mimetype;
			public int width = 1;
			public int height = 1;
		}
		/**
		 * Only enclosures that have both a url and a type reach an item's list, so mimetype is
		 * never null when the getters read it.
		 */
		public static class Enclosure {
			public String url;
			public String mimetype;
		}
		public String guid = null;
		public String title = null;
		public String description = null;
		public String content = null;
		public String url = null;
		public String author = null;
		/**
		 * Set from pubDate. If no known format parses the text, the parser stores the current
		 * time.
		 */
		public Date date = null;
		public String category = null;
		public Media thumbnail = null;
		public Media media = null;
		/**
		 * Created in the constructor, so the getters can loop over it without a null check.
		 */
		public List<Enclosure> enclosures;
        /**
         * Position in document order, from the parser's counter starting at 0. It breaks ties in
         * compareTo and appears in fallback identifiers.
         */
        public int index;
		public Item(int index) {
            this.index = index;
			enclosures = new ArrayList<Enclosure>();
		}
		/**
		 * Html.fromHtml drops tags and decodes entities, so "A &amp; B" becomes "A & B". An item
		 * without a title gives "" rather than null.
		 */
		public String getTitle() {
			if (title != null) {
				return Html.fromHtml(title).toString();
			}
			return "";
		}
		/**
		 * Prefers description over content and returns trimmed plain text. It gives "" when both
		 * are null.
		 */
		public String getDescription() {
			String removeImages;
			String html;
			if (description != null) {
				html = description;
			} else if (content != null) {
				html = content;
			} else {
				return "";
			}
			removeImages = html.replaceAll("<img.+?/(img)*>", "");
			removeImages = Html.fromHtml(removeImages).toString();
			return removeImages.trim();
		}
		/**
		 * Returns raw HTML, preferring content over description, with an img tag added for each
		 * image enclosure. An item with neither field gives "" and drops its enclosures too.
		 */
		public String getContent() {
			if (content != null) {
				return content + getEnclosures();
			}
			if (description != null) {
				return description + getEnclosures();
			}
			return "";
		}
		/**
		 * Any enclosure whose type contains "image" qualifies, for example image/gif. URLs are
		 * inserted as they are.
		 */
		public String getEnclosures() {
			StringBuilder enclosureTags = new StringBuilder();
			for(Enclosure enclosure : enclosures) {
				if (enclosure.mimetype.equals("image/jpg") || enclosure.mimetype.equals("image/jpeg") || enclosure.mimetype.equals("image/png") || enclosure.mimetype.contains("image")) {
					enclosureTags.append("<img src=\"");
					enclosureTags.append(enclosure.url);
					enclosureTags.append("\">");
				}
			}
			return enclosureTags.toString();
		}
		/**
		 * Builds a full HTML page from the raw title and description, followed by the image
		 * enclosures. The byline appears only when both the title and the date are set. Unlike
		 * subtitle(), an empty but non-null author here still produces the "By" form.
		 */
		public String formatWebView() {
			StringBuilder builder = new StringBuilder();
            // The date and time formats follow the device's locale settings. They are read from
            // the application instance, which must already exist.
            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(SybeMexApplication.getInstance().getApplicationContext());
            DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(SybeMexApplication.getInstance().getApplicationContext());
			builder.append("<html><head><style></style></head><body style=\"padding-left:10px;padding-right:10px\">");
			if (title != null) {
				builder.append("<h3 style=\"margin:0px;padding:0px\">");
				builder.append(title);
				builder.append("</h3><hr style=\"margin-top:2px;margin-bottom:2px;margin-left:0px;margin-right:0px;padding:0px;\">");
                if (date != null) {
                    builder.append("<div style=\"color:gray\">");
                    if (author != null) {
                        builder.append("By ");
                        builder.append(author);
                    } else {
                        builder.append("Published ");
                    }
                    builder.append(" on ");
                    builder.append(dateFormat.format(date));
                    builder.append(" at ");
                    builder.append(timeFormat.format(date));
                    builder.append(".");
                    builder.append("</div>");
                }
			}
			if (description != null) {
				builder.append("<div>");
				builder.append(description);
				builder.append("</div>");
			}
			for(Enclosure enclosure : enclosures) {
				Log.d("RSS", enclosure.url);
				if (enclosure.mimetype.equals("image/jpg") || enclosure.mimetype.equals("image/jpeg") || enclosure.mimetype.equals("image/png") || enclosure.mimetype.contains("image")) {
					builder.append("<img src=\"");
					builder.append(enclosure.url);
					builder.append("\">");
				}
			}

			builder.append("</body></html>");
			return builder.toString();
		}

        /**
         * Gives a plain-text byline, or "" when the item has no date. For an author of "A &amp; B"
         * the result is "By A & B on <date> at <time>."; with no author or an empty one it is
         * "Published  on <date> at <time>.".
         */
        public String subtitle() {
            StringBuilder builder = new StringBuilder();
            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(SybeMexApplication.getInstance().getApplicationContext());
            DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(SybeMexApplication.getInstance().getApplicationContext());
            if (date != null) {
                if (author != null && author.length() > 0) {
                    builder.append("By ");
                    builder.append(Html.fromHtml(author).toString());
                } else {
                    builder.append("Published ");
                }
                builder.append(" on ");
                builder.append(dateFormat.format(date));
                builder.append(" at ");
                builder.append(timeFormat.format(date));
                builder.append(".");
            }
            return  builder.toString();
        }

		/**
		 * Tries the candidates in this order: an explicit thumbnail, then media whose type starts
		 * with "image/", then the first image enclosure. It returns null when none of them
		 * applies.
		 */
		public String getThumbnail() {
			if (thumbnail != null) {
				return thumbnail.url;
			}
			if (media != null) {
				// Media from the parser always carries a type, so startsWith never sees null here.
				// Thumbnail media is typed just "image" and is handled by the branch above.
				if (media.mimetype.startsWith("image/")) {
					return media.url;
				}
			}
			for(Enclosure enclosure : enclosures) {
				if (enclosure.mimetype.equals("image/jpg") || enclosure.mimetype.equals("image/jpeg") || enclosure.mimetype.equals("image/png") || enclosure.mimetype.contains("image")) {
					return enclosure.url;
				}
			}
			return null;
		}
        /**
         * Builds an identifier from the first usable source: guid, then url, then date plus title,
         * then date plus index, then index alone. Callers pass the same format each time so
         * identifiers match across downloads. For example, with no guid or url, a title "Storm", a
         * date formatted as D and index 3, the result is "D-Storm"; without a title it is
         * "item-D-3"; without a date it is "item-3". The last two depend on position, so they
         * shift when items are added above.
         */
        public String getGuid(SimpleDateFormat sf) {
            if (guid != null && guid.length() > 0) {
                return guid;
            }
            if (url != null && url.length() > 0) {
                return url;
            }
            if (date != null && title != null && title.length() > 0) {
                return String.format("%s-%s", sf.format(date), title);
            }
            if (date != null) {
                return String.format(Locale.US, "item-%s-%d", sf.format(date), index);
            }
            return String.format(Locale.US, "item-%d", index);
        }
		@Override
		public int compareTo(Item item) {
			if (date != null && item.date != null) {
				return date.compareTo(item.date) * -1;
			}
			// Items without a date follow the dated ones, so the order stays consistent.
			if (date != null || item.date != null) {
				return date != null ? -1 : 1;
			}

			// Indexes are small and never negative, so the subtraction cannot overflow.
			return index - item.index;
		}
	}
	/**
	 * The immutable outcome of download(). feed is non-null only with status_ok. status_up_to_date
	 * echoes the validators that were passed in, so the caller can keep them. Error and not-a-feed
	 * results carry no validators at all.
	 */
	public static class LoadResult {
		public static final int status_error = 0;
		public static final int status_not_a_feed = 1;
		public static final int status_up_to_date = 2;
		public static final int status_ok = 3;
		public final int code;
		public final Feed feed;
		public final String etag;
		public final String modified;

		LoadResult(int code, Feed feed, String etag, String modified) {
			this.code = code;
			this.feed = feed;
			this.etag = etag;
			this.modified = modified;
		}
	}

	/**
	 * Package-private, so feeds are created only by download() inside this package.
	 */
	Feed() {}

	/**
	 * Looks only at the media type of the first Content-Type element and ignores parameters. For
	 * example, "text/xml; charset=UTF-8" yields the name "text/xml" and passes. text/html is
	 * accepted as well. A null or empty header counts as not a feed.
	 */
	static boolean isFeedContentType(Header header) {
		if (header != null && header.getElements().length > 0) {
			String value = header.getElements()[0].getName();
			if (value != null && value.compareToIgnoreCase("application/rss+xml") == 0 || value.compareToIgnoreCase("application/xml") == 0 || value.compareToIgnoreCase("text/xml") == 0 || value.compareToIgnoreCase("text/rss+xml") == 0 || value.compareToIgnoreCase("text/html") == 0) {
				return true;
			}
			Log.d("Feed", String.format("Content-Type \"%s\" not a feed" , value));
		}
		return false;
	}

	/**
	 * Performs blocking network I/O on the calling thread. Protocol and I/O failures never
	 * propagate: they are printed and turned into status_error. Any status other than 200 or 304,
	 * or a body that fails to parse, also ends in status_error.
	 */
	public static LoadResult download(String url, String etag, String modified, boolean skipHeadRequest) {
		try {
			// Do HEAD request first, to check for non-feed Content-Type:
			AbstractHttpClient httpClientHEAD = new DefaultHttpClient();
			// The HEAD probe runs only on a first fetch, when there is no ETag, and only when the
			// caller has not asked to skip it. A HEAD that does not return 200 does not stop the
			// GET.
			if ((etag == null || etag.length() == 0) && !skipHeadRequest) {
				Logger.dLog("Feed", "No etag set, doing HEAD request", ApplicationContextManager.getInstance().getAppContext());
				HttpHead headUrl = new HttpHead(url);
				HttpResponse response = httpClientHEAD.execute(headUrl);
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == 200) {
					Header header = response.getLastHeader("Content-Type");
					if (!isFeedContentType(header)) {
						// not a feed!
						return new LoadResult(LoadResult.status_not_a_feed, null, null, null);
					}
				}
			}

			// init httpclient
			AbstractHttpClient httpClient = new DefaultHttpClient();

			// make GET request to the given URL
			HttpGet httpGet = new HttpGet(url);
			String message = String.format("doing GET request on Feed");
			Logger.dLog("Feed", message, ApplicationContextManager.getInstance().getAppContext());

			// These conditional headers let the server answer 304 when nothing has changed, which
			// avoids downloading and parsing the body again.
			if (etag != null && etag.length() != 0) {
				message = String.format("ETag was set, adding to header %s", etag);
				Logger.dLog("Feed", message, ApplicationContextManager.getInstance().getAppContext());
				httpGet.addHeader("If-None-Match", etag);
			}
			if (modified != null && modified.length() != 0) {
				message = String.format("Last-Modified was set, adding to header %s", modified);
				Logger.dLog("Feed", message, ApplicationContextManager.getInstance().getAppContext());
				httpGet.addHeader("If-Modified-Since", modified);
			}
			// The gzip check below unpacks the body by hand whenever the server reports gzip
			// content encoding.
			httpGet.addHeader("Accept-Encoding", "gzip, deflate");
			// execute GET request
			HttpResponse httpResponse = httpClient.execute(httpGet);
			Header contentEncoding = httpResponse
					.getFirstHeader("Content-Encoding");
			boolean bZipped = false;
			if (contentEncoding != null
					&& contentEncoding.getValue().equalsIgnoreCase("gzip")) {
				bZipped = true;
			}
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			// The feed is unchanged. The old validators are returned so the stored ones stay
			// valid.
			if (statusCode == 304) {
				return new LoadResult(LoadResult.status_up_to_date, null, etag, modified);
			}
			if (statusCode == 200 || statusCode == 304) {
				// When the HEAD probe was skipped, the GET's Content-Type is not checked at all,
				// and any 200 body goes to the parser.
				if (skipHeadRequest || isFeedContentType(httpResponse.getLastHeader("Content-Type"))) {
					Header modifiedHeader = httpResponse.getLastHeader("Last-Modified");
					Header etagHeader = httpResponse.getLastHeader("Etag");
					// Missing headers become "" rather than null. The next call then treats them
					// as unset through its length checks.
					String newModified = modifiedHeader != null ? modifiedHeader.getValue() : "";
					String newEtag = etagHeader != null ? etagHeader.getValue() : "";
					Feed feed = new Feed();
					HttpEntity httpEntity = httpResponse.getEntity();
					InputStream is = null;
					if ( bZipped ) {
						is = new GZIPInputStream(httpEntity.getContent());
					} else  if (httpEntity != null) {
						is = httpEntity.getContent();
					}
					// parse() closes the stream in every case. A parse failure falls through to
					// the status_error result at the end.
					if (is != null && feed.parse(is)) {
						return new LoadResult(LoadResult.status_ok, feed, newEtag, newModified);
					}
				} else {
					return new LoadResult(LoadResult.status_not_a_feed, null, null, null);
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new LoadResult(LoadResult.status_error, null, null, null);
	}

	/**
	 * Filled in document order by RssParser, then sorted unless the sort-type resource says
	 * "none".
	 */
	public final List<Item> items = new ArrayList<>();
	public String url;
	public String item_display;
    public long id;

    /**
     * Namespace processing is off, so prefixed names such as "media:content" arrive as literal
     * names, which RssParser compares as strings. A null input encoding lets the parser take the
     * encoding from the XML declaration. nextTag moves to the root element, and a root other than
     * rss makes the parse fail with false. I/O errors propagate to download().
     */
    boolean parse(InputStream is) throws IOException {
        try {
            // auto-detect the encoding from the stream
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(is, null);
            parser.nextTag();
            RssParser rssParser = new RssParser();
            rssParser.parse(this, parser, SybeMexApplication.getInstance().getApplicationContext());
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return false;
        } finally {
            is.close();
        }
        return true;
    }

    /**
     * Collects each item's identifier. Items that produce the same identifier collapse into one
     * entry, so the set can be smaller than the item list.
     */
    public Set<String> getGuids(SimpleDateFormat format) {
        Set<String> guids = new HashSet<>();
        for(Item item : items) {
            guids.add(item.getGuid(format));
        }
        return guids;
    }

	/**
	 * Intended for one parse only. itemIndex keeps counting between calls, and SimpleDateFormat is
	 * not thread-safe. Feed.parse creates a fresh instance each time.
	 */
	static class RssParser {
        /**
         * A null namespace makes require() match the tag name in any namespace.
         */
        private static final String ns = null;
        private int itemIndex = 0;
        /**
         * When a pattern contains z or Z, the zone parsed from the text decides the instant. The
         * zones set in the constructor matter only for slashDateFormat and rfc822NoZoneFormat,
         * which both read their text as UTC.
         */
        private final SimpleDateFormat dateFormatZoneName = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        private final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        private final SimpleDateFormat slashDateFormat = new SimpleDateFormat("MM/dd/yyyy - HH:mm", Locale.US);
        private final SimpleDateFormat amPmDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy hh:mm a Z", Locale.US);
        private final SimpleDateFormat rfc822DateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        private final SimpleDateFormat rfc822NoZoneFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);

        public RssParser() {
            dateFormatZoneName.setTimeZone(TimeZone.getTimeZone("UTC"));
            isoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            slashDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            amPmDateFormat.setTimeZone(TimeZone.getDefault());
            rfc822DateFormat.setTimeZone(TimeZone.getDefault());
            rfc822NoZoneFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        /**
         * Scores each media by format tier (mp4 20, m3u8 10, 3gp 5; only the first match counts)
         * plus one point each for being wider or taller than the other. Ties keep m1, the media
         * already held. For example, m1 video/mp4 at 640x360 scores 20, and m2 video/m3u8 at
         * 1280x720 scores 10+1+1=12, so m1 wins. Both media must have a non-null mimetype.
         */
        private Item.Media pickBetterMedia(Item.Media m1, Item.Media m2) {
            if(m1 == null) return m2;
            if(m2 == null) return m1;
            int sm1 = 0;
            int sm2 = 0;

            if(m1.mimetype.contains("mp4")) {
                sm1 += 20;
            }
            else if(m1.mimetype.contains("m3u8")) {
                sm1 += 10;
            }
            else if(m1.mimetype.contains("3gp")) {
                sm1 += 5;
            }

            if(m2.mimetype.contains("mp4")) {
                sm2 += 20;
            }
            else if(m2.mimetype.contains("m3u8")) {
                sm2 += 10;
            }
            else if(m2.mimetype.contains("3gp")) {
                sm2 += 5;
            }

            // Size adds at most 2 points, so it only decides between media of the same format
            // tier.
            if(m1.width > m2.width) sm1 += 1;
            else if(m1.width < m2.width) sm2 += 1;

            if(m1.height > m2.height) sm1 += 1;
            else if(m1.height < m2.height) sm2 += 1;

            if(sm1 >= sm2) return m1;
            return m2;
        }

        // A width or height that is not a number counts as 0, so the media stays without a size.
        private static int parseSize(String value) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        // The parser's next event. A feed that ends inside an element is an error: the parser
        // would give END_DOCUMENT again and again, and the loops wait for an END_TAG.
        private int next(XmlPullParser parser) throws XmlPullParserException, IOException {
            int type = parser.next();
            if (type == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("The feed ends inside an element", parser, null);
            }
            return type;
        }

        // Reads the text content of a simple element.
        private String readText(XmlPullParser parser, String tag) throws XmlPullParserException, IOException {
            // An empty element goes straight to END_TAG and gives "". If the element holds a child
            // element, nextTag or require throws and the whole parse fails.
            String result = "";
            parser.require(XmlPullParser.START_TAG, ns, tag);
            if (parser.next() == XmlPullParser.TEXT) {
                result = parser.getText();
                parser.nextTag();
            }
            parser.require(XmlPullParser.END_TAG, ns, tag);
            return result;
        }

        // Skips the current element together with all of its children.
        private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
            // The caller must be positioned on the START_TAG of the element to skip.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                throw new IllegalStateException();
            }
            // depth counts the elements still open. For <a><b/></a>, starting at a gives depth 1;
            // b's start raises it to 2; b's end drops it to 1; a's end drops it to 0. The loop
            // therefore stops on a's END_TAG.
            int depth = 1;
            while (depth != 0) {
                switch (next(parser)) {
                    case XmlPullParser.END_TAG:
                        depth--;
                        break;
                    case XmlPullParser.START_TAG:
                        depth++;
                        break;
                }
            }
        }

        /**
         * Returns null unless the element has a url attribute. Its type is fixed as "image", so
         * getThumbnail returns it through the thumbnail branch. Text and nested elements inside
         * the tag are ignored.
         */
        private Item.Media readThumbnail(XmlPullParser parser, String tag) throws XmlPullParserException, IOException {
            Item.Media media = new Item.Media();
            media.mimetype = "image";
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                if (parser.getAttributeName(i).equals("url")) {
                    media.url = parser.getAttributeValue(i);
                } else if (parser.getAttributeName(i).equals("width")) {
                    media.width = parseSize(parser.getAttributeValue(i));
                } else if (parser.getAttributeName(i).equals("height")) {
                    media.height = parseSize(parser.getAttributeValue(i));
                }
            }
            while (next(parser) != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (!name.isEmpty()) {
                    skip(parser);
                }
            }
            parser.require(XmlPullParser.END_TAG, ns, tag);
            if (media.url != null) {
                return media;
            }
            return null;
        }

        /**
         * A url ending that contains .m3u8 or .mp4 sets the type and overrides any type read
         * earlier. Once a type is set, later type attributes are ignored. For example, with
         * url="a.m3u8" listed before type="application/x-mpegURL", the type stays video/m3u8 from
         * the url. The "x-mpegurl" test is case-sensitive. The method returns null unless both url
         * and type are known.
         */
        private Item.Media readContentMedia(XmlPullParser parser, String tag) throws XmlPullParserException, IOException {
            Item.Media media = new Item.Media();
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                if (parser.getAttributeName(i).equals("url")) {
                    media.url = parser.getAttributeValue(i);
                    if(media.url.contains(".m3u8")) media.mimetype = "video/m3u8";
                    if(media.url.contains(".mp4")) media.mimetype = "video/mp4";
                } else if (media.mimetype == null && parser.getAttributeName(i).equals("type")) {
                    if(parser.getAttributeValue(i).contains("x-mpegurl")) {
                        media.mimetype = "video/m3u8";
                    }
                    else {
                        media.mimetype = parser.getAttributeValue(i);
                    }
                } else if (parser.getAttributeName(i).equals("width")) {
                    media.width = parseSize(parser.getAttributeValue(i));
                } else if (parser.getAttributeName(i).equals("height")) {
                    media.height = parseSize(parser.getAttributeValue(i));
                }
            }

            // Skip any nested elements until the closing tag
            while (parser.nextTag() != XmlPullParser.END_TAG) {
                skip(parser);
            }

            parser.require(XmlPullParser.END_TAG, ns, tag);
            if (media.url != null && media.mimetype != null) {
                return media;
            }
            return null;
        }

        /**
         * The loop ends at the first END_TAG at its own level. Because channel is entered rather
         * than skipped, that tag is normally channel's closing tag. Channel-level elements such as
         * its title are skipped, and only item elements become Items.
         */
        void parse(Feed feed, XmlPullParser parser, Context context) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, "rss");
            while (next(parser) != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                // Starts by looking for the entry tag
                if (name.equals("channel")) {
                    // descend into the channel's children
                }
                else if (name.equals("item")) {
                    List<Item> items = feed.items;
                    parser.require(XmlPullParser.START_TAG, ns, "item");
                    // Numbering happens before the item's children are read, so indexes follow
                    // document order.
                    Feed.Item item = new Feed.Item(itemIndex++);
                    while (next(parser) != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }
                        String itemTag = parser.getName();
                        if (itemTag.contentEquals("title")) {
                            item.title = readText(parser, itemTag);
                        } else if (itemTag.contentEquals("guid")) {
                            item.guid = readText(parser, itemTag);
                        } else if (itemTag.contentEquals("media:thumbnail")) {
                            Item.Media media = readThumbnail(parser, itemTag);
                            // A later thumbnail replaces the current one only when it is strictly
                            // larger in both directions. For example, an existing 100x100
                            // thumbnail stays when a 200x100 one arrives.
                            if (item.thumbnail != null) {
                                if (media != null) {
                                    if (media.width > item.thumbnail.width && media.height > item.thumbnail.height) {
                                        item.thumbnail = media;
                                    }
                                }

                            } else {
                                item.thumbnail = media;
                            }
                        } else if (itemTag.contentEquals("media:content")) {
                            Item.Media media = readContentMedia(parser, itemTag);
                            item.media = pickBetterMedia(item.media, media);
                            // A winning media:content that is an image also competes for the
                            // thumbnail, using the same strictly-larger rule.
                            if(item.media != null && item.media.mimetype.contains("image")) {
                                if (item.thumbnail != null) {
                                    if (item.media != null) {
                                        if (item.media.width > item.thumbnail.width && item.media.height > item.thumbnail.height) {
                                            item.thumbnail = item.media;
                                        }
                                    }
                                } else {
                                    item.thumbnail = item.media;
                                }
                            }
                        } else if (itemTag.contentEquals("media:group")) {
                            // Content inside a group feeds pickBetterMedia like top-level content
                            // does, but it is not promoted to the thumbnail.
                            while (next(parser) != XmlPullParser.END_TAG) {
                                if (parser.getEventType() != XmlPullParser.START_TAG) {
                                    continue;
                                }
                                String groupTag = parser.getName();
                                if (groupTag.contentEquals("media:content")) {
                                    Item.Media media = readContentMedia(parser, groupTag);
                                    item.media = pickBetterMedia(item.media, media);
                                } else if (groupTag.contentEquals("media:thumbnail")) {
                                    Item.Media media = readThumbnail(parser, groupTag);
                                    if (item.thumbnail != null) {
                                        if (media != null) {
                                            if (media.width > item.thumbnail.width && media.height > item.thumbnail.height) {
                                                item.thumbnail = media;
                                            }
                                        }

                                    } else {
                                        item.thumbnail = media;
                                    }
                                } else {
                                    skip(parser);
                                }
                            }
                        } else if (itemTag.contentEquals("category")) {
                            // Categories are skipped, so Item.category stays null.
                            skip(parser);
                        } else if (itemTag.contentEquals("content:encoded")) {
                            item.content = readText(parser, itemTag);
                        } else if (itemTag.contentEquals("description")) {
                            // The first description wins; later description tags are left unread.
                            if (item.description == null) {
                                item.description = readText(parser, itemTag);
                            }
                        } else if (itemTag.contentEquals("content:encoded")) {
                            item.description = readText(parser, itemTag);
                        } else if (itemTag.contentEquals("link")) {
                            // A link containing the matched host string becomes 1024x1024
                            // video/mp4 media instead of the item url. For example, against
                            // existing video/mp4 media at 640x360, it scores 22 to 20 and wins.
                            String link = readText(parser, itemTag);
                            if(link.contains("youtube.com")) {
                                Item.Media media = new Item.Media();
                                media.width = 1024;
                                media.height = 1024;
                                media.url = link;
                                media.mimetype = "video/mp4";
                                item.media = pickBetterMedia(item.media, media);
                            }
                            else {
                                item.url = link;
                                Log.d("URL", item.url);
                            }
                        } else if (itemTag.contentEquals("author")) {
                            item.author = readText(parser, itemTag);
                        } else if (itemTag.contentEquals("enclosure")) {
                            Item.Enclosure enclosure = new Item.Enclosure();
                            // Attributes are read while the parser sits on the START_TAG, before
                            // the loop below moves past it.
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                if (parser.getAttributeName(i).equals("url")) {
                                    enclosure.url = parser.getAttributeValue(i);
                                } else if (parser.getAttributeName(i).equals("type")) {
                                    enclosure.mimetype = parser.getAttributeValue(i);
                                }
                            }
                            while (parser.nextTag() != XmlPullParser.END_TAG) {
                                skip(parser);
                            }
                            parser.require(XmlPullParser.END_TAG, ns, itemTag);
                            // An enclosure missing either its url or its type is dropped.
                            if (enclosure != null && enclosure.url == null || enclosure.mimetype == null) {
                                enclosure = null;
                            }
                            if (enclosure != null) {
                                item.enclosures.add(enclosure);
                            }
                        } else if (itemTag.contentEquals("pubDate")) {
                            // The formats are tried in a fixed order, and the first that parses
                            // wins. The last two read the text untrimmed and replace a trailing
                            // literal "Z" with "+0000", so the text matches a Z pattern and is
                            // read as UTC.
                            String date = readText(parser, itemTag);
                            try {
                                item.date = dateFormatZoneName.parse(date.trim());
                            } catch (ParseException e) {
                                Log.d("FEED", e.getMessage());

                                try {
                                    item.date = isoDateFormat.parse(date.trim());
                                } catch (ParseException e1) {
                                    Log.d("FEED", e1.getMessage());
                                    try {
                                        item.date = slashDateFormat.parse(date.trim());
                                    } catch (ParseException e2) {
                                        Log.d("FEED", e2.getMessage()
                                        );
                                        try {
                                            item.date = amPmDateFormat.parse(date.trim());
                                        } catch (ParseException e3) {
                                            Log.d("FEED", e3.getMessage()
                                            );
                                            try {
                                                item.date = rfc822DateFormat.parse(date.replaceAll("Z$", "+0000"));
                                            } catch (ParseException e4) {
                                                Log.d("FEED", e4.getMessage()
                                                );
                                                try {
                                                    item.date = rfc822NoZoneFormat.parse(date.replaceAll("Z$", "+0000"));
                                                } catch (ParseException e5) {
                                                    Logger.dLog("FEED", e5.getMessage(), ApplicationContextManager.getInstance().getAppContext());
                                                    // When no format matches, the current time is
                                                    // stored, so the item sorts at the top among dated
                                                    // items.
                                                    item.date = new Date();
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                        } else {
                            skip(parser);
                        }
                    }
                    // The item is added only after its closing tag is reached, so a parse failure
                    // inside it adds nothing.
                    items.add(item);
                } else {
                    skip(parser);
                }
            }
            // Sort the items
            String sortByDate = context.getResources().getString(R.string.RSSFeedSortType);
            if(sortByDate != null) {
                //"none" = let the publication order rule
                if (sortByDate.compareTo("none") == 0) {
                    return;
                }
            }
            // Collections.sort is stable, so items that compare equal keep their document order.
            Collections.sort(feed.items);
        }
    }
}
