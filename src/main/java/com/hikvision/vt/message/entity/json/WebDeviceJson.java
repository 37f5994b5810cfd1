package com.hikvision.vt.message.entity.json;

import com.hikvision.vt.bluetooth2.DeviceItem;

public class WebDeviceJson {
    private static final String mDefaultName = "unknow";
    private String uid = "";
    private String name = mDefaultName;

    public WebDeviceJson() {
    }

    /**
     * A null device item leaves uid empty and name at the default; a device without a name also falls
     * back to the default.
     */
    public WebDeviceJson(DeviceItem deviceItem) {
        if (deviceItem == null) {
            uid = "";
            this.name = mDefaultName;
        } else {
            uid = deviceItem.getDevice().getAddress();
            name = deviceItem.getDevice().getName();
            if (name == null) {
                name = mDefaultName;
            }
        }

    }

    /**
     * Only name is defaulted here; deviceMac is stored as given.
     */
    public WebDeviceJson(String deviceMac, String name) {
        this.uid = deviceMac;
        this.name = name == null ? mDefaultName : name;
    }

    public String getName() {
        return name;
    }

    public String getUid() {
        return uid;
    }

    /**
     * Null maps to the default, so name stays non-null through every constructor and this setter.
     */
    public void setName(String name) {
        this.name = name == null ? mDefaultName : name;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
