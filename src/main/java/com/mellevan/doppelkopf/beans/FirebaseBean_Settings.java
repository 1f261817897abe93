/*
 * Plain data holder for service-wide settings: a minimum app version number, a connection limit
 * and an active flag, exposed through public fields and getters, with an empty constructor.
 */
package com.mellevan.doppelkopf.beans;

public class FirebaseBean_Settings {

    public int minapkversion;
    public int maxconnections;
    public boolean isactive;

    public FirebaseBean_Settings() {
    }

    public FirebaseBean_Settings(int minapkversion, int maxconnections, boolean isactive) {
        this.minapkversion = minapkversion;
        this.maxconnections = maxconnections;
        this.isactive = isactive;
    }

    public int getMinapkversion() {
        return this.minapkversion;
    }

    public int getMaxconnections() {
        return this.maxconnections;
    }

    public boolean getIsactive() {
        return this.isactive;
    }
}
