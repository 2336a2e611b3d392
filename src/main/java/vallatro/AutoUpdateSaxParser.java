/*
 * Collects the text of a few elements of an update feed as SAX events arrive and keeps each in a
 * public string that AutoUpdateTask reads after parsing. startElement clears a shared buffer,
 * characters appends to it, and endElement stores it in the field chosen by the element's local
 * name, compared case-insensitively.
 */
package vallatro;

import android.app.Activity;
import android.util.Log;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class AutoUpdateSaxParser extends DefaultHandler {
    public String xmlVersion;
    public String xmlApplication;
    public String english;
    public String xmlInfo;
    public String xmlHelp;
    public String xmlUrl;
    public Activity activity;

    //===========================================================
    // Event Handlers
    //===========================================================
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // At a closing tag the buffer holds all text since the most recent opening tag, including
        // the text of nested elements that have already closed.
        elementValue = "";
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        Log.d("AutoUpdate","Got "+localName + " - " + elementValue);

        // info takes english, the text of the last element with an empty local name that ended
        // earlier, not the buffer; if none has ended yet, xmlInfo is null.
        if (localName.equalsIgnoreCase("version"))
            xmlVersion = elementValue;
        else
        if (localName.equalsIgnoreCase("application"))
            xmlApplication = elementValue;
        else
        if (localName.equalsIgnoreCase("help"))
            xmlHelp = elementValue;
        else
        if (localName.equalsIgnoreCase("info"))
            xmlInfo = english;
        else
        if (localName.equalsIgnoreCase("url"))
            xmlUrl = elementValue;
        else if (localName.equalsIgnoreCase(""))
            english  = elementValue;
    }

    /**
     * Buffer shared by the three handlers and reset on every opening tag.
     */
    String elementValue;

    public void characters(char ch[], int start, int length) throws SAXException {
        // The text of one element may come in several parts.
        elementValue += new String(ch, start, length);
    }

}
