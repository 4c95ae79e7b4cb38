/*
 * Callback registered on a message bus to receive published Message objects.
 */
package com.q1.sdk.apm.message;

import com.q1.sdk.apm.bean.Message;

public interface IMessageObserver {
    void onReceiveMsg(Message message);
}
