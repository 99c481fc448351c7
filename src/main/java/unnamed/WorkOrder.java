/*
 * Holds the fields of a work order and turns them into one delimited record string, each field as
 * its index, char 1 and value, joined by char 2. Public fields are filled from outside. The
 * private createTime, originCode and countryCode are set inside this class, with countryCode fixed
 * at "CN".
 */
package unnamed;

import java.util.Date;

public class WorkOrder {
    public final static String[] workTypeNames = new String[]{"新装开孔", "新装不开孔", "改装(不换锁体)", "改装(换锁体)", "维修", "更换", "退货"};
    public String orderNo = "";
    /**
     * Stamped with the creation time in yyyyMMddHHmmss form; this class never changes it
     * afterwards.
     */
    private String createTime = OleDateUtils.formatDate(new Date(), "yyyyMMddHHmmss");
    private String originCode = "";
    public String customerName = "";
    public String customerMobile = "";
    public String roomNo = "";
    public String buildingNo = "";
    private String countryCode = "CN";
    public String workerName = "";
    public String workerMobile = "";
    public String startTime = "";
    public String endTime = "";
    public String lockNo = "";
    public String keyNo = "";
    public String materialNo = "";
    public String remark = "";
    public String fee = "";
    public String payType = "";
    public String invoiceNo = "";
    public String contact = "";
    public String address = "";
    public String district = "";
    public String city = "";
    public String province = "";

    public String extra = "";

    public String toRecordString() {
        StringBuffer s = new StringBuffer();
        // originCode is copied from orderNo first, so fields 0 and 2 always carry the same text.
        originCode = orderNo;
        // Example: orderNo "A1" becomes "0", char 1, "A1", char 2. Indices run 0 to 24, extra at
        // 24 has no closing char 2, and a null field is written as the text null.
        s.append("0" + (char) 1 + (String) orderNo + (char) 2);
        s.append("1" + (char) 1 + (String) createTime + (char) 2);
        s.append("2" + (char) 1 + (String) originCode + (char) 2);
        s.append("3" + (char) 1 + (String) customerName + (char) 2);
        s.append("4" + (char) 1 + (String) customerMobile + (char) 2);
        s.append("5" + (char) 1 + (String) roomNo + (char) 2);
        s.append("6" + (char) 1 + (String) buildingNo + (char) 2);
        s.append("7" + (char) 1 + (String) countryCode + (char) 2);
        s.append("8" + (char) 1 + (String) workerName + (char) 2);
        s.append("9" + (char) 1 + (String) workerMobile + (char) 2);
        s.append("10" + (char) 1 + (String) startTime + (char) 2);
        s.append("11" + (char) 1 + (String) endTime + (char) 2);
        s.append("12" + (char) 1 + (String) lockNo + (char) 2);
        s.append("13" + (char) 1 + (String) keyNo + (char) 2);
        s.append("14" + (char) 1 + (String) materialNo + (char) 2);
        s.append("15" + (char) 1 + (String) remark + (char) 2);
        s.append("16" + (char) 1 + (String) fee + (char) 2);
        s.append("17" + (char) 1 + (String) payType + (char) 2);
        s.append("18" + (char) 1 + (String) invoiceNo + (char) 2);
        s.append("19" + (char) 1 + (String) contact + (char) 2);
        s.append("20" + (char) 1 + (String) address + (char) 2);
        s.append("21" + (char) 1 + (String) district + (char) 2);
        s.append("22" + (char) 1 + (String) city + (char) 2);
        s.append("23" + (char) 1 + (String) province + (char) 2);
        s.append("24" + (char) 1 + (String) extra);
        return s.toString();
    }

}
