/*
 * Gets true with an empty message when all friends are reached, otherwise false with a too-few
 * text.
 */
package com.gallatra.gentlewakeup.Tools;

public interface SendToFriendsResponse {
    void onSendToFriendsResponse(boolean success, String message);
}
