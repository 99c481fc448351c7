/*
 * One warning row as shown by WarnAdapter: three texts plus icon resource ids.
 */
package unnamed;

public class WarnItem {
    public String time;
    public String date;
    public String name;
    public int icon;
    public int wayIcon;
    public EventRecord type;
}
