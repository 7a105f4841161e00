package com.dorbevel.open.banking.accounts.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the dorbevel adapter config file.
 */
public class FileUtils {

    private static Logger log = LoggerFactory.getLogger(FileUtils.class);

    public static final String ADAPTER_CONFIG_FILE = "dorbevel-adapter-config.properties";

    /**
     * Returns the adapter config file's properties from the classpath, or empty properties when the
     * file is absent or unreadable, so that every endpoint keeps its default.
     */
    public static Properties readConfiguration() {
        Properties properties = new Properties();
        try (InputStream configFile = FileUtils.class.getClassLoader().getResourceAsStream(ADAPTER_CONFIG_FILE)) {
            if (configFile != null) {
                properties.load(configFile);
            } else {
                log.warn(ADAPTER_CONFIG_FILE + " not found, using the default endpoints");
            }
        } catch (IOException e) {
            log.error("Unable to read " + ADAPTER_CONFIG_FILE, e);
        }
        return properties;
    }
}
