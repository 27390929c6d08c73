/*
 * Looks up the classroom host from the app config, but only when the config is in debug mode.
 */
package com.zalvibex.util;

import com.zalvibex.learnmode.config.client.AppConfig;
import com.zalvibex.learnmode.config.client.ConfigInfoMissException;

public class ConfigUtil {
    public static String updateUserRemoteServer() {
        String classroomHost = "";
        if (AppConfig.getInstance().isDebugable()) {
            try {
                classroomHost = AppConfig.getInstance().getHost("classroom");
            } catch (ConfigInfoMissException e) {
                StringUtils.LogE(e.getMessage());
            } catch (Exception e) {
                StringUtils.LogE("can not found classroom_host in server.txt");
            }
        }
        // Empty string when not in debug mode or when the lookup fails, so callers must check for
        // an empty result.
        return classroomHost;
    }
}
