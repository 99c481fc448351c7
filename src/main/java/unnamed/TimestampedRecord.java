package unnamed;

import java.util.Date;

public abstract class TimestampedRecord extends SerializableBase implements Comparable {

    public Date createdAt = new Date();
    public boolean flagged = false;

    @Override
    public int compareTo(Object obj) {
        // Oldest first: -1 when obj was created later than this, 1 when earlier, otherwise 0. obj
        // must be a TimestampedRecord.
        long time = ((TimestampedRecord) obj).createdAt.getTime() - this.createdAt.getTime();
        if (time > 0) {
            return -1;
        }
        if (time < 0) {
            return 1;
        }

        return 0;
    }
}
