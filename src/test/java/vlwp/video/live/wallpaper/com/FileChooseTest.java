/*
 * Drives the FileChoose activity under Robolectric, with external storage pointed at a temporary
 * folder, and reads rows back from listView1 as ListData. The tests check what the listing shows
 * and in what order, each row's icon and size text, moving into folders and back up, the folder
 * remembered in the static nPath, that picking a GIF finishes with its path, and how
 * byteTranslater formats sizes. The tap helper is also used by MyWallPaperServiceTest to pick a
 * GIF.
 */
package vlwp.video.live.wallpaper.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileChooseTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
        // nPath is static and outlives each activity, so it is cleared here; otherwise the folder
        // that one test browsed would be where the next test's chooser opens.
        FileChoose.nPath = null;
    }

    /** Starts the chooser as the wallpaper picker would, and taps the entry with that name. */
    static FileChoose tap(String name) {
        // setup() runs the activity through create, start and resume. Every row whose name matches
        // is clicked, and the chooser is returned even if no row matched.
        FileChoose chooser = Robolectric.buildActivity(FileChoose.class).setup().get();
        ListView list = chooser.findViewById(R.id.listView1);
        for (int i = 0; i < list.getCount(); i++) {
            if (((ListData) list.getItemAtPosition(i)).getname().equals(name)) {
                shadowOf(list).performItemClick(i);
            }
        }
        return chooser;
    }

    private static String[] names(FileChoose chooser) {
        ListView list = chooser.findViewById(R.id.listView1);
        String[] names = new String[list.getCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((ListData) list.getItemAtPosition(i)).getname();
        }
        return names;
    }

    private static View row(FileChoose chooser, int position) {
        ListView list = chooser.findViewById(R.id.listView1);
        // Passing a null convertView makes the adapter build a fresh row view for the position.
        return list.getAdapter().getView(position, null, list);
    }

    private static String dirText(FileChoose chooser) {
        return ((TextView) chooser.findViewById(R.id.dirText)).getText().toString();
    }

    @Test
    public void browsesFoldersAndGifs() throws Exception {
        File root = storage.getRoot();
        storage.newFolder("beta");
        storage.newFolder("Alpha");
        storage.newFolder(".hidden");
        storage.newFolder("Alpha", "-first");
        Files.write(storage.newFile("b.GIF").toPath(), new byte[3000]);
        storage.newFile("A.gif");
        storage.newFile("notes.txt");
        storage.newFile("Alpha/z.gif");

        FileChoose chooser = Robolectric.buildActivity(FileChoose.class).setup().get();
        assertEquals(root.getPath() + "/", dirText(chooser));
        // The hidden folder and the .txt file are left out, and there is no "..." entry at the
        // root. Folders come before GIFs, since "A.gif" would otherwise sort ahead of "beta", and
        // the upper-case ".GIF" extension is still accepted.
        assertArrayEquals(new String[] {"Alpha", "beta", "A.gif", "b.GIF"}, names(chooser));
        View folder = row(chooser, 0);
        View gif = row(chooser, 3);
        assertEquals(R.drawable.ic_folder, shadowOf(((ImageView) folder.findViewById(R.id.imageView1))
                .getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_sff, shadowOf(((ImageView) gif.findViewById(R.id.imageView1))
                .getDrawable()).getCreatedFromResId());
        assertEquals("", ((TextView) folder.findViewById(R.id.filesize_textView)).getText().toString());
        // 3000 bytes is 2.93 KB and is shown as "2KB", so the value is cut down, not rounded. A
        // folder row gets empty size text.
        assertEquals("2KB", ((TextView) gif.findViewById(R.id.filesize_textView)).getText().toString());

        // "-first" sorts before "..." by name, but the parent entry stays on top.
        shadowOf((ListView) chooser.findViewById(R.id.listView1)).performItemClick(0);
        // The shown directory always ends with a slash.
        assertEquals(root.getPath() + "/Alpha/", dirText(chooser));
        assertArrayEquals(new String[] {"...", "-first", "z.gif"}, names(chooser));

        // Row 0 is now the "..." entry, which goes back up to the parent folder.
        shadowOf((ListView) chooser.findViewById(R.id.listView1)).performItemClick(0);
        assertEquals(root.getPath() + "/", dirText(chooser));

        // The next launch opens the last folder browsed.
        shadowOf((ListView) chooser.findViewById(R.id.listView1)).performItemClick(0);
        // This click opens Alpha again, which is row 0 at the root.
        assertEquals(root.getPath() + "/Alpha/",
                dirText(Robolectric.buildActivity(FileChoose.class).setup().get()));
    }

    @Test
    public void pickingAGifFinishesWithItsPath() throws Exception {
        storage.newFolder("folder");
        File gif = storage.newFile("pick.gif");
        FileChoose chooser = tap("pick.gif");
        // getFilePath is static and returns the full path of the picked file.
        assertEquals(gif.getPath(), FileChoose.getFilePath());
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void byteTranslaterUnitsAndBounds() {
        // Sizes below one MiB show whole KB, cut down but never below 1 (0 and 2047 both give
        // "1KB"). Exactly 1,048,576 bytes still shows in KB, with a grouping comma.
        assertEquals("1KB", FileChoose.byteTranslater(0));
        assertEquals("1KB", FileChoose.byteTranslater(1024));
        assertEquals("1KB", FileChoose.byteTranslater(2047));
        assertEquals("1,024KB", FileChoose.byteTranslater(1024 * 1024));
        // MB values keep two decimals, cut down rather than rounded (2 MiB - 1 gives "1.99MB"),
        // and a whole number shows none ("2MB"). GB starts at 1000 MiB, not at 1024 MiB.
        assertEquals("1.50MB", FileChoose.byteTranslater(1024 * 1024 * 3 / 2));
        assertEquals("1.99MB", FileChoose.byteTranslater(2 * 1024 * 1024 - 1));
        assertEquals("2MB", FileChoose.byteTranslater(2 * 1024 * 1024));
        assertEquals("999.99MB", FileChoose.byteTranslater(1024L * 1024 * 1000 - 1));
        assertEquals("1GB", FileChoose.byteTranslater(1024L * 1024 * 1000));
    }
}
