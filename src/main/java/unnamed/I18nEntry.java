/*
 * Holds English and Chinese labels from an element's en and cn attributes; subclasses call
 * super.readXml first, and a missing attribute leaves null.
 */
package unnamed;

import org.dom4j.Element;

public class I18nEntry {

    public String english;

    public String chinese;

    public void readXml(Element node) {
        english = node.attributeValue("en");
        chinese = node.attributeValue("cn");
    }

    @Override
    public String toString() {
        String s = String.format("en = %s \n cn = %s \n", english, chinese);
        return s;
    }
}
