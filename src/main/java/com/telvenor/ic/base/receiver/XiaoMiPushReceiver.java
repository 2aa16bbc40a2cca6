/*
 * Receives push messages, parses each message body as PushTypeData JSON and starts MainActivity
 * with the type, contentId and link as extras.
 */
package com.telvenor.ic.base.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.telvenor.ic.base.activity.MainActivity;
import com.telvenor.ic.base.util.JsonHelper;
import com.telvenor.ic.base.model.PushTypeData;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.c;

/**
 * 小米推送 信息接收
 */
public class XiaoMiPushReceiver extends c {


    /**
     * Holds the body of the most recent message handled.
     */
    private String content;
    private long lastMessageId = -1;

    @Override
    public final void a() {
    }
    @Override
    public final void b() {
    }
    @Override
    public final void c() {
    }
    @Override
    public final void d() {
    }
    @Override
    public final void a(Context context, MiPushMessage message) {
        content = message.getContent();
        PushTypeData pushTypeData = JsonHelper.getInstance().fromJson(content, PushTypeData.class);
        
        // The intent matches a launcher start of MainActivity; NEW_TASK is set because a receiver
        // has no activity task of its own.
        Intent pushIntent = new Intent(Intent.ACTION_MAIN);
        pushIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        pushIntent.setClass(context, MainActivity.class);
        Bundle extras = new Bundle();
        // A field that is null in the parsed data is stored as a null extra under the same key
        // name.
        extras.putString("type", pushTypeData.type);
        extras.putString("contentId", pushTypeData.contentId);
        extras.putString("link", pushTypeData.link);
        pushIntent.putExtras(extras);
        pushIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(pushIntent);
    }

}
