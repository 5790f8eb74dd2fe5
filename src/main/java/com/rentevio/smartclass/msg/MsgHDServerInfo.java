package com.rentevio.smartclass.msg;

import com.msg.core.message.Message2;

/**
 * The teacher's announcement over UDP: which class it teaches and the school platform's web URL.
 */
public class MsgHDServerInfo extends Message2 {
    public String classId;
    public String className;
    public String teacherName;
    public String webUrl;
}
