/*
 * Persistence contract covering serialized objects and raw files addressed by path, modification
 * times, a list of device byte entries, two generated identifiers, and encrypted card and
 * download-code storage. BaseFileStore implements it with files on Android storage.
 */
package unnamed;

import java.util.Date;
import java.util.List;

public interface FileStore {

    boolean load(BinarySerializable instance, String path);

    boolean store(BinarySerializable instance, String path);

    boolean writeBytes(byte[] data, String path);

    boolean save(String path, byte[] data);

    boolean saveWithTime(String path, byte[] buffer, Date d);

    boolean saveWithTimeAppend(String path, byte[] buffer, Date d, boolean append);

    byte[] readBytes(String path);

    void delete(String path);

    byte[] getUuid();

    byte[] getDevUuid();

    Date lastModified(String path);

    void saveUuidList(List<byte[]> uuidList);

    void appendUuid(byte[] uuid);

    List<byte[]> readUuidList();

    void clearDeviceFiles();

    void saveCard(VirtualCard card);

    VirtualCard loadCard();

    void saveDownloadCode(byte[] code);

    byte[] loadDownloadCode();

    boolean hasKeys();

    void clearKeys();
}
