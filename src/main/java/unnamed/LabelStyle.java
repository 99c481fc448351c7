/*
 * Holds how a label is drawn (color text, font size, show kind, name flag and x/y position),
 * starting from fixed defaults that readXml then replaces.
 */
package unnamed;

import org.dom4j.Element;

public class LabelStyle {
    public String color; 
    public int fontSize;
    public int showKind; 
    public boolean showName;
    public int posX;
    public int posY;

    public LabelStyle() {
        this.color = "255,255,255";
        this.fontSize = 10;
        this.showKind = 1;
    }

    /**
     * Every field is reassigned; dom4j returns null for a missing attribute, so a missing color
     * replaces the default with null.
     */
    public void readXml(Element element) {
        this.color = element.attributeValue( "color");
        this.fontSize = ParseUtils.parseInt(element.attributeValue( "fontsize"));
        this.showKind = ParseUtils.parseInt(element.attributeValue( "showkind"));
        this.showName = ParseUtils.parseFlag(element.attributeValue( "showname"));
        this.posX = ParseUtils.parseInt(element.attributeValue( "x"));
        this.posY = ParseUtils.parseInt(element.attributeValue( "y"));
    }
}
