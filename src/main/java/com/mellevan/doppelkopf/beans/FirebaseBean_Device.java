/*
 * Holds a device's brand, model and operating-system strings as public fields with getters, set
 * through the three-argument constructor or assigned directly.
 */
package com.mellevan.doppelkopf.beans;

public class FirebaseBean_Device {

    public String brand;
    public String model;
    public String os;

    /**
     * Leaves all three fields null until they are assigned.
     */
    public FirebaseBean_Device() {
    }

    public FirebaseBean_Device(String brand, String model, String os) {
        this.brand = brand;
        this.model = model;
        this.os = os;
    }

    public String getBrand() {
        return this.brand;
    }

    public String getModel() {
        return this.model;
    }

    public String getOs() {
        return this.os;
    }
}
