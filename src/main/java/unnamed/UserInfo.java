/*
 * Holds a user's id, name, card number and registration text.
 */
package unnamed;

import com.alibaba.fastjson.JSONObject;

public class UserInfo {

    public String cardNo;

    public String userId;
    public String userName;
    public String registerDate;


    public UserInfo() {
    }


    /**
     * Reads the keys id, name, card and regi. Any parsing exception is printed, and fields not yet
     * set stay null.
     */
    public UserInfo(String json) {

        try {
            JSONObject jobj = JSONObject.parseObject(json);
            userId = jobj.getString("id");
            userName = jobj.getString("name");
            cardNo = jobj.getString("card");
            registerDate = jobj.getString("regi");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
