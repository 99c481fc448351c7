/*
 * Loads a project description from XML into company attributes and four lists: room kinds, devices
 * with their points and splits, line formats, and sorted alarm locations. load opens the document
 * and hands the root to parseRoot, which fills each part through the parse helpers. Any exception
 * is printed and logged, so a failure leaves whatever was set before it. kinds and devices are
 * replaced on each load, while formats and locations are appended to.
 */
package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class ProjectConfig {
    public String modify;
    public String lang;
    public String compAlias;
    public String compName;
    public String compCode;
    public List<RoomKind> kinds = new ArrayList<RoomKind>();
    public List<DeviceConfig> devices = new ArrayList<DeviceConfig>();
    public List<LineConfig> formats = new ArrayList<LineConfig>();
    public List<AlarmType> locations = new ArrayList<AlarmType>();

    public void load(InputStream is) {
        try {
            SAXReader reader = new SAXReader();
            // Turns off external general and parameter entities for this parser before reading.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document doc = reader.read(is);
            Element root = doc.getRootElement();
            parseRoot(root);
        } catch (Exception e) {
            e.printStackTrace();
            BleUtils.logMessage(e.toString());
        }
    }

    private void parseRoot(Element root) {
        modify = root.attributeValue("modify");
        // lang is read from the attribute named en.
        lang = root.attributeValue("en");
        compAlias = root.attributeValue("compAlias");
        compName = root.attributeValue("compName");
        compCode = root.attributeValue("compCode");
        // The kinds and devices elements are required; if either is missing this throws
        // NullPointerException, which load catches. The formats and locs elements below are
        // optional.
        kinds = parseKinds(root.element("kinds").elements("kind"));
        devices = parseDevices(root.element("devices").elements("device"));
        Element formatElem = root.element("formats");
        if (formatElem != null) {
            List<Element> formatsElems = formatElem.elements("format");
            for (Element formatElemS : formatsElems) {
                LineConfig lineConfig = new LineConfig();
                lineConfig.readXml(formatElemS);
                formats.add(lineConfig);
            }
        }
        Element locsElem = root.element("locs");
        if (locsElem != null) {
            List<Element> locsElems = locsElem.elements("loc");
            for (Element locsElemS : locsElems) {
                AlarmType alarmType = new AlarmType(locsElemS);
                locations.add(alarmType);
            }
            // AlarmType must be comparable for this sort, and locations are ordered only when a
            // locs element is present.
            Collections.sort(locations);
        }
    }

    private List<RoomKind> parseKinds(List<Element> list) {
        // Sized to the element count, since each kind element yields exactly one RoomKind.
        List<RoomKind> result = new ArrayList<RoomKind>(list.size());
        for (Element item : list) {
            RoomKind roomKind = new RoomKind();
            roomKind.readXml(item);
            result.add(roomKind);
        }
        return result;
    }

    private List<DeviceConfig> parseDevices(List<Element> list) {
        List<DeviceConfig> result = new ArrayList<DeviceConfig>();
        for (Element item : list) {
            DeviceConfig deviceConfig = new DeviceConfig();
            deviceConfig.readXml(item);
            // Points come from the point children of each device element and replace whatever
            // readXml left in points.
            deviceConfig.points = parsePoints(item.elements("point"));
            result.add(deviceConfig);
        }
        return result;
    }

    private List<DataPoint> parsePoints(List<Element> elements) {
        List<DataPoint> result = new ArrayList<DataPoint>();
        for (Element elem : elements) {
            DataPoint dataPoint = new DataPoint();
            dataPoint.readXml(elem);
            // Splits are set after readXml, from the split children of the same point element.
            dataPoint.splits = parseSplits(elem.elements("split"));
            result.add(dataPoint);
        }
        return result;
    }

    private List<XmlNamedItem> parseSplits(List<Element> elements) {
        List<XmlNamedItem> result = new ArrayList<XmlNamedItem>();
        for (Element elem : elements) {
            XmlNamedItem XmlNamedItem = new XmlNamedItem();
            XmlNamedItem.readXml(elem);
            result.add(XmlNamedItem);
        }
        return result;
    }


    @Override
    public String toString() {
        // Prints the company fields, kinds and devices; formats and locations are left out.
        TextBuilder builder = new TextBuilder();
        builder.append("\n\n");
        builder.append("modify = " + modify);
        builder.append("en = " + lang);
        builder.append("compAlias = " + compAlias);
        builder.append("compName = " + compName);
        builder.append("compCode = " + compCode);
        builder.append("------kind--------");
        for (RoomKind kind : kinds) {
            builder.append(kind.toString());
        }
        builder.append("------device--------");
        for (DeviceConfig deviceConfig : devices) {
            builder.append(deviceConfig.toString());
        }
        return builder.toString();
    }
}
