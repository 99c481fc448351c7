/*
 * Describes one data point of a device. readXml fills it from a point element, and encodeValue
 * turns a number into valueBytes in the width chosen by kind. write and read move pointId plus
 * those value bytes through the binary DataWriter and DataReader. readXml has to run first so kind
 * is known before encodeValue, and write sends whatever encodeValue last left in valueBytes.
 */
package unnamed;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class DataPoint extends I18nEntry implements BinarySerializable {
    public int pointId;
    public int kind;
    public byte opMode;
    public boolean show;
    public String unit;
    public byte dot;
    public String code;
    public int dkind;
    public int no;
    public int splitFlag;
    public LabelStyle position;


    /**
     * Instance fields, not static, so each DataPoint carries its own copy of these three values.
     */
    public final byte modeNone = 0;
    public final byte modeFirst = 1;
    public final byte modeSecond = 2;

    /**
     * Eight bytes by default, the width of the largest kind that encodeValue writes.
     */
    public byte[] valueBytes = new byte[8];
    public ExtendedBitSet buffer = new ExtendedBitSet();

    public String en = "";
    public String cn = "";
    public List<XmlNamedItem> splits = new ArrayList<XmlNamedItem>();


    @Override
    public void write(DataWriter writer) {
        // Layout is an unsigned short id followed by every byte of valueBytes, with no length
        // prefix between them.
        writer.writeUShort((short) pointId);
        writer.writeBytes(valueBytes);
    }

    @Override
    public void read(DataReader reader) {
        pointId = reader.readUShort();
        // Reads as many bytes as the current valueBytes array holds, so reader and writer must
        // agree on that length.
        reader.readIntoN(valueBytes, valueBytes.length);
    }

    @Override
    public void readXml(Element root) {
        // Base attributes are read first; the fields below then come from this same element.
        super.readXml(root);
        pointId = ParseUtils.parseInt(root.attributeValue("id"));
        cn = root.attributeValue("name");
        kind = ParseUtils.parseByte(root.attributeValue("kind"));
        opMode =  ParseUtils.parseByte(root.attributeValue("opMode"));
        // show is true only for the exact text "1"; any other value or a missing attribute gives
        // false.
        show = "1".equals(root.attributeValue("show"));
        unit =  root.attributeValue("unit");
        dot =  ParseUtils.parseByte(root.attributeValue("dot"));
        code =  root.attributeValue("code");
        dkind =  ParseUtils.parseInt(root.attributeValue("dkind"));
        no =  ParseUtils.parseInt(root.attributeValue("no"));
        splitFlag =  ParseUtils.parseInt(root.attributeValue("splitFlag"));
        // The id and kind attributes parsed above are overwritten here, so pointId ends up as no
        // and kind as dkind, and encodeValue works from dkind.
        pointId = no;
        kind = dkind;
        // Only the first posi child is read, and position stays null when the element has none.
        List<Element> posiElems = root.elements("posi");
        if (posiElems.size() > 0) {
            position = new LabelStyle();
            position.readXml(posiElems.get(0));
        }
    }

    // Encodes the value into valueBytes using the binary layout selected by kind
    public void encodeValue(long value) {
        DirectBinaryBuffer buffer = new DirectBinaryBuffer();
        buffer.setByteOrder(ByteOrder.BIG_ENDIAN);
        // Kinds 1 to 7 pick the width; any other kind writes nothing. Example: kind 4 with value
        // 0x1234 writes the two bytes 0x12 0x34 in big-endian order.
        switch (kind) {
            case 1:
                buffer.writeByte((byte) value);
                break;
            case 2:
                buffer.writeUnsignedByte((byte) value);
                break;
            case 3:
                buffer.writeShort((short) value);
                break;
            case 4:
                buffer.writeUnsignedShort((short) value);
                break;
            case 5:
                // The value is cut to its low 32 bits before the unsigned write.
                buffer.writeUnsignedInt((long) (int) value);
                break;
            case 6:
                buffer.writeInt((int) value);
                break;
            case 7:
                buffer.writeLong((long) value);
                break;
        }
        // valueBytes now refers to the buffer's data array instead of the previous array.
        valueBytes = buffer.data;
    }

    @Override
    public String toString() {
        // Entries are appended with no separators; the names come from the inherited english and
        // chinese fields, followed by each split's text.
        TextBuilder builder = new TextBuilder();
        builder.append("pointId = " + pointId);
        builder.append("name = " + cn);
        builder.append("kind = " + kind);
        builder.append("opMode = " + opMode);
        builder.append("show = " + show);
        builder.append("unit = " + unit);
        builder.append("dot = " + dot);
        builder.append("en = " + english);
        builder.append("cn = " + chinese);
        builder.append("code = " + code);
        builder.append("dkind = " + dkind);
        builder.append("no = " + no);
        builder.append("splitFlag = " + splitFlag);

        builder.append("--------split--------");
        for (XmlNamedItem split : splits) {
            builder.append(split.toString());
        }
        return builder.toString();
    }
}
