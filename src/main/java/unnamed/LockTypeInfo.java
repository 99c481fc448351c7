/*
 * Describes one lock model's feature flags, texts and type code, loaded from the attributes of an
 * XML element. The field initializers act as defaults only until readFrom runs, which overwrites
 * every field. LockTypeTable creates one instance per info element and keys it by lockType.
 * getVoiceString picks between the two configured texts, and toString prints a subset of the
 * fields.
 */
package unnamed;

import org.dom4j.Element;

public class LockTypeInfo {

    public boolean hasAdvSetting;
    public boolean hasNormalOpen;
    public boolean hasGsmNumber;
    public boolean hasGateway;
    public boolean hasLowBattery;
    public boolean hasPush;
    public boolean hasFingerprint;
    public boolean hasNfc;
    public boolean hasBluetoothOpen;
    public boolean hasVoice;
    public boolean hasTmpPwd;
    public boolean leftBatteryVisible;
    public boolean rightBatteryVisible;
    public String helpUrl = "http://www.vendor.example/mobile/desc/instructions.html";
    public String voiceStringOff = "设置成功！\n反锁后，不能开门。";
    public String voiceStringOn = "设置成功！\n反锁后，只有管理员指纹可开门。";
    public int lockType = 0xFF;
    public String lockTypeName = "KJ-6113";

    public void readFrom(Element e) {
        // Each flag is true only for the exact attribute value "1"; a missing attribute, "0",
        // "true" or " 1" all give false.
        this.hasAdvSetting = "1".equals(e.attributeValue("HasAdvSetting"));
        this.hasNormalOpen = "1".equals(e.attributeValue("HasNormalOpen"));
        this.hasGsmNumber = "1".equals(e.attributeValue("HasGSMNumber"));
        this.hasGateway = "1".equals(e.attributeValue("HasGateway"));
        this.hasLowBattery = "1".equals(e.attributeValue("HasLowBattery"));
        this.hasPush = "1".equals(e.attributeValue("HasPush"));
        this.hasFingerprint = "1".equals(e.attributeValue("HasFingerprint"));
        this.hasNfc = "1".equals(e.attributeValue("HasNFC"));
        this.hasBluetoothOpen = "1".equals(e.attributeValue("HasBTOpen"));
        this.hasVoice = "1".equals(e.attributeValue("HasVoice"));
        this.hasTmpPwd = "1".equals(e.attributeValue("HasTmpPwd"));
        this.leftBatteryVisible = "1".equals(e.attributeValue("LeftBatteryVisiable"));
        this.rightBatteryVisible = "1".equals(e.attributeValue("RightBatteryVisiable"));
        // Text attributes are copied as dom4j returns them, so an absent attribute sets the field
        // to null and replaces the default.
        this.helpUrl = e.attributeValue("HelpUrl");
        this.voiceStringOff = e.attributeValue("VoiceStringOff");
        this.voiceStringOn = e.attributeValue("VoiceStringOn");
        // Accepts hex with or without a 0x or 0X prefix, so "0x0A" and "A" both give 10. A missing
        // attribute throws NullPointerException and bad hex throws NumberFormatException; in
        // either case the fields above are already overwritten. LockTypeTable catches these
        // exceptions.
        this.lockType = Integer.parseInt(e.attributeValue("lockType")
                .toLowerCase()
                .replace("0x", ""), 16);
        this.lockTypeName = e.attributeValue("lockTypeName");
        BleUtils.logFormat("0x%04X = %s", this.lockType, this.lockTypeName);
    }

    public String getVoiceString(boolean isVoiceForFingerprint) {
        // true selects voiceStringOn and false voiceStringOff; either one can be null after
        // readFrom meets missing attributes.
        String result = this.voiceStringOff;

        if (isVoiceForFingerprint) {
            result = this.voiceStringOn;
        }

        return result;
    }

    @Override
    public String toString() {
        // Leaves out the fingerprint, NFC, Bluetooth open, voice and battery visibility flags.
        StringBuffer s = new StringBuffer();
        s.append("lockType = " + this.lockType + " ");
        s.append("lockTypeName = " + this.lockTypeName + " ");
        s.append("HasAdvSetting = " + this.hasAdvSetting + " ");
        s.append("HasNormalOpen = " + this.hasNormalOpen + " ");
        s.append("HasGSMNumber = " + this.hasGsmNumber + " ");
        s.append("HasGateway = " + this.hasGateway + " ");
        s.append("HasLowBattery = " + this.hasLowBattery + " ");
        s.append("HasPush = " + this.hasPush + " ");
        s.append("HasTmpPwd = " + this.hasTmpPwd + " ");
        s.append("HelpUrl = " + this.helpUrl + " ");
        s.append("VoiceStringOff = " + this.voiceStringOff + " ");
        s.append("VoiceStringOn = " + this.voiceStringOn + " ");
        return s.toString();
    }
}
