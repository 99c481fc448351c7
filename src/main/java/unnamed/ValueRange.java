/*
 * Reads one alarm range (flag, color and from/to bounds) from an XML element's attributes; nothing
 * checks that from is at most to.
 */
package unnamed;

import org.dom4j.Element;

public class ValueRange {
    public boolean alarm;
    public String color; 
    public int fromValue;
    public int toValue;

    public void readXml(Element element) {
        this.alarm = ParseUtils.parseFlag(element.attributeValue( "alarm"));
        this.color = element.attributeValue("color");
        this.fromValue = ParseUtils.parseInt(element.attributeValue( "from"));
        this.toValue = ParseUtils.parseInt(element.attributeValue( "to"));
    }
}
