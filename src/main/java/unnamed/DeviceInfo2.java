package unnamed;

public class DeviceInfo2 {
    public String alias;
    public String title;
    public byte level;
    public String category;
    public String detail;
    public String extraF; 
    public String extraG;
    public String extraH;
    public String extraI;
    public String extraJ; 
    public String extraK;

    public DeviceInfo2() {
        this.alias = "";
        this.title = "";
        this.level = 0;
        this.category = "";
        this.detail = "";
        this.extraF = "";
        this.extraG = "";
        this.extraH = "";
        this.extraI = "";
        this.extraJ = "";
        this.extraK = "";
    }

    public String toText() {
        char valueSep = '\u0001';
        char entrySep = '\u0002';
        StringBuffer buffer = new StringBuffer();
        buffer.append("" + 0 + valueSep + title + entrySep);
        buffer.append("" + 1 + valueSep + level + entrySep);
        buffer.append("" + 2 + valueSep + category + entrySep);
        buffer.append("" + 3 + valueSep + detail);
        return buffer.toString();
    }
}
