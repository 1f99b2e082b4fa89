/*
 * Parses an XML response into a list of Station objects, one for every element named station
 * anywhere in the document, each filled from that element's attributes. isAttributePresent guards
 * every attribute read, and numeric attributes go through Integer.valueOf. Parser setup errors,
 * malformed XML and bad numbers all end in the single catch, which returns the stations completed
 * before the failure.
 */
package com.dormelin.app.utils;

import com.dormelin.app.model.Station;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLParser {
    public static ArrayList<Station> getStationList(String xmlString) {
        ArrayList<Station> stations = new ArrayList<Station>();
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            // never resolve external entities
            db.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    // Any DTD or external entity the document references resolves to empty text
                    // instead of a file or URL named in the XML.
                    return new InputSource(new StringReader(""));
                }
            });
            InputSource is = new InputSource();
            // The string is fed as characters, so an encoding named in the XML declaration does
            // not change decoding. A null xmlString makes StringReader throw NullPointerException,
            // which the catch does not cover.
            is.setCharacterStream(new StringReader(xmlString));
            Document doc = db.parse(is);
            Element element = doc.getDocumentElement();
            element.normalize();
            // Searches the whole tree in document order, so station elements nested at any depth
            // are included. The match is on the tag name as written, since the default factory is
            // not namespace-aware.
            NodeList nList = doc.getElementsByTagName("station");
            for (int i = 0; i < nList.getLength(); i++) {
                Station station = new Station();
                Node currentItem = nList.item(i);
                // Absent attributes keep the Station defaults. Integer.valueOf throws
                // NumberFormatException on empty or non-numeric text, which ends the parse below.
                if (isAttributePresent(currentItem, Station.tag_id)) {
                    station.setId(Integer.valueOf(currentItem.getAttributes().getNamedItem(Station.tag_id).getNodeValue()));
                }
                if (isAttributePresent(currentItem, Station.tag_name)) {
                    station.setName(currentItem.getAttributes().getNamedItem(Station.tag_name).getNodeValue());
                }
                if (isAttributePresent(currentItem, Station.tag_logo)) {
                    station.setLogo(currentItem.getAttributes().getNamedItem(Station.tag_logo).getNodeValue());
                }
                if (isAttributePresent(currentItem, Station.tag_mt)) {
                    station.setMt(currentItem.getAttributes().getNamedItem(Station.tag_mt).getNodeValue());
                }
                if (isAttributePresent(currentItem, Station.tag_br)) {
                    // Integer.valueOf does not trim, so br=" 128" or br="128.0" fails just like
                    // non-numeric text.
                    station.setBr(Integer.valueOf(currentItem.getAttributes().getNamedItem(Station.tag_br).getNodeValue()));
                }
                if (isAttributePresent(currentItem, Station.tag_lc)) {
                    station.setLc(Integer.valueOf(currentItem.getAttributes().getNamedItem(Station.tag_lc).getNodeValue()));
                }
                if (isAttributePresent(currentItem, Station.tag_ct)) {
                    station.setCt(currentItem.getAttributes().getNamedItem(Station.tag_ct).getNodeValue());
                }
                if (isAttributePresent(currentItem, Station.tag_ml)) {
                    station.setMl(Integer.valueOf(currentItem.getAttributes().getNamedItem(Station.tag_ml).getNodeValue()));
                }
                if (isAttributePresent(currentItem, Station.tag_genre)) {
                    station.setGenre(currentItem.getAttributes().getNamedItem(Station.tag_genre).getNodeValue());
                }
                if (isAttributePresent(currentItem, Station.tag_genre2)) {
                    station.setGenre2(currentItem.getAttributes().getNamedItem(Station.tag_genre2).getNodeValue());
                }
                if (isAttributePresent(currentItem, Station.tag_genre3)) {
                    station.setGenre3(currentItem.getAttributes().getNamedItem(Station.tag_genre3).getNodeValue());
                }
                if (isAttributePresent(currentItem, Station.tag_genre4)) {
                    station.setGenre4(currentItem.getAttributes().getNamedItem(Station.tag_genre4).getNodeValue());
                }
                if (isAttributePresent(currentItem, Station.tag_genre5)) {
                    station.setGenre5(currentItem.getAttributes().getNamedItem(Station.tag_genre5).getNodeValue());
                }
                // Every station element is added, even one with no id, whereas JsonParser drops
                // stations whose id is -1.
                stations.add(station);
            }

        } catch (ParserConfigurationException | SAXException | IOException | NumberFormatException e) {
            Debug.e("Error: ", e.getMessage());
            // Stations added before the failing element are returned, and the one being built is
            // dropped. If the third element has br="abc", the list holds two stations.
            return stations;
        }
        return stations;
    }

    /**
     * check exist attribute of node
     */
    private static boolean isAttributePresent(Node element, String attribute) {
        // Returns true only when the node has the named attribute with a non-null value. For a
        // missing attribute, getNamedItem returns null, the NullPointerException is caught and
        // false is returned. An empty attribute counts as present, so a numeric field set to ""
        // reaches Integer.valueOf and fails.
        Boolean result = false;
        try {
            String value = element.getAttributes().getNamedItem(attribute).getNodeValue();
            if (value != null) {
                result = true;
            }
        } catch (Exception e) {
        }
        return result;
    }
}
