/*
 * Describes one reading-format line and its items; ConfigLoader matches lineId against a device's
 * format to set that device's rowIndex.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class LineConfig extends I18nEntry {

    public int lineId;

    public int kind;

    public int size;

    public String url;

    public String comment;

    public List<LineItemConfig> items = new ArrayList<>();

    @Override
    public void readXml(Element node) {
        super.readXml(node);

        lineId = ParseUtils.parseInt(node.attributeValue("id"));
        kind = ParseUtils.parseInt( node.attributeValue("kind"));
        size = ParseUtils.parseInt( node.attributeValue("size"));
        url = node.attributeValue("url");
        comment = node.attributeValue("comment");

        List<Element> itemNodes = node.elements("item");
        // items is replaced on every call with one LineItemConfig per item child, in document
        // order, so repeated reads do not pile up.
        items = new ArrayList<>(itemNodes.size());
        for (Element itemNode : itemNodes) {
            LineItemConfig item = new LineItemConfig();
            item.readXml(itemNode);
            items.add(item);
        }
    }

}
