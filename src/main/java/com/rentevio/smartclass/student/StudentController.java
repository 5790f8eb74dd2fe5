/*
 * Contract for the student-side session, extending MessageSession. It registers avatar, chat,
 * frame and status listeners plus one projection listener, and holds identity and connection
 * settings such as the student id, name, token, server address, class name and avatar. On the chat
 * side it covers creating text, image and file messages, saving and loading them, paging older
 * ones and clearing a peer's history. It also exposes the local database, download tasks, screen
 * capture, the MediaProjection handoff and the connection state.
 */
package com.rentevio.smartclass.student;

import android.app.Activity;
import android.media.projection.MediaProjection;

import com.rentevio.drawing.DrawingView;
import com.rentevio.smartclass.student.discovery.DownloadTask;
import com.rentevio.smartclass.student.handlers.ScreenshotHandler;
import com.rentevio.smartclass.student.chat.model.ChatMessage;
import com.rentevio.smartclass.student.chat.model.ChatPeer;
import com.rentevio.storage.db.LocalDatabase;
import com.msg.core.MessageSession;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public interface StudentController extends MessageSession {

    /**
     * Avatar listeners are the only kind with a matching remove method in this interface.
     */
    void addAvatarListener(AvatarListener listener);

    void addChatListener(ChatListener listener);

    void addFrameListener(FrameListener listener);

    void addStatusListener(StatusListener listener);

    void clearHistory(ChatPeer peer);

    ChatMessage createFileMessage(ChatPeer peer, File file);

    ChatMessage createImageMessage(ChatPeer peer, File file);

    ChatMessage createTextMessage(ChatPeer peer, String text);

    LocalDatabase getDatabase();

    String getRoomId();

    Collection<DownloadTask> getDownloadTasks();

    int getUnreadCount(ChatPeer peer);

    List<ChatMessage> loadMessages(ChatPeer peer);

    List<ChatMessage> loadMessagesBefore(ChatPeer peer, Date date, int count);

    void release();

    void disconnect();

    void removeAvatarListener(AvatarListener listener);

    void saveMessage(ChatMessage message);

    void saveMessages(List<ChatMessage> msgs);

    void setActivity(Activity activity);

    void setAvatarFile(File file);

    void setStudentId(String studentId);

    void setStudentName(String studentName);

    void setToken(String token);

    /**
     * Set, not added: only one projection listener and one capture callback are held through these
     * setters.
     */
    void setProjectionListener(ProjectionListener projectionListener);

    void setDrawingView(DrawingView drawingView);

    void setCaptureCallback(ScreenshotHandler.CaptureCallback captureCallback);

    void captureScreen(ScreenshotHandler.CaptureCallback callback);

    String getStudentName();

    void setServerAddress(String serverAddress);

    boolean isConnected();

    void setProjection(MediaProjection projection);

    MediaProjection getProjection();

    int getState();

    String getStudentId();

    String getToken();

    String getFileUrl(String name);

    boolean isMuted(String studentId);

    String getClassName();

    void setClassName(String className);

    String getAvatarUrl();

    void setAvatarUrl(String avatarUrl);

    void openFile(String url);

    String getServerAddress();

    int getRole();
}
