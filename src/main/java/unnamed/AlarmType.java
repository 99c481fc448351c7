/*
 * Holds one alarm definition taken from an XML element's id, code, cn, en and country attributes.
 * Alarms sort by the numeric value of their id.
 */
package unnamed;

import org.dom4j.Element;

public class AlarmType implements Comparable {
    @Override
    public int compareTo(Object o) {
        AlarmType alarmType1 = this;
        AlarmType alarmType2 = (AlarmType) o;
        // Ids compare as integers, so "9" sorts before "10". A non-numeric or absent id makes
        // parseInt throw.
        int i = Integer.parseInt(alarmType1.alarmId);
        int j = Integer.parseInt(alarmType2.alarmId);
        if (i > j) {
            return 1;
        }
        return j > i ? -1 : 0;
    }

    public String alarmId = "10";
    public String code = "alarm3";
    public String chineseName = "逃逸报警";
    public String englishName = "";
    public String country = "CN";

    /**
     * Every field is overwritten here, so an attribute missing from the element leaves that field
     * null rather than its initial value.
     */
    public AlarmType(Element e) {
        alarmId = e.attributeValue("id");
        code = e.attributeValue("code");
        chineseName = e.attributeValue("cn");
        englishName = e.attributeValue("en");
        country = e.attributeValue("country");
    }
}
