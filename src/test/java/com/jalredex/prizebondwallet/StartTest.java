/*
 * Starts MainActivity and checks the dashboard: the main window is visible, the login bar shows
 * the guest text, and the scroll text equals the ScrollText value from the server settings. It
 * then draws the window's decor view into a bitmap, saves it as a PNG and asserts the file is not
 * empty.
 */
package com.jalredex.prizebondwallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: MainActivity against the web-service stand-in. It prints what the dashboard
 * shows and writes its picture to target/dashboard.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {
    @Test
    public void startShowsDashboard() throws Exception {
        MainActivity activity = start(MainActivity.class);

        String loginBar = ((TextView) activity.findViewById(R.id.tvLoginBar)).getText().toString();
        String scrollText = ((TextView) activity.findViewById(R.id.tvScrollText)).getText().toString();
        System.out.println("Login bar  : " + loginBar);
        System.out.println("Scroll text: " + scrollText);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.lymainWindow).getVisibility());
        assertEquals(activity.getString(R.string.login_guest), loginBar);
        // The expectation is read from the settings rather than written out, so changing
        // ScrollText on the server changes what must be shown.
        assertEquals(server.settings.get("ScrollText").getAsString(), scrollText);

        View window = activity.getWindow().getDecorView();
        // The size comes from the laid-out decor view; a zero width or height would make
        // createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and FileOutputStream throws
        // FileNotFoundException if target does not exist.
        File png = new File("target/dashboard.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot : " + png.getAbsolutePath());
        assertTrue(png.length() > 0);
    }
}
