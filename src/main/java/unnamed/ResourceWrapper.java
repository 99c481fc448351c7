/*
 * Forwards flush and close to the wrapped StreamHandle, so it can be used as a Closeable or
 * Flushable.
 */
package unnamed;

import java.io.Closeable;
import java.io.Flushable;

public class ResourceWrapper implements Closeable, Flushable {
    private StreamHandle sink;


    @Override
    public void flush(){
        sink.flush();
    }

    @Override
    public void close(){
        this.sink.close();
    }
}
