/*
 * Reads a card description from XML. The root element's attributes fill the card, company and
 * holder fields, and each device element under a devices child becomes a DeviceConfig appended to
 * devices. load drives the parse and calls parseAttributes before the device loop. Any exception
 * is printed and logged instead of thrown, so a caller can only tell a failed load from an empty
 * one by the fields left unset. toString renders the card and its devices as text.
 */
package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class CardInfo {
    public String appIcon;
    public String appName;
    public long cardNo;
    public String code;
    public String compAlias;
    public String compCode;
    public String compName;
    public String longName;
    public String modify;
    public String shortName;
    public String validDay;

    public String cardNoText = "";
    public String holderName = "";
    public byte sex = 0;
    public String email = "";
    public String addr = "";
    public String countryCode = "";
    public String province = "";
    public String cityName = "";


    public List<DeviceConfig> devices = new ArrayList<DeviceConfig>();
    public List<LineConfig> formats = new ArrayList<LineConfig>();

    /**
     * Copies root attributes into fields, and an absent attribute yields null for each String
     * field. cardNo and sex go through Long.parseLong and Byte.parseByte, so a missing or
     * non-numeric value throws NumberFormatException. That stops the copy at that point and leaves
     * the later fields at their old values.
     */
    public void parseAttributes(Element root) {
        appIcon = root.attributeValue("appIcon");
        appName = root.attributeValue("appName");
        cardNo = Long.parseLong(root.attributeValue("cardNo"));
        code = root.attributeValue("code");
        compAlias = root.attributeValue("compAlias");
        compCode = root.attributeValue("compCode");
        compName = root.attributeValue("compName");
        longName = root.attributeValue("longName");
        modify = root.attributeValue("modify");
        shortName = root.attributeValue("shortName");
        validDay = root.attributeValue("validDay");

        // cardNoText keeps the attribute text exactly as written, beside the number parsed from
        // the same attribute above.
        cardNoText = root.attributeValue("cardNo");
        holderName = root.attributeValue("name");
        sex = Byte.parseByte(root.attributeValue("sex"));
        email = root.attributeValue("email");
        addr = root.attributeValue("addr");
        countryCode = root.attributeValue("countryCode");
        province = root.attributeValue("province");
        cityName = root.attributeValue("cityName");
    }

    public void load(InputStream is) {
        try {
            SAXReader reader = new SAXReader();
            // These two features switch off the parser's handling of external general and
            // parameter entities before the stream is read.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document doc = reader.read(is);
            Element root = doc.getRootElement();
            parseAttributes(root);
            // The root must have a devices child; without one this line throws
            // NullPointerException, which the catch below swallows after the attributes are
            // already set. Devices are appended, so a second load adds to the list from the first.
            List<Element> devicesElems = root.element("devices").elements("device");
            for (Element deviceS : devicesElems) {
                DeviceConfig deviceConfig = new DeviceConfig();
                deviceConfig.readXml(deviceS);
                devices.add(deviceConfig);
            }
        } catch (Exception e) {
            e.printStackTrace();
            BleUtils.logMessage(e.toString());
        }
    }

    @Override
    public String toString() {
        // Prints the card fields one per line with the holder name after cardNo, then each
        // device's own text; the address and contact fields are not included.
        TextBuilder builder = new TextBuilder();
        builder.append("appIcon = " + appIcon + "\n");
        builder.append("appName = " + appName + "\n");
        builder.append("cardNo = " + cardNo + "\n");
        builder.append("name = " + holderName + "\n");
        builder.append("code = " + code + "\n");
        builder.append("compAlias = " + compAlias + "\n");
        builder.append("compCode = " + compCode + "\n");
        builder.append("compName = " + compName + "\n");
        builder.append("longName = " + longName + "\n");
        builder.append("modify = " + modify + "\n");
        builder.append("shortName = " + shortName + "\n");
        builder.append("validDay = " + validDay + "\n");
        builder.append("---------deviceList----------\n");
        for (DeviceConfig deviceConfig : devices) {
            builder.append(deviceConfig.toString());
        }
        return builder.toString();
    }
}
