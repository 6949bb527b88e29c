/*
 * Runs a live wallpaper that animates a user-picked GIF, with a bundled no_image picture as a
 * fallback. When an engine becomes visible, it takes a fresh pick from FileChoose or the path
 * stored in GIFPreferences. decode then sets up a GifDecoder over that file for frame count and
 * delays, and a GifImage for the frame bitmaps. onDraw advances the frame once its delay has
 * passed, stretches it to the display, and reposts itself every 40 ms while visible. Hiding the
 * engine cancels the loop and marks it for re-decoding.
 */
package vlwp.video.live.wallpaper.com;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.bradetor.libgif.GifImage;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Main engine and wallpaper service class
 */
public class MyWallPaperService extends WallpaperService {
    static final String TAG = "MyWallPaper";
    /**
     * Shared by all engines. Each engine removes and posts only its own mDrawRunnable.
     */
    static final Handler mHandler = new Handler();
    
    private Context context;
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.context = this;
    }

    @Override
    public Engine onCreateEngine() {
        // If construction throws, the service stops itself and null is returned as the engine.
        MyEngine engine = null;
        try {
            engine = new MyEngine();
        } catch (IOException e) {
            stopSelf();
        }
        return engine;
    }

    class MyEngine extends Engine {
        public static final int DECODE_STATUS_UNDECODE = 0;
        public static final int DECODE_STATUS_DECODING = 1;
        public static final int DECODE_STATUS_DECODED = 2;
        float mScaleX = 0.0f;
        float mScaleY = 0.0f;
        /**
         * Only UNDECODE lets decode do work; a new pick, hiding, or a missing-file retry resets it
         * to UNDECODE first.
         */
        public int decodeStatus = DECODE_STATUS_UNDECODE;

        /**
         * Time base for frame changes; it moves forward by each frame's delay rather than jumping
         * to now, keeping the animation's pace.
         */
        private long time;

        private GifImage gif;
        private GifDecoder decoder;
        private int index;
        private String filePath;
        /**
         * -1 means no path has been tried. 0 means the file opened. 1 means it was missing and the
         * built-in image is shown; mDrawRunnable then retries decoding on every tick.
         */
        private int nHasException = -1;
        private Bitmap frame = null;
        private Bitmap noImage = null;

        MyEngine() throws IOException {
        }

        /**
         * Opens the chosen file, or the bundled no_image resource when there is no path or the
         * file cannot be opened.
         */
        private InputStream getInputStream() {
            InputStream inputStream = null;
            if (this.filePath != null) {
                nHasException = 0;
                try {
                    inputStream = new FileInputStream(filePath);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    nHasException = 1;
                }
            }
            if (inputStream == null) {
                inputStream = getResources().openRawResource(
                        R.raw.no_image);
            }
            return inputStream;
        }

        private void decode() {
            if (decodeStatus == DECODE_STATUS_UNDECODE) {
                decodeStatus = DECODE_STATUS_DECODING;
                // Drops the previous decoder and frees the native GIF state before new ones are
                // built.
                release();
                index = 0;
                if (this.filePath != null) {
                    gif = new GifImage(this.filePath);
                }
                decoder = new GifDecoder();
                decoder.read(getInputStream());
                decodeStatus = DECODE_STATUS_DECODED;
                // Zero scales make onDraw recompute them from the new frame's size.
                mScaleX = 0.0f;
                mScaleY = 0.0f;
            }
        }
        
        public void release() {
            this.decoder = null;
            if (gif != null) {
                gif.freeFrame();
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Cancelling the pending tick first keeps it from running against released objects.
            mHandler.removeCallbacks(mDrawRunnable);
            release();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (visible) {
                // A non-null value is a fresh pick. It forces a re-decode, is cleared so it is
                // used only once, and is saved for later sessions.
                filePath = FileChoose.getFilePath();
                if (filePath != null) {
                    decodeStatus = DECODE_STATUS_UNDECODE;
                    FileChoose.setDefaultPath();
                    GIFPreferences.getPreferences(context).setImagePath(filePath);
                }
                else {
                    filePath = GIFPreferences.getPreferences(context).getImagePath();
                }
                decode();
                time = System.currentTimeMillis();
                onDraw();
            } else {
                mHandler.removeCallbacks(mDrawRunnable);
                decodeStatus = DECODE_STATUS_UNDECODE;
            }
        }

        private void incrementFrameIndex() {
            ++index;
            // Wraps to the first frame after the last; with a frame count of zero the index stays
            // 0.
            if (index >= decoder.getFrameCount()) {
                index = 0;
            }
        }

        private void onDraw() {
            if (decodeStatus == DECODE_STATUS_DECODED) {
                if (decoder != null) {
                    SurfaceHolder surfaceHolder = getSurfaceHolder();
                    Canvas canvas = null;
                    try {
                        canvas = surfaceHolder.lockCanvas();
                        long now = System.currentTimeMillis();
                        // Advances at most one frame per tick. With time 1000, delay 100 and now
                        // 1150, 1100 < 1150, so time becomes 1100 and the next frame shows. Later
                        // ticks catch up if still behind. The native GifImage steps alongside so
                        // its bitmap matches index.
                        if (time + decoder.getDelay(index) < now) {
                            time += decoder.getDelay(index);
                            incrementFrameIndex();
                            if (gif != null) {
                                gif.getNextFrame();
                            }
                        }
                        if (canvas != null) {
                            frame = gif != null ? gif.getFrame() : null;
                            // Without a readable GIF, the built-in no_image is drawn instead.
                            if (frame == null) {
                                if (noImage == null) {
                                    noImage = BitmapFactory.decodeResource(getResources(),
                                            R.raw.no_image);
                                }
                                frame = noImage;
                            }
                            // Computed once per decode, stretching the frame to fill the display
                            // on each axis: a 270x480 frame on a 1080x1920 display gives 4.0 and
                            // 4.0.
                            if (mScaleX == 0.0f || mScaleY == 0.0f) {
                                DisplayMetrics dm = getResources()
                                        .getDisplayMetrics();
                                if (dm != null && frame != null) {
                                    mScaleX = dm.widthPixels * 1.0f
                                            / frame.getWidth();
                                    mScaleY = dm.heightPixels * 1.0f
                                            / frame.getHeight();
                                }
                            }
                            canvas.save();
                            canvas.scale(mScaleX, mScaleY);
                            if (frame != null) {
                                canvas.drawBitmap(frame, 0, 0, null);
                            }
                            canvas.restore();
                        }
                    } finally {
                        if (canvas != null)
                            surfaceHolder.unlockCanvasAndPost(canvas);
                    }
                }
            }
            // Removing before posting keeps at most one pending tick, even when
            // onVisibilityChanged also calls onDraw.
            mHandler.removeCallbacks(mDrawRunnable);
            if (isVisible()) {
                mHandler.postDelayed(mDrawRunnable, 40);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format,
                int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
        }

        private Runnable mDrawRunnable = new Runnable() {

            @Override
            public void run() {
                // While the chosen file is missing, every tick re-decodes, so the GIF appears once
                // the file can be opened.
                if (nHasException == 1 && decodeStatus == DECODE_STATUS_DECODED) {
                    decodeStatus = DECODE_STATUS_UNDECODE;
                    decode();
                }
                onDraw();
            }
        };

        /**
         * Only delegates; the frame is always drawn at the origin, so home-screen scrolling does
         * not move it.
         */
        @Override
        public void onOffsetsChanged(float xOffset, float yOffset,
                float xOffsetStep, float yOffsetStep, int xPixelOffset,
                int yPixelOffset) {
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep,
                    xPixelOffset, yPixelOffset);
        }
    }
}
