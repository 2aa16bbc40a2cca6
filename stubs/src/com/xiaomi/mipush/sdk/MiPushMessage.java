// Stand-in for the Xiaomi push SDK's MiPushMessage, which is not served by any public repository.
// It is a deliberate stand-in, not a defect: it carries only the message content.
package com.xiaomi.mipush.sdk;

public class MiPushMessage {

    private String content;

    public String getContent() {
        return content;
    }

    /** Stand-in only: lets the receiver stand-in build a message from a broadcast. */
    public void setContent(String content) {
        this.content = content;
    }
}
