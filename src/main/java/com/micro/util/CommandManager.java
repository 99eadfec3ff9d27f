package com.micro.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The board's last known status: for each status number ("0001" mode, "0027" recording, "0009"
 * photo, ...) the first parameter of its latest reply. CommunicationService fills it as replies
 * arrive; the screens read it before asking the board again.
 */
public class CommandManager {
    private static CommandManager sInstance;
    private final Map<String, String> mStatus = new ConcurrentHashMap<String, String>();

    public static synchronized CommandManager getInstance() {
        if (sInstance == null) {
            sInstance = new CommandManager();
        }
        return sInstance;
    }

    /** Null while no reply for cmd has arrived. */
    public String getDeviceStatus(String cmd) {
        return mStatus.get(cmd);
    }

    public void setDeviceStatus(String cmd, String value) {
        if (cmd != null && value != null) {
            mStatus.put(cmd, value);
        }
    }
}
