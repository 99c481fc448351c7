/*
 * Maps a path to getRootDir plus the path, adding a leading slash when missing; getRootDir also
 * creates the directory.
 */
package unnamed;

import android.content.Context;

public class RootedFileStore extends BaseFileStore {
    public RootedFileStore(Context ctx, String rootDir) {
        super(ctx, rootDir);
    }

    @Override
    public String resolvePath(String path) {
        if (path.startsWith("/") == false) {
            path="/" + path;
        }
        return getRootDir() + path;
    }
}
