// Stand-in for the Xiaomi push SDK's receiver base class (named "c" in the SDK), which is not
// served by any public repository. It is a deliberate stand-in, not a defect: onReceive hands the
// broadcast's "content" string extra to a(Context, MiPushMessage); the other callbacks do nothing.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class c extends BroadcastReceiver {

    /** The name of the string extra that carries the message content. */
    public static final String EXTRA_CONTENT = "content";

    @Override
    public void onReceive(Context context, Intent intent) {
        MiPushMessage message = new MiPushMessage();
        message.setContent(intent.getStringExtra(EXTRA_CONTENT));
        a(context, message);
    }

    /** Stand-in: does nothing unless overridden. */
    public void a(Context context, MiPushMessage message) {
    }

    /** Stand-in: does nothing unless overridden. */
    public void a() {
    }

    /** Stand-in: does nothing unless overridden. */
    public void b() {
    }

    /** Stand-in: does nothing unless overridden. */
    public void c() {
    }

    /** Stand-in: does nothing unless overridden. */
    public void d() {
    }
}
