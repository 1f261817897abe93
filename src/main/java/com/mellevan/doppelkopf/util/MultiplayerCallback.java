/*
 * Listener contract through which a multiplayer layer reports network and service status, friend
 * list changes, room list and room membership changes, and in-game traffic such as moves and
 * shouts. Users, rooms and friends arrive as plain id or name strings. None of the methods has a
 * default, so an implementer must supply every one of them.
 */
package com.mellevan.doppelkopf.util;

import java.util.List;

/**
 * Callback for Multiplayer interface
 */
public interface MultiplayerCallback {

    void onNetworkStateChanged(final boolean available);

    void onDebug(final String message);

    void onServiceInactive();

    void onUpdateAvailable(final int latestAppVersion);


    //for friend list

    void onFriendAdded(final String uuid);

    void onFriendRemoved(final String uuid);

    void onFriendshipAdded(final String userName);

    void onFriendshipRemoved(final String userName);


    //for room list

    void onRoomCreated(final String roomid, final int varianten, final String creatorname,
                       final String creatoruuid, final int visibility);

    void onRoomDeleted(final String roomid);

    void onRoomJoinError(final int errorCode);


    //for room

    void onJoinedRoom(final String roomid);

    void onLeftRoom(final String roomid);

    /**
     * Passes the room's current member uuids as a list rather than a single change.
     */
    void onRoomChanged(final String roomid, List<String> userUUIDs);


    // game session

    void onGameReady(final String roomUUID, final int localPositionID, final int variantsBitmask, final long seed);

    void onUserJoined(final String userUUID, final String userName, final boolean isSelf);

    void onUserLeft(final String uuid);

    void onConnected();

    void onDisconnected();

    void onLeft(final String username);

    void onMaxPlayerLimit();

    void onLeave(final String username);

    /**
     * Unlike most callbacks, this one and onMove return a boolean to whoever delivered the event.
     */
    boolean onVorbehalt(final String content);

    boolean onMove(final String move);

    void onAnsage(final String ansage);

    void onShout(final String shout);
}
