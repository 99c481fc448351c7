/*
 * Describes one device as read from an XML element. Attributes give its identity and settings, and
 * image, modes and ranges children fill the nested parts. Its binary form carries only devNo and
 * pointType, written and read in that order. ConfigLoader later fills in names, points and
 * rowIndex from the matching device description.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class DeviceConfig extends I18nEntry implements BinarySerializable {


    /**
     * Not read from XML; it is set only by the binary read.
     */
    public int pointType;

    // 区域
    public String area;
    // 备注
    public String comments;
    // 国家
    public String country;
    // 设备代码
    public String devCode;
    // 设备名称
    public String devName;
    // 设备ID
    public long devNo;
    // 是否真实控制设备
    public boolean isReal;
    // 坐标
    public String location;
    // 型号
    public String model;
    // 代理
    public int proxy;
    // 注册日期
    public String regiDay;
    // 短名称
    public String shortName;

    public int kind;

    // 设备类型
    public String dpt;

    // 读数格式
    public int format;

    /**
     * Stays -1 until ConfigLoader finds the LineConfig whose lineId equals format; it then holds
     * that LineConfig's index in the formats list.
     */
    public int rowIndex = -1;

    // 定义图片信息
    public ImageConfig imageInfo;

    // 控制点列表
    public List<DataPoint> points = new ArrayList<>();

    // 设备模式列表
    public List<ModeConfig> modes = new ArrayList<>();

    // 点范围列表,ValueGroup
    public List<ValueGroup> ranges = new ArrayList<>();



    public DeviceConfig() {
    }


    @Override
    public void write(DataWriter writer) {
        // The order must match read: devNo first, then pointType.
        writer.writeUInt(devNo);
        writer.writeUShort(pointType);
    }

    @Override
    public void read(DataReader reader){
        devNo = reader.readUInt();
        pointType = reader.readUShort();
    }


    @Override
    public void readXml(Element node) {
        // Fills english and chinese first, from the en and cn attributes.
        super.readXml(node);

        area = node.attributeValue("area");            // 区域名称
        comments = node.attributeValue("comments");    // 备注
        country = node.attributeValue("country");      // 国家
        devCode = node.attributeValue("devCode");      // 设备代码
        devName = node.attributeValue("devName");      // 设备名称
        // The ParseUtils.parseInt result is widened to long.
        devNo = ParseUtils.parseInt(node.attributeValue("devNo"));   // 设备ID
        // Only the exact text "1" counts as true; a missing attribute or any other value gives
        // false.
        isReal = "1".equals(node.attributeValue("isReal"));   // 是否控制设备
        location = node.attributeValue("location");     // 坐标
        model = node.attributeValue("model");
        proxy = ParseUtils.parseInt(node.attributeValue("proxy"));  // 是否启用代理
        regiDay = node.attributeValue("regiDay");    // 注册日期
        shortName = node.attributeValue("shortName");  // 短名称

        kind = ParseUtils.parseInt(node.attributeValue("kind"));
        dpt = node.attributeValue("dpt");

        // Only the first comma-separated entry is kept: formats="3,5" gives format 3, and a
        // missing or empty attribute leaves format at 0.
        String sf = node.attributeValue("formats");
        if (sf != null && !sf.equals("")) {
            String[] arr = sf.split(",");
            if (arr.length > 0) {
                format = ParseUtils.parseInt(arr[0]);
            }
        }

        // 解析图片信息
        List<Element> list = node.elements("image");
        // Only the first image child is read; with none, imageInfo stays null.
        if (list.size() > 0) {
            imageInfo = new ImageConfig();
            imageInfo.readXml(list.get(0));
        }

        // modes and ranges are appended to, not cleared, so calling readXml twice on one object
        // lists each entry twice.
        Element node2 = node.element("modes");
        if (node2 != null) {
            List<Element> nodes = node2.elements("mode");
            for (Element n : nodes) {
                ModeConfig mc = new ModeConfig();
                mc.readXml(n);
                modes.add(mc);
            }
        }

        node2 = node.element("ranges");
        if (node2 != null) {
            List<Element> nodes = node2.elements("range");
            for (Element n : nodes) {
                ValueGroup rc = new ValueGroup();
                rc.readXml(n);
                ranges.add(rc);
            }
        }
    }

    @Override
    public String toString() {

        // Lists the attributes and then each point; modes, ranges and the image are left out.
        TextBuilder sb = new TextBuilder();
        sb.append("area = " + area);
        sb.append("comments = " + comments);
        sb.append("country = " + country);
        sb.append("devCode = " + devCode);
        sb.append("devName = " + devName);
        sb.append("devNo = " + devNo);
        sb.append("isReal = " + isReal);
        sb.append("location = " + location);
        sb.append("model = " + model);
        sb.append("proxy = " + proxy);
        sb.append("regiDay = " + regiDay);
        sb.append("shortName = " + shortName);
        sb.append("kind = " + kind);
        sb.append("dpt = " + dpt);

        sb.append("---------Point----------");
        for (DataPoint pt : points) {
            sb.append(pt.toString());
        }

        return sb.toString();
    }
}
