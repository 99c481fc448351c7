/*
 * Adds device number, setting serial and answer fields to SimCardBase, and lists them in toString
 * with the session key and result description.
 */
package unnamed;

public abstract class SimInfoBase extends SimCardBase {
    public long settingSerial;
    public long deviceNo;
    public int answerFlag;
    public short answerEntity;

    public String toString() {
        TextBuilder sb = new TextBuilder();
        sb.append("设备号 = " + this.deviceNo);
        sb.appendWithHex("移信卡 = ", this.sessionKey);
        sb.append("设置序号 = " + this.settingSerial);
        sb.append(describeResult());
        sb.append("应答实体 = " + ((int) this.answerEntity));
        return sb.toString();
    }
}
