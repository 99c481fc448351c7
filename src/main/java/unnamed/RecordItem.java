/*
 * One history row as shown by RecordAdapter: three texts plus icon resource ids.
 */
package unnamed;

public class RecordItem {
    public String time;
    public String date;
    public String name;
    public int lineIcon;
    public int wayIcon;
    public IndexedPacket lineType;
}
