/*
 * Loads configuration from a FileStore. Base settings come from one XML file and device
 * descriptions from a second. The descriptions are merged into the base devices, and each device
 * is pointed at its reading-format row. loadBaseConfig calls loadDevicePoints itself and stores
 * its results in config and pointList. Errors are printed and swallowed, leaving whatever was
 * loaded so far.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 加载配置数据
 */
public class ConfigLoader {

    // 配置信息
    public CardInfo config = new CardInfo();

    // 点信息
    public List<AlarmType> pointList = new ArrayList<>();

    private FileStore assetReader;

    public ConfigLoader(FileStore reader) {
        assetReader = reader;
    }


    /**
     * When the base file is missing or empty, an empty CardInfo is returned and this.config keeps
     * its previous value. After an exception, the partly filled object is still stored.
     */
    public CardInfo loadBaseConfig() {
        CardInfo config = new CardInfo();
        InputStream stream = null;
        try {
            String path = "/private/base.xml";
            byte[] stm = assetReader.readBytes(path);
            if (stm != null && stm.length > 0) {
                stream = new ByteArrayInputStream(stm);
            }

            if (stream == null) {
                return config;
            }

            config.load(stream);
            stream.close();

            ProjectConfig prj = loadDevicePoints();
            config.formats = prj.formats;

            pointList = prj.locations;

            // 设置设备的名字和控制点数据
            for (DeviceConfig dc : config.devices) {

                for (DeviceConfig dcc : prj.devices) {
                    // Devices match on dpt ignoring case, and the first match in the device file
                    // wins.
                    if (!dc.dpt.equalsIgnoreCase(dcc.dpt)) {
                        continue;
                    }
                    dc.chinese = dcc.chinese;
                    dc.english = dcc.english;
                    dc.format = dcc.format;
                    dc.points = dcc.points;
                    dc.proxy = dcc.proxy;
                    dc.kind = dcc.kind;
                    break;
                }

                // A format of 0 skips the lookup. Otherwise rowIndex becomes the position of the
                // first LineConfig with that lineId, and it stays -1 if none matches.
                if (dc.format != 0) {
                    for (int rowIndex = 0; rowIndex < config.formats.size(); rowIndex++) {
                        LineConfig lc = config.formats.get(rowIndex);
                        if (lc.lineId == dc.format) {
                            dc.rowIndex = rowIndex;
                            break;
                        }
                    }
                }
            }

            BleUtils.logMessage("-----base.xml------\n" + config.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.config = config;
        return config;
    }


    /**
     * Returns an empty ProjectConfig when the file is missing or empty, and a possibly partial one
     * when loading throws.
     */
    public ProjectConfig loadDevicePoints() {

        ProjectConfig prj = new ProjectConfig();
        InputStream stream = null;
        try {
            String path = "/comp/devicePoints.xml";
            byte[] stm = assetReader.readBytes(path);
            if (stm != null && stm.length > 0) {
                stream = new ByteArrayInputStream(stm);
            }

            if (stream == null) {
                return prj;
            }

            prj.load(stream);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return prj;
    }
}
