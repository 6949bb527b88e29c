/*
 * Checks that GifImage decodes a three-frame 4x2 GIF into a single Bitmap that it overwrites on
 * each step, loops back after the last frame, reports durations of 20, 30 and 40 ms, and frees
 * that bitmap. A second test checks that a missing file or a file that is not a GIF gives null
 * frames and tolerates freeFrame. Each test copies its data to a temporary file because GifImage
 * is built from a file path.
 */
package com.bradetor.libgif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GifImageTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void decodesEachFrameIntoOneBitmap() throws Exception {
        File file = folder.newFile("three.gif");
        try (InputStream in = getClass().getResourceAsStream("/three.gif")) {
            Files.write(file.toPath(), in.readAllBytes());
        }
        // The first getFrame already yields frame one, so index is 1 here rather than 0.
        GifImage gif = new GifImage(file.getPath());
        Bitmap frame = gif.getFrame();
        assertEquals(4, frame.getWidth());
        assertEquals(2, frame.getHeight());
        assertEquals(Color.RED, frame.getPixel(3, 1));
        assertEquals(1, gif.index());
        assertEquals(20, gif.duration());

        // assertSame shows the returned bitmap is the same object each time, so the reference
        // taken earlier now holds the green second frame.
        assertSame(frame, gif.getNextFrame());
        assertEquals(Color.GREEN, frame.getPixel(3, 1));
        assertEquals(30, gif.duration());
        gif.getNextFrame();
        assertEquals(Color.BLUE, frame.getPixel(0, 0));
        assertEquals(40, gif.duration());
        // After the third frame the image wraps to the red first frame with its 20 ms delay, but
        // index keeps counting up to 4 instead of wrapping.
        gif.getNextFrame();
        assertEquals(Color.RED, frame.getPixel(0, 0));
        assertEquals(20, gif.duration());
        assertEquals(4, gif.index());

        // Freeing recycles the shared bitmap, and a second call must not throw.
        gif.freeFrame();
        assertTrue(frame.isRecycled());
        gif.freeFrame();
    }

    @Test
    public void unreadableFilesGiveNoFrame() throws Exception {
        // A path with no file behind it gives null on every call, and freeFrame with no frame is
        // allowed.
        GifImage missing = new GifImage(new File(folder.getRoot(), "gone.gif").getPath());
        assertNull(missing.getNextFrame());
        assertNull(missing.getNextFrame());
        missing.freeFrame();

        File text = folder.newFile("text.gif");
        Files.write(text.toPath(), "not a GIF".getBytes());
        GifImage notAGif = new GifImage(text.getPath());
        assertNull(notAGif.getFrame());
        notAGif.freeFrame();
        notAGif.freeFrame();
    }
}
