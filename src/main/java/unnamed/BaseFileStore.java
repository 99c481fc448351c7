/*
 * Stores app files under a configurable subdirectory and keeps sensitive items (two generated
 * UUIDs, a card and a download code) in a separate key area. General paths come from the
 * subclass's resolvePath, which may point to external storage. Key files always sit under the
 * app's internal files directory, and readKeyBytes moves a key file found at the resolvePath
 * location there. The value getUuid returns is the CryptoUtil key for the card and download code,
 * so those methods depend on it. Most I/O failures are printed and reported as false, null or an
 * empty list instead of thrown.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

public abstract class BaseFileStore implements FileStore {
    /**
     * Replaced by the constructor argument; getRootDir and keyFilePath concatenate it to a base
     * directory, so it needs a leading slash.
     */
    private String rootDir = "/RF/Lock/Res";
    private final String deviceFileName = "device";
    private final String deviceUuidsFileName = "device_uuids";
    /**
     * Key under which getUuid encrypts the stored UUID bytes; changing it changes the derived key
     * that card and download-code data were encrypted with.
     */
    private final byte[] uuidKey;
    private final byte[] devUuidKey;
    /**
     * Filled on the first getUuid call and never cleared, so later calls return the same array
     * object.
     */
    private byte[] uuidCache;
    private byte[] devUuidCache;

    public BaseFileStore(Context context, String rootDir) {
        // 16-byte key placeholder
        uuidKey = new byte[16];
        // 16-byte key placeholder
        devUuidKey = new byte[16];
        uuidCache = null;
        devUuidCache = null;

        this.context = context;
        this.rootDir = rootDir;
    }

    private Context context;

    public boolean isExternalStorageMounted() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        }
        return false;
    }

    /**
     * Uses external storage when mounted, otherwise the internal files directory, then appends
     * rootDir and creates the directory if missing; returns null only when an exception is thrown.
     */
    public String getRootDir() {
        try {
            String baseDir = this.context.getFilesDir().getPath();
            if (isExternalStorageMounted()) {
                baseDir = Environment.getExternalStorageDirectory().getAbsolutePath();
            }
            String dir = baseDir + rootDir;
            File f = new File(dir);
            if(!f.exists())
            {
                f.mkdirs();
            }
            return dir;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public abstract String resolvePath(String path);

    /**
     * Returns false for a null instance, a missing file or any exception, and true once
     * instance.read returns, whether or not it consumed the whole file.
     */
    @Override
    public boolean load(BinarySerializable instance, String path) {
        try {
            String filePath = resolvePath(path);
            if (instance == null) {
                return false;
            }
            File file = new File(filePath);
            if (!file.exists()) {
                return false;
            }
            FileInputStream in = new FileInputStream(file);
            try {
                StreamByteSource stream = new StreamByteSource(in);
                DataReader reader = new StreamDataReader(stream);
                instance.read(reader);
                // Closing the reader closes the StreamByteSource and the stream; the finally
                // closes the stream again, so it is also released when instance.read throws.
                reader.close();
            } finally {
                in.close();
            }
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public byte[] readBytes(String path) {
        try {
            return readFile(resolvePath(path));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Sizes the array from available() and fills it with one read; returns null when the file is
     * missing or any exception occurs.
     */
    private byte[] readFile(String filePath) {
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                return null;
            }

            FileInputStream in = new FileInputStream(file);
            int len = in.available();
            byte[] blob = new byte[len];
            in.read(blob);
            in.close();

            return blob;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Serializes instance fully in memory, then replaces the file contents with those bytes,
     * creating parent directories and the file first.
     */
    @Override
    public boolean store(BinarySerializable instance, String path) {
        try {
            String filePath = resolvePath(path);
            if (instance == null) {
                return false;
            }

            File file = new File(filePath);
            ensureParentDir(file);

            if (!file.exists()) {
                file.createNewFile();
            }

            DataWriter writer = new StreamDataWriter();
            instance.write(writer);
            byte[] data = writer.toBytes();

            FileOutputStream out = new FileOutputStream(file);
            // BufferedOutputStream rejects a size of 0, so an empty serialization leaves the file
            // truncated by the open above and returns false.
            BufferedOutputStream bos = new BufferedOutputStream(out,
                    data.length);
            bos.write(data);
            bos.flush();
            bos.close();
            out.close();

            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean writeBytes(byte[] data, String path) {
        return writeBytesAppend(data, path, false);
    }

    public boolean writeBytesAppend(byte[] data, String path, boolean append) {
        try {
            if (data == null || data.length == 0) {
                return false;
            }

            return writeFile(data, resolvePath(path), append);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Takes an absolute path and does not call resolvePath; the key methods pass keyFilePath
     * results to it.
     */
    private boolean writeFile(byte[] data, String filePath, boolean append) {
        try {
            if (data == null || data.length == 0) {
                return false;
            }

            File file = new File(filePath);
            ensureParentDir(file);

            if (!file.exists()) {
                file.createNewFile();
            }

            FileOutputStream out = new FileOutputStream(file, append);
            try {
                BufferedOutputStream bos = new BufferedOutputStream(out,
                        data.length);
                bos.write(data);
                bos.flush();
                bos.close();
            } finally {
                out.close();
            }

            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public boolean save(String path, byte[] data) {
        return writeBytes(data, path);
    }

    public boolean saveWithTime(String path, byte[] buffer, Date d) {
        return saveWithTimeAppend(path, buffer, d, false);
    }

    /**
     * Unlike writeBytes, accepts an empty buffer, which still creates the file; afterwards the
     * modification time is set to d, so lastModified(path) reports d.
     */
    public boolean saveWithTimeAppend(String path, byte[] buffer, Date d, boolean append) {
        try {
            String filePath = resolvePath(path);

            if (buffer == null) {
                return false;
            }

            File file = new File(filePath);
            ensureParentDir(file);

            if (!file.exists()) {
                file.createNewFile();
            }

            FileOutputStream out = new FileOutputStream(file, append);
            try {
                BufferedOutputStream bos = new BufferedOutputStream(out,
                        Math.max(1, buffer.length));
                bos.write(buffer);
                bos.flush();
                bos.close();
            } finally {
                out.close();
            }

            // Set after the last write so the write does not replace the stamp; a null d throws
            // here after the data is saved, and false is returned.
            file.setLastModified(d.getTime());

            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public void delete(String path) {
        String filePath = resolvePath(path);
        File file = new File(filePath);
        try {
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * On first use, reads the raw UUID through readKeyBytes. If none exists, it generates a random
     * UUID, strips its dashes, converts the hex with BleUtils.hexToBytes and saves it in the key
     * area. The result is those bytes encrypted with uuidKey. synchronized keeps concurrent first
     * calls from generating and saving two different UUIDs.
     */
    @Override
    public synchronized byte[] getUuid() {
        if (uuidCache != null)
            return uuidCache;

        byte[] raw = readKeyBytes("UUID");
        if (raw == null) {
            String uuid = UUID.randomUUID().toString();
            uuid = uuid.replaceAll("-", "");
            raw = BleUtils.hexToBytes(uuid);
            // The write result is ignored; if saving fails, a later instance generates another
            // UUID, so data saved under this key would be decrypted with a different one.
            writeFile(raw, keyFilePath("UUID"), false);
        }

        uuidCache = CryptoUtil.encrypt(raw, uuidKey);
        return uuidCache;
    }

    /**
     * Same procedure as getUuid, with its own file, key and cache.
     */
    @Override
    public synchronized byte[] getDevUuid() {
        if (devUuidCache != null)
            return devUuidCache;

        byte[] raw = readKeyBytes("DEVUUID");
        if (raw == null) {
            String uuid = UUID.randomUUID().toString();
            uuid = uuid.replaceAll("-", "");
            raw = BleUtils.hexToBytes(uuid);
            writeFile(raw, keyFilePath("DEVUUID"), false);
        }

        devUuidCache = CryptoUtil.encrypt(raw, devUuidKey);
        return devUuidCache;
    }

    /**
     * For a missing file or an exception, returns a fixed fallback built with GregorianCalendar in
     * the default time zone.
     */
    @Override
    public Date lastModified(String path) {
        String filePath = resolvePath(path);
        File file = new File(filePath);
        try {
            if (file.exists()) {
                return new Date(file.lastModified());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return new GregorianCalendar(1970, 0, 1).getTime();
    }

    /**
     * Replaces device_uuids with the entries written back to back; an empty list deletes both
     * device files instead. readUuidList splits the file into 16-byte entries, so entries of other
     * lengths would not read back intact.
     */
    @Override
    public void saveUuidList(List<byte[]> uuidList) {
        String filePath = resolvePath(deviceUuidsFileName);
        if (uuidList.size() == 0) {
            clearDeviceFiles();
            return;
        }

        try {
            File file = new File(filePath);

            if (!file.exists()) {
                file.createNewFile();
            }

            FileOutputStream out = new FileOutputStream(file, false);
            BufferedOutputStream bos = new BufferedOutputStream(out,
                    uuidList.size() * 16);
            for (byte[] uuid : uuidList) {
                bos.write(uuid);
            }
            bos.flush();
            bos.close();
            out.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void appendUuid(byte[] uuid) {
        String filePath = resolvePath(deviceUuidsFileName);
        try {
            File file = new File(filePath);

            if (!file.exists()) {
                file.createNewFile();
            }

            FileOutputStream out = new FileOutputStream(file, true);
            out.write(uuid);
            out.flush();
            out.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public List<byte[]> readUuidList() {
        String filePath = resolvePath(deviceUuidsFileName);
        List<byte[]> list = new ArrayList<byte[]>();
        File file = new File(filePath);
        try {
            if (file.exists()) {
                FileInputStream in = new FileInputStream(file);

                int len = in.available();
                if (len < 16) {
                    in.close();
                    return list;
                }

                // the file holds consecutive 16-byte entries
                for (int k = 0; k < len; k += 16) {
                    // Rounds up: a 40-byte file gives k = 0, 16, 32 and three entries, the last
                    // holding 8 file bytes followed by 8 zeros.
                    byte[] uuid = new byte[16];
                    in.read(uuid);
                    list.add(uuid);
                }

                in.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return list;
    }

    @Override
    public void clearDeviceFiles() {
        String filePath = resolvePath(deviceFileName);
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }

        filePath = resolvePath(deviceUuidsFileName);
        file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Encrypts rawData with getUuid(); the copy at the resolvePath location is deleted only after
     * the new write succeeds.
     */
    @Override
    public void saveCard(VirtualCard card) {
        if (writeFile(CryptoUtil.encrypt(card.rawData, getUuid()), keyFilePath("Key_Card"), false)) {
            deleteLegacyKeyFile("Key_Card");
        }
    }

    /**
     * Null when nothing is stored; otherwise decrypts with getUuid() and hands the plaintext to
     * VirtualCard.loadValidity.
     */
    @Override
    public VirtualCard loadCard() {
        byte[] buf = readKeyBytes("Key_Card");
        if (buf == null) return null;

        VirtualCard card = new VirtualCard();
        card.loadValidity(CryptoUtil.decrypt(buf, getUuid()));
        return card;
    }

    @Override
    public void saveDownloadCode(byte[] code) {
        if (writeFile(CryptoUtil.encrypt(code, getUuid()), keyFilePath("Key_Download_Code"), false)) {
            deleteLegacyKeyFile("Key_Download_Code");
        }
    }

    @Override
    public byte[] loadDownloadCode() {
        byte[] buf = readKeyBytes("Key_Download_Code");
        if (buf == null) return null;
        return CryptoUtil.decrypt(buf, getUuid());
    }

    /**
     * Loads and decrypts both items, which may also migrate their files; true only when both are
     * present.
     */
    @Override
    public boolean hasKeys() {
        byte[] code = loadDownloadCode();
        VirtualCard card = loadCard();
        return code != null && card != null;
    }

    @Override
    public void clearKeys() {
        deleteKeyFile("Key_Download_Code");
        deleteKeyFile("Key_Card");
    }

    /**
     * Always under the internal files directory, regardless of external storage: name UUID gives
     * filesDir + rootDir + /UUID. It does not create the directory; writeFile's ensureParentDir
     * does.
     */
    private String keyFilePath(String name) {
        String dir = this.context.getFilesDir().getPath() + rootDir;
        if (!name.startsWith("/")) {
            name = "/" + name;
        }
        return dir + name;
    }

    /**
     * If the key file is missing and resolvePath points elsewhere (with RootedFileStore, when
     * external storage is mounted), reads the old file and copies it into the key area. It deletes
     * the old file only if the copy succeeded and returns the old bytes either way. Otherwise it
     * reads the key file, giving null if absent.
     */
    private byte[] readKeyBytes(String name) {
        String filePath = keyFilePath(name);
        if (!new File(filePath).exists()) {
            String legacyPath = resolvePath(name);
            if (legacyPath != null && !legacyPath.equals(filePath)) {
                byte[] legacy = readBytes(name);
                if (legacy != null && writeFile(legacy, filePath, false)) {
                    delete(name);
                }
                return legacy;
            }
        }
        return readFile(filePath);
    }

    /**
     * The comparison keeps it from deleting the key file itself when both paths coincide.
     */
    private void deleteLegacyKeyFile(String name) {
        String legacyPath = resolvePath(name);
        if (legacyPath != null && !legacyPath.equals(keyFilePath(name))) {
            delete(name);
        }
    }

    private void deleteKeyFile(String name) {
        File file = new File(keyFilePath(name));
        try {
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        deleteLegacyKeyFile(name);
    }


    /**
     * Creates missing parent directories and logs the path.
     */
    public void ensureParentDir(File file) {
        String dev = file.getParent();
        File fdev = new File(dev);
        if (!fdev.exists()) {
            fdev.mkdirs();
            BleUtils.logMessage("上级目录不存在，创建目录-->" + dev);
        }
    }

}
