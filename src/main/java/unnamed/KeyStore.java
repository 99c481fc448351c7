/*
 * Identified entry that adds a version byte, an enabled flag and 40 config bytes after the parent
 * layout. It also keeps an in-memory keyMap of KeyEntry by name, which write and read leave out.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Set;

public class KeyStore extends IdentifiedEntry{
    public byte version=0;//0
    public boolean enabled=false;//1
    public byte[] config=new byte[40];//2--41
    public KeyStore() {
    }
    public KeyStore(byte[] bs) {
        DataReader reader = new StreamDataReader(bs);
        this.read(reader);
        reader.close();
    }
    @Override
    public void write(DataWriter writer) {
        super.write(writer);
        writer.writeByte(version);
        writer.writeBoolean(this.enabled);
        writer.writeBytes(config);
    }

    @Override
    public void read(DataReader reader) {
        super.read(reader);
        this.version=reader.readByte();
        this.enabled=reader.readBoolean();
        this.config = reader.readBytes(40);
    }
    public Hashtable<String,KeyEntry>keyMap=new Hashtable<>();
    /**
     * Scans every key and compares names without regard to case. If several keys differ only in
     * case, the one returned depends on Hashtable iteration order. Returns null when nothing
     * matches, including for a null name.
     */
    public KeyEntry findKeyIgnoreCase(String name){
        Set<String> keySet = keyMap.keySet();
        for (String key : keySet) {
            if (key.equalsIgnoreCase(name))
                return keyMap.get(key);
        }
        return null;
    }
}
