/*
 * Loads the asset config once, lazily, and answers its values by key, giving an empty string for
 * any missing key or missing file.
 */
package com.galvarel.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesUtils {
    /** Shipped under assets/: in the APK, and on the class path under Robolectric. */
    private static final String CONFIG = "assets/galvarel_config.properties";
    private static Properties config;

    /**
     * synchronized so that two first callers cannot both load the file and replace each other's
     * Properties.
     */
    public static synchronized String getBasicConfigValueFromAssets(String key) {
        if (config == null) {
            Properties properties = new Properties();
            try (InputStream in = PropertiesUtils.class.getClassLoader().getResourceAsStream(CONFIG)) {
                // A missing resource leaves the Properties empty instead of failing, so every
                // lookup then answers the default.
                if (in != null) {
                    properties.load(in);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The result is cached even after a failed load, so a bad file is never read again
            // while this class keeps its state.
            config = properties;
        }
        return config.getProperty(key, "");
    }
}
