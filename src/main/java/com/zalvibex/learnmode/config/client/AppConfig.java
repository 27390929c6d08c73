/*
 * Written for this project from its callers (MainApplication, ConfigUtil, ServiceContext), in place
 * of the absent in-house config-client library.
 */
package com.zalvibex.learnmode.config.client;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * The user-defined server settings in /sdcard/server.txt, the file AuthenticatorActivity.changeserver
 * writes: lines of the form "&lt;name&gt;_host=&lt;url&gt;" (message, textbook, course, practice,
 * classroom). The file is read on every call, so a change applies at once.
 */
public class AppConfig {

    private static final String SERVER_FILE = "server.txt";
    private static final String HOST_SUFFIX = "_host=";

    private static AppConfig instance;
    private static Context applicationContext;

    private AppConfig() {
    }

    /**
     * Synchronized so two threads cannot create two instances. The object holds no file state,
     * since every getHost reads server.txt anew.
     */
    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    public static void setApplicationContext(Context context) {
        applicationContext = context;
    }

    /** True when server.txt exists and names a classroom host, i.e. a user-defined server is used. */
    public boolean isDebugable() {
        try {
            // Only the classroom host decides. A file naming other hosts but no classroom host
            // makes this false.
            getHost("classroom");
            return true;
        } catch (ConfigInfoMissException e) {
            return false;
        }
    }

    /**
     * The URL of the line "&lt;name&gt;_host=&lt;url&gt;" in server.txt.
     *
     * @throws ConfigInfoMissException if the file is missing or has no such line
     */
    public String getHost(String name) throws ConfigInfoMissException {
        File file = new File(Environment.getExternalStorageDirectory(), SERVER_FILE);
        if (!file.exists()) {
            throw new ConfigInfoMissException("can not find " + file);
        }
        // The key must start the trimmed line, so "classroom_host=" does not match
        // "myclassroom_host=".
        String prefix = name + HOST_SUFFIX;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            for (String line; (line = reader.readLine()) != null;) {
                line = line.trim();
                if (line.startsWith(prefix)) {
                    String host = line.substring(prefix.length()).trim();
                    // An empty value is skipped and the search goes on. A later line for the same
                    // name can then supply it; the first non-empty one wins.
                    if (host.length() > 0) {
                        return host;
                    }
                }
            }
        } catch (IOException e) {
            // Read failures surface as a missing setting, so callers handle a single exception
            // type.
            throw new ConfigInfoMissException("can not read " + file + ": " + e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {}
            }
        }
        throw new ConfigInfoMissException("can not find " + prefix + " in " + file);
    }
}
