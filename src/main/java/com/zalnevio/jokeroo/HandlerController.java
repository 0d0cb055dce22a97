/*
 * Maps a handler name to a SAX handler, runs a namespace-aware parse of the source with it and
 * returns the list it collected. An unknown name returns null without parsing.
 */
package com.zalnevio.jokeroo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses an XML answer with the handler named by handlerName and returns the handler's list.
 */
public class HandlerController {

	public List<?> parse(InputSource source, String handlerName) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// The handlers match on localName, which only a namespace-aware parser fills in
		factory.setNamespaceAware(true);
		SAXParser parser = factory.newSAXParser();
		if (handlerName.equals("MEDIA_HANDLER")) {
			MediaHandler handler = new MediaHandler();
			parser.parse(source, handler);
			return handler.getList();
		} else if (handlerName.equals("REACTION_HANDLER")) {
			ReactionHandler handler = new ReactionHandler();
			parser.parse(source, handler);
			return handler.getList();
		} else if (handlerName.equals("CATEGORY_HANDLER")) {
			CategoryHandler handler = new CategoryHandler();
			parser.parse(source, handler);
			return handler.list;
		}
		return null;
	}

	/** Collects one Category per item, titled by the item's title element. */
	private static class CategoryHandler extends DefaultHandler {
		private ArrayList<Category> list = new ArrayList<Category>();
		private StringBuilder text = new StringBuilder();

		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts) {
			// Each item start tag adds a new Category, so the list keeps document order.
			if (localName.equals("item"))
				list.add(new Category());
			// Clearing the buffer at each start tag leaves only the characters read since the last
			// one.
			text.setLength(0);
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			// The parser may split one text node over several calls, so the chunks are appended.
			text.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			// A title that comes before the first item is skipped, because the list is still
			// empty. Example: <item><title>Funny</title></item> gives one Category titled Funny.
			if (localName.equals("title") && !list.isEmpty())
				list.get(list.size() - 1).setTitle(text.toString());
		}
	}
}
