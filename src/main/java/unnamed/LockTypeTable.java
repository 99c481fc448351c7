/*
 * Parses an XML model table into LockTypeInfo objects keyed by their lockType, and looks models up
 * by that code with the 0xFF entry as fallback. load reads every info child of the root. A later
 * entry with the same lockType replaces an earlier one, and repeated loads add to the same table.
 */
package unnamed;

import java.io.InputStream;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class LockTypeTable {
    private Dictionary<Integer, LockTypeInfo> lockTypes = new Hashtable<>();

    @SuppressWarnings("unchecked")
    public void load(InputStream inputStream) {
        SAXReader reader = new SAXReader();
        try {
            // 禁用外部实体
            try {
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception ignored) {
                // 解析器不支持这些特性时照常解析
            }
            Document doc = reader.read(inputStream);
            Element rootElement = doc.getRootElement();
            List<Element> elementList = rootElement.elements("info");
            for (Element e : elementList) {
                LockTypeInfo lockType = new LockTypeInfo();
                lockType.readFrom(e);
                this.lockTypes.put(lockType.lockType, lockType);
            }
        } catch (Exception e) {
            // Any failure stops the loop, but entries added before it stay in the table.
            e.printStackTrace();
        }
    }

    public LockTypeInfo getInfo(int lockType) {
        if (this.lockTypes.get(lockType) != null) {
            return this.lockTypes.get(lockType);
        }
        // Returns null if there is no 0xFF entry either, for example before load or after a failed
        // parse.
        return this.lockTypes.get(0xFF);
    }
}
