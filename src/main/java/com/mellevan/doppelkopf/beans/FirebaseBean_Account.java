/*
 * Plain data holder for one account record: a name, a last login time, an app version, a nested
 * device record and a variants number. It has public fields, matching getters and an empty
 * constructor, which leaves every field at its default until a mapper or caller fills the fields
 * directly.
 */
package com.mellevan.doppelkopf.beans;

public class FirebaseBean_Account {

    public String name;
    public long lastlogin;
    public int appversion;
    public FirebaseBean_Device device;
    public int variants;

    public FirebaseBean_Account() {
    }

    public FirebaseBean_Account(String name, long lastlogin, int appversion,
                                FirebaseBean_Device device, int variants) {
        this.name = name;
        this.lastlogin = lastlogin;
        this.appversion = appversion;
        this.device = device;
        this.variants = variants;
    }

    public String getName() {
        return name;
    }

    public long getLastlogin() {
        return lastlogin;
    }

    public int getAppversion() {
        return appversion;
    }

    public FirebaseBean_Device getDevice() {
        return device;
    }

    public int getVariants() {
        return variants;
    }
}
