/*
 * Adds a numeric id and a code to the base entry read from a kind element, and prints them after
 * the base text.
 */
package unnamed;

import org.dom4j.Element;

public class RoomKind extends I18nEntry {
    public int id;
    public String code;

    @Override
    public void readXml(Element root) {
        super.readXml(root);
        id = ParseUtils.parseInt(root.attributeValue("id"));
        code = root.attributeValue("code");
    }

    @Override
    public String toString() {
        return super.toString() + String.format("id = %d \n code = %s \n", id, code);
    }
}
