/*
 * Turns post and message data into XML text for outgoing stanzas, and parses incoming custom
 * extension elements into XmlExtensionElement objects. The builders work by plain string
 * concatenation: buildSourceXml gathers a post's fields as name/value pairs and passes them to
 * appendElement, which writes them as attributes of one post element. Each nested provider creates
 * an XmlExtensionElement with a fixed element name and namespace and copies attributes from the
 * parser's current start tag into it. The reply and announcement providers also step through child
 * events and collect selected text and attributes into a JSONObject, which they store as the
 * extension's content string. BCPostExtensionProvider reads the same attribute names that
 * buildSourceXml writes.
 */
package com.torletro.you.chat;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import com.torletro.you.utility.StringUtils2;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Holds no state: every helper is static and every nested provider has no fields, so calls and
 * registrations do not depend on each other's order.
 */
public class ExtensionProviderUtils {
	/**
	 * Only the values go through StringUtils.escapeForXml; tag names are inserted as given. An empty list returns an
	 * empty string.
	 */
	public static String buildXmlChildren(List<Pair<String, String>> children) {
		// Each pair becomes an element named by its first value, wrapping its escaped second
		// value; for example ("a", "x<y") becomes "<a>x&lt;y</a>".
		String elements = "";
		for (Pair<String, String> p : children) {
			elements += "<" + p.first + ">";
			elements += StringUtils.escapeForXml(p.second);
			elements += "</" + p.first + ">";
		}
		return elements;
	}

	/**
	 * Produces "<source><post postId=\"…\" …></post></source><body>…</body>", with the body as a
	 * sibling of source rather than inside it. Null string arguments drop their attribute, while
	 * the numeric arguments are always written.
	 */
	public static String buildSourceXml(long post_id, String post_thumbnail, String post_source_url, String post_title, String post_type,
	                                       String author_thumbnail, long author_user_id, String author_name, String category, int width, int height,
	                                       int like_count, int reply_count, int circle_in_count, long post_create_time,
										   String body) {
		// One builder receives the source wrapper, the post element and the body in order, so the
		// steps below must stay in this sequence.
		StringBuilder xmlBuilder = new StringBuilder();
		xmlBuilder.append("<").append("source").append(">");
		List<Pair<String, String>> listPair = new ArrayList<Pair<String, String>>();
		listPair.add(Pair.create("postId", String.valueOf(post_id)));
		listPair.add(Pair.create("postThumbnail", post_thumbnail));
		listPair.add(Pair.create("postSourceUrl", post_source_url));
		listPair.add(Pair.create("postTitle", post_title));
		listPair.add(Pair.create("postType", post_type));
		listPair.add(Pair.create("authorThumbnail", author_thumbnail));
		listPair.add(Pair.create("authorUserId", String.valueOf(author_user_id)));
		listPair.add(Pair.create("authorName", author_name));
		listPair.add(Pair.create("category", category));
		listPair.add(Pair.create("width", String.valueOf(width)));
		listPair.add(Pair.create("height", String.valueOf(height)));
		listPair.add(Pair.create("likeCount", String.valueOf(like_count)));
		listPair.add(Pair.create("replyCount", String.valueOf(reply_count)));
		listPair.add(Pair.create("circleInCount", String.valueOf(circle_in_count)));
		listPair.add(Pair.create("postCreateTime", String.valueOf(post_create_time)));
		// Passing the list as properties with no text makes every field an attribute of an empty
		// post element; ReplyPostExtensionProvider later copies exactly these attributes back out
		// by name.
		appendElement(xmlBuilder, "post", listPair, null);
		xmlBuilder.append("</").append("source").append(">");
		// A null body still writes an empty "<body></body>" element, because appendElement only
		// skips the text and not the tags.
		appendElement(xmlBuilder, "body", null, body);

		return xmlBuilder.toString();
	}

	/**
	 * Returns the same builder it was given, so calls can be chained. For tag "post", properties
	 * [("postId","7")] and null text it appends "<post postId=\"7\"></post>". The element is never
	 * self-closing.
	 */
	public static StringBuilder appendElement(StringBuilder builder, String tag, List<Pair<String, String>> properties, String text) {
		builder.append("<").append(tag).append("");
		if (properties != null) {
			for (Pair<String,String> p : properties) {
				// A pair is skipped when it is null, when its name is null or empty, or when its
				// value is null; names are written unescaped, so callers must pass valid attribute
				// names.
				if (p == null || p.first == null || p.first.isEmpty() || p.second == null) continue;
				builder.append(" ").append(p.first).append("=\"").append(StringUtils.escapeForXml(p.second)).append("\"");
			}
		}
		builder.append(">");
		if (text != null) {
			builder.append(StringUtils.escapeForXml(text));
		}
		builder.append("</").append(tag).append(">");
		return builder;
	}

	/**
	 * Reads only the id, type, from and to attributes of the current start tag and never advances
	 * the parser; an absent attribute gives null from getAttributeValue.
	 */
	public static class archiveMsgExtensionProvider extends ExtensionElementProvider<ExtensionElement> {
		@Override
		public ExtensionElement parse(XmlPullParser parser, int initialDepth) throws Exception {
			final XmlExtensionElement extension = new XmlExtensionElement("message", "urn:xmpp:forward:0");

			extension.setValue("id", parser.getAttributeValue(null, "id"));
			extension.setValue("type", parser.getAttributeValue(null, "type"));
			extension.setValue("from", parser.getAttributeValue(null, "from"));
			extension.setValue("to", parser.getAttributeValue(null, "to"));

			return extension;
		} // end method parse()
	} // end class archiveMsgExtensionProvider

	/**
	 * Copies eight attributes of the video start tag as raw strings, including numeric ones such
	 * as width, height and duration, which are not converted to numbers.
	 */
	public static class VideoExtensionProvider extends ExtensionElementProvider<ExtensionElement> {
		@Override
		public ExtensionElement parse(XmlPullParser parser, int initialDepth) throws Exception {
			final XmlExtensionElement extension = new XmlExtensionElement("video", "urn:xmpp:video:0");
			extension.setValue("mediaId", parser.getAttributeValue(null, "mediaId"));
			extension.setValue("mediaType", parser.getAttributeValue(null, "mediaType"));
			extension.setValue("albumId", parser.getAttributeValue(null, "albumId"));
			extension.setValue("thumbnail", parser.getAttributeValue(null, "thumbnail"));
			extension.setValue("original", parser.getAttributeValue(null, "original"));
			extension.setValue("duration", parser.getAttributeValue(null, "duration"));
			extension.setValue("width", parser.getAttributeValue(null, "width"));
			extension.setValue("height", parser.getAttributeValue(null, "height"));
			return extension;
		}
	}

	/**
	 * Uses the namespace string exactly as written and copies four attributes as raw strings
	 * without advancing the parser.
	 */
	public static class StickerExtensionProvider extends ExtensionElementProvider<ExtensionElement> {
		@Override
		public ExtensionElement parse(XmlPullParser parser, int initialDepth) throws Exception {
			final XmlExtensionElement extension = new XmlExtensionElement("sticker", "U");
			extension.setValue("stickerId", parser.getAttributeValue(null, "stickerId"));
			extension.setValue("packId", parser.getAttributeValue(null, "packId"));
			extension.setValue("width", parser.getAttributeValue(null, "width"));
			extension.setValue("height", parser.getAttributeValue(null, "height"));
			return extension;
		}
	}

	/**
	 * Only the description attribute goes through StringUtils2.escape before it is stored; the
	 * other ten values are stored as read.
	 */
	public static class MediaExtensionProvider extends ExtensionElementProvider<ExtensionElement> {
		@Override
		public ExtensionElement parse(XmlPullParser parser, int initialDepth) throws Exception {
			final XmlExtensionElement extension = new XmlExtensionElement("media", "U");
			extension.setValue("mediaId", parser.getAttributeValue(null, "mediaId"));
			extension.setValue("mediaType", parser.getAttributeValue(null, "mediaType"));
			extension.setValue("albumId", parser.getAttributeValue(null, "albumId"));
			extension.setValue("thumbnail", parser.getAttributeValue(null, "thumbnail"));
			extension.setValue("original", parser.getAttributeValue(null, "original"));
			extension.setValue("width", parser.getAttributeValue(null, "width"));
			extension.setValue("height", parser.getAttributeValue(null, "height"));
			extension.setValue("description", StringUtils2.escape(parser.getAttributeValue(null, "description")));
			extension.setValue("noteMediaType", parser.getAttributeValue(null, "noteMediaType"));
			extension.setValue("noteMediaDescription", parser.getAttributeValue(null, "noteMediaDescription"));
			extension.setValue("commentCount", parser.getAttributeValue(null, "commentCount"));
			return extension;
		}
	}

	public static class ReplyMessageExtensionProvider extends ExtensionElementProvider<ExtensionElement> {
		@Override
		public ExtensionElement parse(XmlPullParser parser, int initialDepth) throws Exception {
			// The sourceId and sourceSender attributes are read before the loop, because
			// parser.next() moves the parser off the textReply start tag.
			XmlExtensionElement extension = new XmlExtensionElement("textReply", "urn:xmpp:textreply:0");
			extension.setValue("sourceId", parser.getAttributeValue(null, "sourceId"));
			extension.setValue("sourceSender", parser.getAttributeValue(null, "sourceSender"));

			try {
				String currentName = null;
				JSONObject metaJSON = new JSONObject();
				boolean endSource = false, endBody = false;

				// The loop runs until both the source and body end tags have been seen, in either
				// order, or until the textReply end tag when one of them is missing.
				while (!endSource || !endBody) {
					final int eventType = parser.next();
					if (eventType == XmlPullParser.START_TAG) {
						currentName = parser.getName();
					} else if (eventType == XmlPullParser.TEXT) {
						final String text = parser.getText();

						if (currentName != null) {
							// Text is stored under the most recent start tag's name, so
							// <source><id>5</id></source><body>hi</body> yields
							// {"id":"5","body":"hi"}. A later element with the same name
							// overwrites the earlier value.
							metaJSON.put(currentName, text);
						}
					} else if (eventType == XmlPullParser.END_TAG) {
						// Clearing the name on every end tag means text that sits between
						// elements, such as whitespace after </id>, is not recorded.
						currentName = null;
						if (parser.getName().equals("source")) {
							endSource = true;
						} else if (parser.getName().equals("body")) {
							endBody = true;
						} else if (parser.getName().equals("textReply")) {
							break;
						}
					}
				}
				// Skipped when parsing throws, so a failed parse still returns the extension with
				// its two attributes but no content.
				extension.setContent(metaJSON.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}

			return extension;
		}
	}

	public static class ReplyPostExtensionProvider extends ExtensionElementProvider<ExtensionElement> {
		@Override
		public ExtensionElement parse(XmlPullParser parser, int initialDepth) throws Exception {
			// Collects the post element's attributes and the body text into one JSON content
			// string, matching the layout that buildSourceXml produces.
			XmlExtensionElement extension = new XmlExtensionElement("postReply", "urn:xmpp:postreply:0");
			extension.setValue("sourceId", parser.getAttributeValue(null, "sourceId"));
			extension.setValue("sourceSender", parser.getAttributeValue(null, "sourceSender"));

			try {
				String currentName = null;
				JSONObject metaJSON = new JSONObject();

				while (true) {
					final int eventType = parser.next();
					if (eventType == XmlPullParser.START_TAG) {
						currentName = parser.getName();
						if (currentName != null && currentName.equals("post")) {
							for (int i = 0 ; i < parser.getAttributeCount() ; i++) {
								// Every attribute of the post tag is copied under its own name;
								// for example <post postId="7"
								// postTitle="t"></post><body>hi</body> gives
								// {"postId":"7","postTitle":"t","body":"hi"}.
								metaJSON.put(parser.getAttributeName(i), parser.getAttributeValue(i));
							}
						}
					} else if (eventType == XmlPullParser.TEXT) {
						final String text = parser.getText();
						// Only text directly inside body is kept; text under any other element is
						// ignored.
						if (currentName != null && currentName.equals("body")) {
							metaJSON.put(currentName, text);
						}
					} else if (eventType == XmlPullParser.END_TAG) {
						currentName = null;
						// The loop ends only at the postReply end tag; the end tags of post,
						// source and body do not stop it.
						if (parser.getName().equals("postReply")) {
							break;
						}
					}
				}
				extension.setContent(metaJSON.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}

			return extension;
		}
	}

	public static class EventExtensionProvider extends ExtensionElementProvider<ExtensionElement> {
		@Override
		public ExtensionElement parse(XmlPullParser parser, int initialDepth) throws Exception {
			XmlExtensionElement extension = new XmlExtensionElement("event", "urn:xmpp:custom:event");

			// Reads the current event without advancing the parser. At a start tag, every
			// attribute is copied under its own name. At an end tag or any other event, the
			// extension is returned with no values.
			int eventType = parser.getEventType();

			if (eventType == XmlPullParser.END_TAG) {

			} else if (eventType == XmlPullParser.START_TAG) {
				for (int i = 0 ; i < parser.getAttributeCount() ; i++) {
					extension.setValue(parser.getAttributeName(i), parser.getAttributeValue(i));
				}
			}

			return extension;
		}
	}

	public static class resultExtensionProvider extends ExtensionElementProvider<ExtensionElement> {
		@Override
		public ExtensionElement parse(XmlPullParser parser, int initialDepth) throws Exception {
			// Only the id attribute is kept; the parser is not advanced past the start tag.
			final XmlExtensionElement extension = new XmlExtensionElement("result", "urn:xmpp:mam:tmp");

			extension.setValue("id", parser.getAttributeValue(null, "id"));

			return extension;
		}
	}

	public static class BCPostExtensionProvider extends ExtensionElementProvider<ExtensionElement> {
		@Override
		public ExtensionElement parse(XmlPullParser parser, int initialDepth) throws Exception {
			// Every value stays a string, including counts and the create time, and a missing
			// attribute is stored as whatever getAttributeValue returns, which is null.
			XmlExtensionElement extension = new XmlExtensionElement("post", "urn:xmpp:post:0");
			extension.setValue("postId", parser.getAttributeValue(null, "postId"));
			extension.setValue("postThumbnail", parser.getAttributeValue(null, "postThumbnail"));
			extension.setValue("postSourceUrl", parser.getAttributeValue(null, "postSourceUrl"));
			extension.setValue("postTitle", parser.getAttributeValue(null, "postTitle"));
			extension.setValue("postType", parser.getAttributeValue(null, "postType"));
			extension.setValue("authorThumbnail", parser.getAttributeValue(null, "authorThumbnail"));
			extension.setValue("authorUserId", parser.getAttributeValue(null, "authorUserId"));
			extension.setValue("authorName", parser.getAttributeValue(null, "authorName"));
			extension.setValue("category", parser.getAttributeValue(null, "category"));
			extension.setValue("width", parser.getAttributeValue(null, "width"));
			extension.setValue("height", parser.getAttributeValue(null, "height"));
			extension.setValue("likeCount", parser.getAttributeValue(null, "likeCount"));
			extension.setValue("replyCount", parser.getAttributeValue(null, "replyCount"));
			extension.setValue("circleInCount", parser.getAttributeValue(null, "circleInCount"));
			extension.setValue("postCreateTime", parser.getAttributeValue(null, "postCreateTime"));
			return extension;
		}
	}

	public static class AnnouncementExtensionProvider extends ExtensionElementProvider<ExtensionElement> {
		@Override
		public ExtensionElement parse(XmlPullParser parser, int initialDepth) throws Exception {
			final XmlExtensionElement extension = new XmlExtensionElement("announcement", "urn:xmpp:announcement:0");

			/**
			 * Extract meta information.
			 */
			extension.setValue("id", parser.getAttributeValue(null, "id"));
			extension.setValue("type", parser.getAttributeValue(null, "type"));
			extension.setValue("template", parser.getAttributeValue(null, "template"));
			extension.setValue("title", parser.getAttributeValue(null, "title"));
			extension.setValue("url", parser.getAttributeValue(null, "url"));
			extension.setValue("titleOfUrl", parser.getAttributeValue(null, "titleOfUrl"));

			/**
			 * Extract content information.
			 */
			try {
				// currentName tracks the open element, so that description text can be picked out
				// from the other text events.
				String currentName = null;
				JSONObject metaJSON = new JSONObject();

				while (true) {
					// Get next event
					final int eventType = parser.next();

					if (eventType == XmlPullParser.START_TAG) {
						currentName = parser.getName();

						// Process tags
						if (parser.getName() != null) {
							// Each of src, width and height is added only when present, so a
							// missing attribute leaves no key. A second image element overwrites
							// the first one's keys; for example <image src="a" width="10"/> gives
							// {"src":"a","width":"10"}.
							if (parser.getName().equals("image")) {
								String sAttrSource = parser.getAttributeValue(null, "src");
								if (sAttrSource != null) {
									metaJSON.put("src", sAttrSource);
								}//if
								String sAttrWidth = parser.getAttributeValue(null, "width");
								if (sAttrWidth != null) {
									metaJSON.put("width", sAttrWidth);
								}//if
								String sAttrHeight = parser.getAttributeValue(null, "height");
								if (sAttrHeight != null) {
									metaJSON.put("height", sAttrHeight);
								}//if
							} //if
						} //if

					} //if
					else if (eventType == XmlPullParser.TEXT) {
						final String text = parser.getText();

						if (currentName != null) {
							// Text under any element other than description is dropped; with the
							// image above and <description>d</description>, the content becomes
							// {"src":"a","width":"10","description":"d"}.
							if (currentName.equals("description")) {
								metaJSON.put(currentName, text);
							} //if
						} //if
					} //else if
					else if (eventType == XmlPullParser.END_TAG) {
						// Reset current name
						currentName = null;

						// Only the announcement end tag stops the loop, so nested end tags such as
						// image or description just reset currentName.
						if (parser.getName().equals("announcement")) {
							break;
						} //if
					} //else if
				} //while

				// Skipped when an exception is thrown during the loop, leaving the six attribute
				// values set but no content.
				extension.setContent(metaJSON.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}

			return extension;
		} //parse
	} // end class AnnouncementExtensionProvider
}
