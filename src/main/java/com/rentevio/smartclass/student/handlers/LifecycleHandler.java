package com.rentevio.smartclass.student.handlers;

import android.content.Context;

/**
 * 消息处理器
 */
public interface LifecycleHandler extends com.msg.core.handler.MessageHandler {

    /**
     * 启动
     */
    void start(Context context);

    /**
     * 停止
     */
    void stop(Context context);
}
