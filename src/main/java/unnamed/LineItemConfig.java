/*
 * Describes one item of a reading-format line, read from an item element's attributes.
 */
package unnamed;

import org.dom4j.Element;

public class LineItemConfig extends I18nEntry {


    public int itemNo;

    public int kind;

    public int size;

    public byte dot;

    public String unit;

    public String field;

    /**
     * readXml never sets this, so it stays an empty string unless assigned directly.
     */
    public String placeholder = "";


    @Override
    public void readXml(Element node) {
        super.readXml(node);

        itemNo = ParseUtils.parseInt(node.attributeValue("no"));
        kind = ParseUtils.parseInt(node.attributeValue("kind"));
        size = ParseUtils.parseInt(node.attributeValue("size"));
        dot = ParseUtils.parseByte(node.attributeValue("dot"));

        unit = node.attributeValue("unit");
        field = node.attributeValue("field");
    }
}
