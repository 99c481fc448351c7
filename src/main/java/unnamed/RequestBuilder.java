/*
 * Builds a request string of nine numbered fields, each written as index, \001 and value, with
 * \002 between fields and none after the last.
 */
package unnamed;

import java.util.Date;

// 请求构建器
public class RequestBuilder {

    public String deviceCode = "";
    public String appCode = "YOUR_APP_CODE";
    public String remarks = "";


    public String toRequestString() {
        StringBuffer sb = new StringBuffer();

        String date = OleDateUtils.formatDate((new Date()), "yyyyMMdd");
        // Fields 0 to 3 all come from deviceCode; field 0 adds the suffix 04, so code AB12 gives
        // AB1204.
        sb.append(0 + "" + '\001' + deviceCode + "04" + '\002');
        sb.append(1 + "" + '\001' + deviceCode + '\002');
        sb.append(2 + "" + '\001' + deviceCode + '\002');
        sb.append(3 + "" + '\001' + deviceCode + '\002');
        sb.append(4 + "" + '\001' + "1" + '\002');

        sb.append(5 + "" + '\001' + appCode + '\002');

        // Field 6 is today's date as yyyyMMdd, and field 7 is always the two fixed literals
        // joined.
        sb.append(6 + "" + '\001' + date + '\002');
        sb.append(7 + "" + '\001' + "2099" + "1231" + '\002');
        sb.append(8 + "" + '\001' + remarks);

        return sb.toString();
    }
}
