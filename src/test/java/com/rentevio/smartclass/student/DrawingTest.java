package com.rentevio.smartclass.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.rentevio.drawing.DrawingView;
import com.rentevio.jqkjnet.student.R;
import com.rentevio.smartclass.student.discovery.FileOpener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class DrawingTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUpDevice() {
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
    }

    @Test
    public void saveOverBroadcastStoresScreenshotInDrawings() {
        new Host();
        App.bindRemoteService();
        int before = drawings();
        clickSave();
        assertEquals(before + 1, drawings());
        assertEquals(app.getString(R.string.drawing_screenshot_successful), ShadowToast.getTextOfLatestToast());
        App.getRemoteService().disconnect();
        App.unbindRemoteService();
    }

    @Test
    public void saveWithoutControllerDoesNothing() {
        noService();
        int before = drawings();
        clickSave();
        assertEquals(before, drawings());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void drawingActivityShowsTheImageInBothModes() throws Exception {
        noService();
        File png = File.createTempFile("board", ".png");
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        Intent intent = new Intent(app, DrawingActivity.class).setData(Uri.fromFile(png));
        assertEquals(4, imageWidth(Robolectric.buildActivity(DrawingActivity.class, intent).setup().get()));
        DrawingActivity frame = Robolectric.buildActivity(DrawingActivity.class,
                intent.putExtra("static_frame", true)).setup().get();
        assertEquals(4, imageWidth(frame));
        assertEquals(View.GONE, frame.findViewById(R.id.drawingToolUndo).getVisibility());
        frame.onBackPressed();
        assertFalse(frame.isFinishing());
    }

    private void noService() {
        App.unbindRemoteService();
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, RemoteControlService.class));
    }

    private void clickSave() {
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildActivity(DesktopLiveActivity.class).setup().get().findViewById(R.id.drawingToolSave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int imageWidth(DrawingActivity activity) {
        return ((DrawingView) activity.findViewById(R.id.drawingView)).getImage().getWidth();
    }

    private static int drawings() {
        String[] names = FileOpener.drawingsDir.list();
        return names == null ? 0 : names.length;
    }
}
