/*
 * Extracts name and url pairs from the links array of a JSON text.
 */
package unnamed;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class LinkInfo {
    public String name;
    public String url;

    public static List<LinkInfo> parseLinks(byte[] bytes) {
        List<LinkInfo> list = new ArrayList<>();
        try {
            // Bytes are decoded as UTF-8 and then URL-decoded before parsing, so percent escapes
            // and '+' signs in the input are turned into characters first.
            String text = new String(bytes, "utf-8");
            text = URLDecoder.decode(text, "utf-8");
            JSONObject json = JSONObject.parseObject(text);

            JSONArray linkArray = json.getJSONArray("links");
            // A missing links key yields an empty list.
            if (linkArray == null) {
                return list;
            }
            for (Object linkObject : linkArray) {
                // Entries that are not JSON objects are skipped; a missing name or url key leaves
                // that field null.
                if (linkObject instanceof JSONObject) {
                    JSONObject linkJson = (JSONObject) linkObject;
                    LinkInfo info = new LinkInfo();
                    info.name = linkJson.getString("name");
                    info.url = linkJson.getString("url");
                    list.add(info);
                }
            }
        } catch (Exception ex) {
            // Any failure, including invalid JSON, is logged and the links collected so far are
            // returned.
            ex.printStackTrace();
            BleUtils.logMessage(ex.toString());
        }
        return list;
    }
}
