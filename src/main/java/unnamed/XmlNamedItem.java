/*
 * Extends the I18nEntry XML reading with code, display, unit, slot and precision attributes, and
 * dumps all of them, plus the inherited english and chinese texts, as lines of text.
 */
package unnamed;

import org.dom4j.Element;

public class XmlNamedItem extends I18nEntry {
    public String code;
    public byte opMode;
    public boolean show;
    public String unit;
    public int slotNo;
    public byte dot;

    public XmlNamedItem() {
    }

    @Override
    public void readXml(Element element) {
        // The base reader runs first so that the inherited texts are set before the extra
        // attributes are read.
        super.readXml(element);
        this.code = element.attributeValue("code");
        // Only the exact text "1" counts as shown; a missing attribute or "true" gives false.
        this.show = "1".equals(element.attributeValue("show"));
        this.dot = ParseUtils.parseByte(element.attributeValue("dot"));
        this.opMode = ParseUtils.parseByte(element.attributeValue("opMode"));
        this.unit = element.attributeValue("unit");
        this.slotNo = ParseUtils.parseInt(element.attributeValue("no"));
    }

    @Override
    public String toString() {
        TextBuilder builder = new TextBuilder();
        builder.appendLine("code = " + this.code);
        builder.appendLine("opMode = " + this.opMode);
        builder.appendLine("show = " + this.show);
        builder.appendLine("unit = " + this.unit);
        builder.appendLine("no = " + this.slotNo);
        builder.appendLine("dot = " + this.dot);
        builder.appendLine("en = " + this.english);
        builder.appendLine("cn = " + this.chinese);
        return builder.toString();
    }
}
