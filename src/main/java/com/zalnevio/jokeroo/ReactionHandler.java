/*
 * Builds a list of Reaction objects from SAX events: an item element starts a new reaction, and
 * its action, name, count and userAction children fill it in. Each element's text is gathered in a
 * buffer that startElement replaces. The result is read through getList after parsing ends.
 */
package com.zalnevio.jokeroo;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ReactionHandler extends DefaultHandler {
	private List<Reaction> mList =new ArrayList<Reaction>();
	private Reaction mReaction;
	
	private StringBuilder stringBuilder;
	
	@Override
	public void startDocument() throws SAXException {
	}
	
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		
		if (localName.equals("item")) {
			mReaction = new Reaction();
		}
		
		// Each start tag gets a fresh buffer, so the text seen in endElement is only the text
		// after the most recent start tag.
		stringBuilder = new StringBuilder();
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {
		if (stringBuilder != null) {
			for (int i=start; i<start+length; i++) {
				stringBuilder.append(ch[i]);
			}
		}
	}
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		// The reaction is added on its closing tag, after all its children have set their values.
		if(localName.equals("item"))
			mList.add(mReaction);
		
		if (localName.equals("action"))
			mReaction.setAction(Integer.parseInt(stringBuilder.toString()));
		else if (localName.equals("name"))
			mReaction.setName(stringBuilder.toString());
		else if (localName.equals("count")) {
			// An empty count element means 0, not a parse error.
			if(stringBuilder.toString().equals(""))
				mReaction.setCount(0);
			else
				mReaction.setCount(Integer.parseInt(stringBuilder.toString()));
		} else if (localName.equals("userAction")) {
			boolean userAction = false;
			// Only the exact text "YES" counts; "yes" or " YES" gives false.
			if (stringBuilder.toString().equals("YES"))
				userAction = true;
			mReaction.setUserAction(userAction);
		}
	}
	
	@Override
	public void endDocument() throws SAXException { 
	}
	
	public ArrayList<Reaction> getList() {
		// The cast holds because mList is always the ArrayList created above.
		return (ArrayList<Reaction>) mList;
	}

}
