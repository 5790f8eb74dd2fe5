package com.rentevio.smartclass.student;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsMainActivityWithItsController() throws Exception {
        Host host = new Host();
        RuntimeEnvironment.getApplication().startActivity(
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Activity main = host.pump();
        assertTrue(main instanceof MainActivity);
        assertTrue(main.getWindow().getDecorView().isShown());
        assertNotNull(App.getRemoteService());
    }
}
