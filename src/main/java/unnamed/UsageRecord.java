/*
 * A usage record with start, end and total values, a time, kind, state and a note, kept in two
 * forms. read and write handle a fixed binary layout, while serialize and parseRecords handle a
 * delimited text form. The byte-array constructor decodes one binary record, and parseRecords
 * rebuilds records from text and marks them parsed.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UsageRecord extends SerializableBase {
    public long startValue = 0;
    public long endValue = 0;
    public Date recordTime = new Date();
    public byte kind = 0;
    public byte state = 0;
    public long totalValue = 0;
    public String note = "";

    /**
     * Set to true only by parseRecords.
     */
    public boolean parsed = false;

    public UsageRecord() {
    }

    public UsageRecord(byte[] buffer) {
        DataReader reader = new StreamDataReader(buffer);
        read(reader);
        reader.close();
    }

    public String serialize() {
        StringBuffer s = new StringBuffer();
        // Fields are indexed 1 to 7, each as index, char 1, value, char 2, with the note last and
        // no trailing char 2. recordTime is written as yyyyMMddHHmmss, the pattern parseRecords
        // reads back.
        s.append("1"+ (char)1 + (long)startValue+ (char)2);
        s.append("2"+ (char)1 + (long)endValue+ (char)2);
        s.append("3"+ (char)1 + ""+ OleDateUtils.formatDate(recordTime,"yyyyMMddHHmmss")+ (char)2);
        s.append("4"+ (char)1 + (int)kind+ (char)2);
        s.append("5"+ (char)1 + (int)state+ (char)2);
        s.append("6"+ (char)1 + (long)totalValue+ (char)2);
        s.append("7"+ (char)1 + (String)note);
        return s.toString();
    }

    // Records are separated by char 3, fields by char 2, index and value by char 1
    public static List<UsageRecord> parseRecords(String text) {
        List<UsageRecord> records = new ArrayList<UsageRecord>();
        // An empty text still yields one record with default values, because splitting an empty
        // string gives one empty piece.
        String[] rowLines = text.split("" + (char) 3);
        for (String rowLine : rowLines) {
            String[] fields = rowLine.split("" + (char) 2);
            UsageRecord rec = new UsageRecord();
            rec.parsed = true;
            for (int i = 0; i < fields.length; i++) {
                String[] splits = fields[i].split("" + (char) 1);
                // A field with an empty value has no second piece and is skipped. Example: "7"
                // followed by char 1 and nothing else splits to one piece, so note stays "".
                if (splits.length > 1) {
                    // A non-numeric index or value throws NumberFormatException to the caller;
                    // indices the switch does not list are ignored.
                    int index = Integer.parseInt(splits[0]);
                    String value = splits[1];
                    switch (index) {
                        case 1:
                            rec.startValue = Long.parseLong(value);
                            break;
                        case 2:
                            rec.endValue = Long.parseLong(value);
                            break;
                        case 3:
                            rec.recordTime = TextUtils2.parseDate(value,"yyyyMMddHHmmss");
                            break;
                        case 4:
                            rec.kind = Byte.parseByte(value);
                            break;
                        case 5:
                            rec.state = Byte.parseByte(value);
                            break;
                        case 6:
                            rec.totalValue = Long.parseLong(value);
                            break;
                        case 7:
                            rec.note = value;
                            break;
                    }
                }
            }
            records.add(rec);
        }
        return records;
    }


    @Override
    public void read(DataReader reader) {
        startValue = reader.readUInt();
        endValue = reader.readUInt();
        recordTime = reader.readTimestamp();
        kind = reader.readByte();
        state = reader.readByte();
        totalValue = reader.readUInt();
        // The same width, 38, is passed to both read and write so the binary fields line up.
        note = reader.readUtf8String(38);
    }

    @Override
    public void write(DataWriter out) {
        out.writeUInt(startValue);
        out.writeUInt(endValue);
        out.writeTimestamp(recordTime);
        out.writeByte(kind);
        out.writeByte(state);
        out.writeUInt(totalValue);
        out.writeUtf8String(note, 38);
    }
}
