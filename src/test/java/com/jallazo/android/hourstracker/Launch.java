package com.jallazo.android.hourstracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): launches the app from MainActivity up to the Dashboard, prints
 * the texts on its screen and writes a picture of it to target/screens/dashboard.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        Dashboard dashboard = AppDriver.launch();
        for (String text : AppDriver.texts(dashboard)) {
            System.out.println(text);
        }
        System.out.println("Picture: " + AppDriver.screenshot(dashboard, "dashboard"));
    }
}
