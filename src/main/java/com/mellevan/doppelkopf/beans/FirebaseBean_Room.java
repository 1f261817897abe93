/*
 * Plain data holder for one room record: creator name and uuid, a variants number, a visibility
 * number, a seed, four slot strings, a creation time and an occupied flag. Every field is public
 * and has a matching getter, and the empty constructor lets the fields be filled one by one
 * afterwards.
 */
package com.mellevan.doppelkopf.beans;

public class FirebaseBean_Room {

    public String creatorname;
    public String creatoruuid;
    public int varianten;
    public int visibility;
    public long seed;
    /**
     * The four slots are separate fields rather than an array, so code that walks them must name
     * slot0 to slot3 one by one.
     */
    public String slot0;
    public String slot1;
    public String slot2;
    public String slot3;
    public long creationtime;
    public boolean occupied;

    /**
     * Strings start null, numbers zero and occupied false until set.
     */
    public FirebaseBean_Room() {
    }

    public FirebaseBean_Room(String creatorname, String creatoruuid, int varianten, int visibility,
                             long seed, String slot0, String slot1, String slot2, String slot3,
                             long creationtime, boolean occupied) {
        this.creatorname = creatorname;
        this.creatoruuid = creatoruuid;
        this.varianten = varianten;
        this.visibility = visibility;
        this.seed = seed;
        this.slot0 = slot0;
        this.slot1 = slot1;
        this.slot2 = slot2;
        this.slot3 = slot3;
        this.creationtime = creationtime;
        this.occupied = occupied;
    }

    public String getCreatorname() {
        return this.creatorname;
    }

    public String getCreatoruuid() {
        return this.creatoruuid;
    }

    public int getVarianten() {
        return this.varianten;
    }

    public int getVisibility() {
        return this.visibility;
    }

    public long getSeed() {
        return this.seed;
    }

    public String getSlot0() {
        return this.slot0;
    }

    public String getSlot1() {
        return this.slot1;
    }

    public String getSlot2() {
        return this.slot2;
    }

    public String getSlot3() {
        return this.slot3;
    }

    public long getCreationtime() {
        return this.creationtime;
    }

    /**
     * Uses the get prefix for a boolean, so the bean property is named occupied.
     */
    public boolean getOccupied() {
        return this.occupied;
    }
}
