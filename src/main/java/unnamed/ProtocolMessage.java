package unnamed;

public class ProtocolMessage {
    public String header;
    public String deviceNo;
    public String address;
    public String model;
    public String firmware;
    public byte kind;
    public String hostName;
    public String portName; 
    public String token; 
    public String extra; 
    public int errorCode;
    public String remark;

    public ProtocolMessage() {
        this.header = "";
        this.deviceNo = "";
        this.address = "";
        this.model = "";
        this.firmware = "ALPHA";
        this.kind = 0;
        this.hostName = "";
        this.portName = "";
        this.token = "";
        this.extra = null;
        this.errorCode = -1;
        this.remark = "";
    }

    public String toText() {
        char valueSep = '\u0001';
        char entrySep = '\u0002';
        StringBuffer buffer = new StringBuffer();
        buffer.append("" + 0 + valueSep + header + entrySep);
        buffer.append("" + 1 + valueSep + deviceNo + entrySep);
        buffer.append("" + 2 + valueSep + address + entrySep);
        buffer.append("" + 3 + valueSep + model + entrySep);
        buffer.append("" + 4 + valueSep + firmware + entrySep);
        buffer.append("" + 5 + valueSep + kind + entrySep);
        buffer.append("" + 8 + valueSep + token);
        if (extra != null) {
            buffer.append(entrySep + "" + 9 + valueSep + extra);
        }

        return buffer.toString();
    }

    public static ProtocolMessage fromText(String text) {
        ProtocolMessage protocolMessage = new ProtocolMessage();
        String[] entries = text.split("" + '\u0002');
        for (int i = 0; i < entries.length; ++i) {
            String[] pair = entries[i].split("" + '\u0001');
            if (pair.length > 1) {
                int number = Integer.parseInt(pair[0]);
                String str = pair[1];
                if (number == 0) {
                    protocolMessage.header = str;
                }
                else if (number == 1) {
                    protocolMessage.deviceNo = str;
                }
                else if (number == 6) {
                    protocolMessage.hostName = str;
                }
                else if (number == 7) {
                    protocolMessage.portName = str;
                }
                else if (number == -1) {
                    protocolMessage.errorCode = Integer.parseInt(str);
                }
                else if (number == 20) {
                    protocolMessage.remark = str;
                }
            }
        }
        return protocolMessage;
    }
}
