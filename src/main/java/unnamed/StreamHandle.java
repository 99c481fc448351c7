package unnamed;

/**
 * A stream end that ResourceWrapper flushes and closes.
 */
public interface StreamHandle {
    void flush();

    void close();
}
