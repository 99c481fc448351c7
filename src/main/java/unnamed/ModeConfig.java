/*
 * Holds a device mode's name and numeric id from a mode element.
 */
package unnamed;

import org.dom4j.Element;

public class ModeConfig {


    public String name;

    public int modeId;


    public void readXml(Element node) {
        name = node.attributeValue("name");
        modeId = ParseUtils.parseInt(node.attributeValue("id"));
    }
}
