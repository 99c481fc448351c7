/*
 * Holds the single big-endian byte order constant for shared use.
 */
package unnamed;

import java.nio.ByteOrder;

public final class ByteOrders {
    public static final ByteOrder BYTE_ORDER = ByteOrder.BIG_ENDIAN;
}
