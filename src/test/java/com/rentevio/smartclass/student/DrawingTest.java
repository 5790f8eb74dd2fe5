package com.rentevio.smartclass.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * Robolectric tests for the drawing screens. Two tests click the save tool of a
 * DesktopLiveActivity and count files in FileOpener.drawingsDir. With the remote service bound,
 * they expect one new file and the success toast; with the service made unbindable, they expect no
 * file and no toast. A third test writes an all-red PNG and opens it in DrawingActivity twice,
 * normally and with the static_frame extra. It checks the centre colour, the hidden undo tool, and
 * that back does not finish the static frame.
 */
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
        // Counts the files first, because drawingsDir may already hold files from earlier tests.
        int before = drawings();
        clickSave();
        assertEquals(before + 1, drawings());
        assertEquals(app.getString(R.string.drawing_screenshot_successful), ShadowToast.getTextOfLatestToast());
        // Disconnects and unbinds so that later tests do not inherit the service.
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

    /**
     * NATIVE graphics mode makes the bitmaps hold real pixels, so getPixel returns the drawn
     * colour.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void drawingActivityShowsTheImageInBothModes() throws Exception {
        noService();
        File png = File.createTempFile("board", ".png");
        // Every pixel is red, so the centre pixel of the shown bitmap is red whatever scaling the
        // view applies.
        BufferedImage red = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 3; y++) {
                red.setRGB(x, y, Color.RED);
            }
        }
        ImageIO.write(red, "png", png);
        Intent intent = new Intent(app, DrawingActivity.class).setData(Uri.fromFile(png));
        assertEquals(Color.RED, centreColor(Robolectric.buildActivity(DrawingActivity.class, intent).setup().get()));
        DrawingActivity frame = Robolectric.buildActivity(DrawingActivity.class,
                intent.putExtra("static_frame", true)).setup().get();
        assertEquals(Color.RED, centreColor(frame));
        assertEquals(View.GONE, frame.findViewById(R.id.drawingToolUndo).getVisibility());
        // In static-frame mode, back is expected to leave the activity running.
        frame.onBackPressed();
        assertFalse(frame.isFinishing());
    }

    private void noService() {
        // Unbinds first, then makes the service unbindable so the activity's next bind attempt
        // fails.
        App.unbindRemoteService();
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, RemoteControlService.class));
    }

    private void clickSave() {
        // Idles before and after the click to run pending main-thread work, such as the service
        // connection and the save's results.
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildActivity(DesktopLiveActivity.class).setup().get().findViewById(R.id.drawingToolSave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The colour shown at the middle of the drawing view. */
    private static int centreColor(DrawingActivity activity) {
        Bitmap shown = ((DrawingView) activity.findViewById(R.id.drawingView)).getBitmap();
        return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
    }

    private static int drawings() {
        String[] names = FileOpener.drawingsDir.list();
        // list() returns null when the directory does not exist yet, which counts as 0.
        return names == null ? 0 : names.length;
    }
}
