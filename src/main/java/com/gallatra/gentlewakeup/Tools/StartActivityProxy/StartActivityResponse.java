/*
 * shareToFriend counts each call as one friend reached, whatever the result code.
 */
package com.gallatra.gentlewakeup.Tools.StartActivityProxy;

import android.content.Intent;

public interface StartActivityResponse {
    void onActivityResult(int resultCode, Intent data);
}
