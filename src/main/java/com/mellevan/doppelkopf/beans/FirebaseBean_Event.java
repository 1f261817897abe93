/*
 * Plain data holder for one event: a numeric type, a message text and a send time, with an empty
 * constructor plus public fields and getters.
 */
package com.mellevan.doppelkopf.beans;

public class FirebaseBean_Event {

    public int type;
    public String message;
    public long sendtime;

    public FirebaseBean_Event() {
    }

    public FirebaseBean_Event(int type, String message, long sendtime) {
        this.type = type;
        this.message = message;
        this.sendtime = sendtime;
    }

    public int getType() {
        return this.type;
    }

    public String getMessage() {
        return this.message;
    }

    public long getSendtime() {
        return this.sendtime;
    }
}
