/*
 * Request with code 0x54: encode writes two flags, the caller-set eventCount, the number of
 * events, 8 reserved bytes and each StatusRecord2 in list order. The reply gives the result code,
 * 3 reserved bytes, an event number and 8 reserved bytes, and readFrom then logs the code and
 * number.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/***
 *请求订阅状态变化事件（介质管理）
 */
public class SubscribeEventsPacket extends BasePacket {

    public int eventCount;
    public long eventNum;
    public boolean enabled = true; // 是否启用
    public boolean flagB = false;
    public byte[] reservedE = new byte[8];
    public List<StatusRecord2> events = new ArrayList<>();

    @Override
    public void encode(DataWriter writer) {
        super.encode(writer);
        // eventNum is overwritten from the list size, whereas eventCount is sent unchanged.
        eventNum = events.size();
        writer.writeBoolean(enabled);
        writer.writeBoolean(flagB);
        writer.writeUShort(eventCount);
        writer.writeUInt(eventNum);

        writer.writeBytes(reservedE);

        for (int i = 0; i < events.size(); i++) {
            events.get(i).write(writer);
        }
    }

    @Override
    public void readFrom(DataReader in) {
        super.readFrom(in);

        resultCode = (byte) in.readByte();
        in.readInto(reservedG);
        eventNum = in.readUInt();

        in.readInto(reservedE);

        BleUtils.logFormat("SKReqSubscribeEvents ResCode = 0x%02X EventNum = %d", resultCode, eventNum);
    }

    public byte[] reservedG = new byte[3];

    @Override
    public byte getCode() {
        return 0x54;
    }
}
