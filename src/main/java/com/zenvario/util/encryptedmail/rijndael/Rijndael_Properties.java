package com.zenvario.util.encryptedmail.rijndael;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/*
 * Settings of the Rijndael cipher, read once from the file
 * "Rijndael.properties" in the working directory:
 *   version - the version number of the current key
 *   key     - the cipher key, in hex digits
 */
public class Rijndael_Properties {
    /**
     * Stays null until the first lookup, then holds the loaded settings for the whole run, even if
     * loading failed.
     */
    private static Properties props = null;

    // Returns the value of key, or the given default if the file or key is missing
    public static synchronized String getProperty(String key, String value) {
        if (props == null) {
            props = new Properties();
            BufferedInputStream in = null;

            try {
                in = new BufferedInputStream(new FileInputStream("Rijndael.properties"), 2048);
                props.load(in);
            }
            catch (IOException e) {
                // A missing or unreadable file is only printed; props stays empty, so every lookup
                // returns its default.
                System.out.println(e.toString());
            }
            finally {
                if (in != null) {
                    try {
                        // A failed close is ignored, since the values have already been loaded.
                        in.close();
                    }
                    catch (Exception e) {
                    }
                }
            }
        }
        return props.getProperty(key, value);
    }
}
