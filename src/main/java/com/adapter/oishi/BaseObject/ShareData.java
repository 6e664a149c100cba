package com.adapter.oishi.BaseObject;

/**
 * Flags shared by the screens for the life of the process.
 */
public class ShareData {
    private static ShareData instance;

    public boolean isSmallScreen = false;
    public boolean isShowDialogLogin = false;

    public static synchronized ShareData getInstance() {
        if (instance == null) instance = new ShareData();
        return instance;
    }
}
