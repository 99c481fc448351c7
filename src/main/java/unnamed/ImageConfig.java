/*
 * Holds an image's size and its icon and url locations, read from an XML element.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.dom4j.Element;

public class ImageConfig {


    public int width;

    public int height;

    public String icon;

    public String url;


    /**
     * icon and url are URL-decoded as UTF-8, so %20 and + become spaces; a missing attribute stays
     * null and is not decoded.
     */
    public void readXml(Element node) {
        try {
            width = ParseUtils.parseInt(node.attributeValue("width"));
            height = ParseUtils.parseInt(node.attributeValue("height"));
            icon = node.attributeValue("icon");
            if (icon != null) {
                icon = URLDecoder.decode(icon, "UTF-8");
            }

            url = node.attributeValue("url");
            if (url != null) {
                url = URLDecoder.decode(url, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
