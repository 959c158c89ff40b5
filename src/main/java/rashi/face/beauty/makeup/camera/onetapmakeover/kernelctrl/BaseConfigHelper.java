package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl;

import com.pf.common.utility.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.EnumMap;
import java.util.Map;
import java.util.Properties;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;

/**
 * Settings of one enum's entries kept as text in a properties file under {@link #CONFIG_FOLDER}.
 * An entry that the file does not hold reads as its default; each set value is written to the
 * file at once.
 */
public abstract class BaseConfigHelper<E extends Enum<E>> {
    /** The folder of test and debug files, on shared storage when the device has it. */
    public static final String ROOT_PATH = Globals.getAlternateDataFolder() + File.separator;
    public static final String CONFIG_FOLDER = ROOT_PATH + "config" + File.separator;

    protected final String TAG = getClass().getSimpleName();

    private Map<E, String> values;

    abstract String getConfigFileName();

    abstract Class<E> getConfigClass();

    abstract String getDefaultValue(E config);

    private File getConfigFile() {
        return new File(CONFIG_FOLDER, getConfigFileName());
    }

    private synchronized Map<E, String> values() {
        if (values == null) {
            reload();
        }
        return values;
    }

    /** Reads the file again; entries it lacks take their defaults. */
    public synchronized void reload() {
        Properties properties = new Properties();
        File file = getConfigFile();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                Log.w(TAG, "read " + file, e);
            }
        }
        Map<E, String> loaded = new EnumMap<>(getConfigClass());
        for (E config : getConfigClass().getEnumConstants()) {
            loaded.put(config, properties.getProperty(config.name(), getDefaultValue(config)));
        }
        values = loaded;
    }

    /** Writes every entry to the file. */
    public synchronized void save() {
        Properties properties = new Properties();
        for (Map.Entry<E, String> entry : values().entrySet()) {
            properties.setProperty(entry.getKey().name(), entry.getValue());
        }
        File file = getConfigFile();
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        } catch (IOException e) {
            Log.w(TAG, "write " + file, e);
        }
    }

    protected String getValue(E config, String defaultValue) {
        String value = values().get(config);
        return value != null ? value : defaultValue;
    }

    protected boolean getValue(E config, boolean defaultValue) {
        String value = values().get(config);
        return value != null ? Boolean.parseBoolean(value) : defaultValue;
    }

    protected int getValue(E config, int defaultValue) {
        try {
            return Integer.parseInt(values().get(config));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    protected synchronized void setValue(E config, String value) {
        values().put(config, value);
        save();
    }

    protected void setValue(E config, boolean value) {
        setValue(config, Boolean.toString(value));
    }
}
