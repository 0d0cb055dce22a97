/*
 * A SAX handler that turns an XML feed into a list of Media. Each "item" element starts a new
 * Media, and each known child element writes its collected text into the matching field when it
 * closes. The closing "item" tag adds the Media to the list returned by getList. Text is gathered
 * in stringBuilder, which every start tag replaces and every end tag clears, so only text between
 * a start tag and the next tag is kept.
 */
package com.zalnevio.jokeroo;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MediaHandler  extends DefaultHandler	{	
	private ArrayList<Media> mList;	
	private Media mMedia ;	
        // Used for reading through the contents of the mediaData
	private StringBuilder stringBuilder;
	public MediaHandler()	{
		mList = new ArrayList<Media>();	
	}		
	@Override
	public void startDocument() throws SAXException	{}
	@Override
	public void startElement(String namespaceURI, String localName,String qName, Attributes atts) throws SAXException{
		if (localName.equals("item")) mMedia = new Media();
		// A fresh builder for every element means a field receives only its own text, never a
		// sibling's.
		stringBuilder = new StringBuilder();		
	}	
	@Override
	public void characters(char[] ch, int start, int length){
		// The parser can deliver one element's text in several chunks, so they are appended.
		// Between an end tag and the next start tag the builder is null, and whitespace there is
		// dropped.
		if (stringBuilder != null){
			for (int i = start; i < start + length; i++){
				stringBuilder.append(ch[i]);
			}			
		}else return;
	}
	
	@Override
	public void endElement(String namespaceURI, String localName,String qName) throws SAXException{
            // The item is added when it closes, after all its children have been set.
            if (localName.equals("item")) {mList.add(mMedia);}            
            
            // Numeric fields go through Integer.parseInt, so empty or non-numeric text throws
            // NumberFormatException out of the parse. Element names not listed here are ignored.
            if (localName.equals("id")) {mMedia.setMediaID  (Integer.parseInt(stringBuilder.toString()));}    			
    	else if (localName.equals("type")) {mMedia.setMediaType(Integer.parseInt(stringBuilder.toString()));}    			
    	else if (localName.equals("accessKey")) {mMedia.setAccessKey(stringBuilder.toString());}
		else if (localName.equals("title")) {mMedia.setTitle(stringBuilder.toString());}
		else if (localName.equals("description")) {mMedia.setDescription(stringBuilder.toString());}
		else if (localName.equals("user")) {mMedia.setUser(stringBuilder.toString());}
		else if (localName.equals("pageURL")) {mMedia.setPageURL(stringBuilder.toString());}
		else if (localName.equals("date")) {mMedia.setPubDate(stringBuilder.toString());}
		else if (localName.equals("thumbnailURL")) {mMedia.setThumbnailURL(stringBuilder.toString());}
		else if (localName.equals("mediaURL")) {mMedia.setMediaURL(stringBuilder.toString());}
		else if (localName.equals("tags")) {mMedia.setTags(stringBuilder.toString());}
		else if (localName.equals("apiKey")) {mMedia.setApiKey(stringBuilder.toString());}
		else if (localName.equals("siteId")) {mMedia.setSiteId(Integer.parseInt(stringBuilder.toString()));}
		else if (localName.equals("sectionFront")){mMedia.setSectionFront(Integer.parseInt(stringBuilder.toString())); }
		else if (localName.equals("jokarooStatus")){mMedia.setJokarooStatus(Integer.parseInt(stringBuilder.toString())); }
		else if (localName.equals("dateTime")){mMedia.setDateTime(stringBuilder.toString());}
		else if (localName.equals("youtubeId")){ mMedia.setYoutubeId(stringBuilder.toString());}
                
        
        
		stringBuilder = null;
	}	
	@Override
	public void endDocument() throws SAXException{}
	public ArrayList<Media> getList(){
		return mList;
	}
}
