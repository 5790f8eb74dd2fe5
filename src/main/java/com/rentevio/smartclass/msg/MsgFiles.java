package com.rentevio.smartclass.msg;

import com.msg.core.message.Message2;

/**
 * Files handed out by the teacher: 1 download urls into subDir, 0 cancel, 3 report progress, 4
 * open the first. The reply to 3 carries one progress value per url.
 */
public class MsgFiles extends Message2 {
    public int action;
    public String[] urls;
    public String subDir;
    public int[] progress;

    public MsgFiles() {
    }

    public MsgFiles(String[] urls, int[] progress) {
        this.action = 3;
        this.urls = urls;
        this.progress = progress;
    }
}
