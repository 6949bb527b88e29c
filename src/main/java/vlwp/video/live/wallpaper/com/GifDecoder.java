package vlwp.video.live.wallpaper.com;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads the structure of a GIF stream to learn its frame count and delays. It decodes no pixels:
 * GifImage does that.
 */
public class GifDecoder {
    private final ArrayList<Integer> delays = new ArrayList<Integer>();

    /**
     * Reads the whole stream and closes it. If the stream is not a GIF or ends early, the frames
     * read so far stay.
     */
    public void read(InputStream inputStream) {
        DataInputStream in = new DataInputStream(inputStream);
        try {
            byte[] header = new byte[6];
            in.readFully(header);
            if (!new String(header, "US-ASCII").startsWith("GIF8")) {
                return;
            }
            // Logical screen descriptor: width, height, packed fields, background, aspect ratio.
            in.skipBytes(4);
            int packed = in.readUnsignedByte();
            in.skipBytes(2);
            skipColorTable(in, packed);
            int delay = 0;
            while (true) {
                int code = in.readUnsignedByte();
                if (code == 0x21) {
                    int label = in.readUnsignedByte();
                    if (label == 0xF9) {
                        // Graphic control extension: size, packed, delay (1/100 s), transparency.
                        in.readUnsignedByte();
                        in.readUnsignedByte();
                        int low = in.readUnsignedByte();
                        delay = (low | in.readUnsignedByte() << 8) * 10;
                        in.readUnsignedByte();
                    }
                    skipSubBlocks(in);
                } else if (code == 0x2C) {
                    // Image descriptor: left, top, width, height, packed fields.
                    in.skipBytes(8);
                    skipColorTable(in, in.readUnsignedByte());
                    in.readUnsignedByte(); // LZW minimum code size
                    skipSubBlocks(in);
                    delays.add(delay);
                    delay = 0;
                } else {
                    // 0x3B is the trailer; anything else is not GIF data.
                    return;
                }
            }
        } catch (IOException e) {
            // Ended early: the frames read so far stay.
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    private static void skipColorTable(DataInputStream in, int packed) throws IOException {
        if ((packed & 0x80) != 0) {
            in.readFully(new byte[3 << ((packed & 7) + 1)]);
        }
    }

    private static void skipSubBlocks(DataInputStream in) throws IOException {
        byte[] block = new byte[255];
        for (int size = in.readUnsignedByte(); size > 0; size = in.readUnsignedByte()) {
            in.readFully(block, 0, size);
        }
    }

    public int getFrameCount() {
        return delays.size();
    }

    /**
     * Delay of frame n in milliseconds, or 0 for a frame that the stream did not hold.
     */
    public int getDelay(int n) {
        return n >= 0 && n < delays.size() ? delays.get(n) : 0;
    }
}
