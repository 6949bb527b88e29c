/*
 * Runs the wallpaper engine under Robolectric after a GIF is picked through FileChoose. The tests
 * check which frame bitmap the engine holds and draws, that frames advance on main-looper ticks,
 * that nothing stays scheduled once the engine is hidden, and that destroying the engine recycles
 * its bitmap. They also check the built-in raw/no_image image shown when no GIF is available, and
 * how GifDecoder counts frames and delays. setUp resets the static state the tests share: the
 * external storage root, FileChoose's path, and GIFPreferences' static preferences field.
 */
package vlwp.video.live.wallpaper.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MyWallPaperServiceTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private File gif;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
        FileChoose.nPath = null;
        FileChoose.setDefaultPath();
        // The static field is nulled by reflection so each test starts without the preferences
        // object an earlier test left there.
        ReflectionHelpers.setStaticField(GIFPreferences.class, "preferences", null);
        gif = new File(storage.getRoot(), "three.gif");
    }

    static byte[] threeFrames() throws IOException {
        try (InputStream in = MyWallPaperServiceTest.class.getResourceAsStream("/three.gif")) {
            return in.readAllBytes();
        }
    }

    /** Does the system's part: makes an engine whose surface exists, and shows it. */
    private static MyWallPaperService.MyEngine show() {
        MyWallPaperService service =
                Robolectric.buildService(MyWallPaperService.class).create().get();
        MyWallPaperService.MyEngine engine = (MyWallPaperService.MyEngine) service.onCreateEngine();
        // Robolectric creates no real surface, so the engine's hidden drawing and visibility flags
        // are set directly before the visibility callback.
        ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
        ReflectionHelpers.setField(engine, "mReportedVisible", true);
        engine.onVisibilityChanged(true);
        return engine;
    }

    /** Lets more than the longest frame delay (40 ms) pass, then runs one tick. */
    private static void tick() throws InterruptedException {
        // The sleep lets real time pass, and idleFor runs main-looper tasks due within the next 40
        // ms, which covers the longest of the three delays (20, 30 and 40 ms).
        Thread.sleep(60);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
    }

    private static int shownColor(MyWallPaperService.MyEngine engine) {
        Bitmap frame = ReflectionHelpers.getField(engine, "frame");
        // 0 stands for no frame, and it matches none of the colors the tests expect.
        return frame == null ? 0 : frame.getPixel(0, 0);
    }

    @Test
    public void showsAndAnimatesThePickedGif() throws Exception {
        Files.write(gif.toPath(), threeFrames());
        FileChooseTest.tap("three.gif");

        MyWallPaperService.MyEngine engine = show();
        assertEquals(gif.getPath(), GIFPreferences.getPreferences(RuntimeEnvironment.getApplication()).getImagePath());
        // Once the engine shows, the picked path has moved into the preferences and FileChoose no
        // longer holds it.
        assertNull(FileChoose.getFilePath());
        assertEquals(Color.RED, shownColor(engine));
        Canvas canvas = ReflectionHelpers.getField(
                Shadow.extract(engine.getSurfaceHolder().getSurface()), "canvas");
        // Robolectric's screen is 320x470; the 4x2 GIF is stretched to fill it.
        assertEquals("Bitmap (4 x 2) scaled by (80.0,235.0)", shadowOf(canvas).getDescription());

        int[] colors = new int[4];
        for (int i = 0; i < colors.length; i++) {
            tick();
            colors[i] = shownColor(engine);
        }
        // Four ticks step through green, blue, then back to red and green, so the animation loops.
        assertEquals(Arrays.toString(new int[] {Color.GREEN, Color.BLUE, Color.RED, Color.GREEN}),
                Arrays.toString(colors));
        // The engine's index wraps (0, 1, 2, 0, 1), unlike GifImage.index, which keeps counting.
        assertEquals(1, (int) ReflectionHelpers.getField(engine, "index"));

        engine.onVisibilityChanged(false);
        ReflectionHelpers.setField(engine, "mReportedVisible", false);
        // A next task time of zero means nothing is left on the main looper once the engine is
        // hidden.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

        Bitmap shown = ReflectionHelpers.getField(engine, "frame");
        engine.onDestroy();
        assertTrue(shown.isRecycled());
    }

    @Test
    public void aNewEngineShowsTheSavedGif() throws Exception {
        Files.write(gif.toPath(), threeFrames());
        FileChooseTest.tap("three.gif");
        // The first engine is hidden so its ticks stop. The second engine must then find the GIF
        // through the saved preference, because the first engine took the picked path.
        show().onVisibilityChanged(false);

        MyWallPaperService.MyEngine engine = show();
        assertEquals(Color.RED, shownColor(engine));
        tick();
        assertEquals(Color.GREEN, shownColor(engine));
    }

    @Test
    public void theBuiltInImageStandsInUntilTheGifIsBack() throws Exception {
        // raw/no_image is grey.
        assertEquals(0xFF808080, shownColor(show()));

        // The saved path names a file that has not been written yet.
        GIFPreferences.getPreferences(RuntimeEnvironment.getApplication())
                .setImagePath(gif.getPath());
        MyWallPaperService.MyEngine engine = show();
        assertEquals(0xFF808080, shownColor(engine));
        // raw/no_image, one frame, stands in for the missing file.
        GifDecoder decoder = ReflectionHelpers.getField(engine, "decoder");
        // The decoder was fed the built-in image, which has one frame.
        assertEquals(1, decoder.getFrameCount());
        tick();
        assertEquals(0xFF808080, shownColor(engine));

        Files.write(gif.toPath(), threeFrames());
        tick();
        // After the file appears, the next tick switches to the GIF's red first frame.
        assertEquals(Color.RED, shownColor(engine));
    }

    @Test
    public void decoderCountsFramesAndTheirDelays() throws IOException {
        GifDecoder decoder = new GifDecoder();
        decoder.read(new ByteArrayInputStream(threeFrames()));
        assertEquals(3, decoder.getFrameCount());
        // Delays are the GIF's hundredths of a second times 10, and an index with no frame gives
        // 0.
        assertEquals(20, decoder.getDelay(0));
        assertEquals(30, decoder.getDelay(1));
        assertEquals(40, decoder.getDelay(2));
        assertEquals(0, decoder.getDelay(3));
    }

    @Test
    public void decoderKeepsTheFramesOfABrokenStreamAndClosesIt() throws IOException {
        boolean[] closed = new boolean[1];
        GifDecoder notAGif = new GifDecoder();
        // The override records close(), showing that read closes the stream even when the header
        // check returns early.
        notAGif.read(new ByteArrayInputStream("PNG, not a GIF".getBytes()) {
            @Override
            public void close() {
                closed[0] = true;
            }
        });
        assertEquals(0, notAGif.getFrameCount());
        assertEquals(0, notAGif.getDelay(0));
        assertEquals(true, closed[0]);

        // Cut inside the third frame's image data.
        byte[] data = threeFrames();
        GifDecoder cut = new GifDecoder();
        // The short read throws EOFException, which read catches, so the two frames completed
        // before the cut keep their delays.
        cut.read(new ByteArrayInputStream(Arrays.copyOf(data, data.length - 6)));
        assertEquals(2, cut.getFrameCount());
        assertEquals(30, cut.getDelay(1));
    }
}
