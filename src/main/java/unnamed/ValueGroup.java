/*
 * Reads a named group from XML: its code and points text, plus one ValueRange for each "sub" child
 * element.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class ValueGroup {
    public String name;
    public String code;
    public String points;
    public List<ValueRange> subRanges;

    public ValueGroup() {
        this.subRanges = new ArrayList<ValueRange>();
    }

    public void readXml(Element element)
    {
        this.name = element.attributeValue("name");
        this.code = element.attributeValue("code");
        this.points = element.attributeValue("points");
        List<Element> list = element.elements("sub");
        // Ranges are appended in document order and the list is never cleared, so reading twice
        // into one object duplicates them.
        for (Element element0 : list) {
            ValueRange valueRange = new ValueRange();
            valueRange.readXml(element0);
            this.subRanges.add(valueRange);
        }
    }
}
