import static org.junit.Assert.*;

import com.ixlelor.GloftSORA.GloftSORAActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Resource packs and string tables read through the activity's getInputStream,
 * and saves through RecordStore. The pack bytes are built here in the format the reader takes:
 * page 0 starts with the record count, the page count and each page's first record (shorts);
 * every page then has its record offsets (ints, counted from the page file's start, one more than
 * its records) and the records, each led by one tag byte. All numbers are little-endian.
 */
@RunWith(BridgeRunner.class)
public class StorageTest {

    static final HashMap<String, byte[]> FILES = new HashMap<>();

    public static class PackActivity extends GloftSORAActivity {
        @Override
        public InputStream getInputStream(String path) {
            byte[] b = FILES.get(path);
            // Paths not put in FILES fall through to the activity's own resources.
            return b != null ? new ByteArrayInputStream(b) : super.getInputStream(path);
        }
    }

    @Before
    public void launch() throws Exception {
        TestApp.launch(PackActivity.class);
        Statics.set("stringData", null); // loadStringTable loads once until a loop ends
    }

    @After
    public void stop() throws Exception {
        TestApp.stop();
        // Config fields are static, so values a test changes are set back here before the next
        // test.
        Config.skipBufferSize = 512;
        Config.recordChunkSize = 0;
    }

    static byte[] page(int[] header, byte[]... records) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int v : header)
            le(out, v, 2);
        // The first record follows the header shorts and n + 1 offsets. Header {3, 2, 0, 2} with
        // two records gives 8 + 12 = 20.
        int at = out.size() + 4 * (records.length + 1);
        for (byte[] r : records) {
            le(out, at, 4);
            at += r.length;
        }
        // The last offset marks the end of the last record, so each record's length is the next
        // offset minus its own.
        le(out, at, 4);
        for (byte[] r : records)
            out.write(r, 0, r.length);
        return out.toByteArray();
    }

    static void le(ByteArrayOutputStream out, int v, int bytes) {
        for (int i = 0; i < bytes; i++)
            out.write(v >> 8 * i);
    }

    static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++)
            b[i] = (byte) v[i];
        return b;
    }

    /** A string table record: tag, count, end offsets, text. */
    static byte[] strings(byte[]... s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Ends are cumulative: "Hi" and a 5-byte string give ends 2 and 7.
        out.write(0);
        le(out, s.length, 4);
        int end = 0;
        for (byte[] b : s)
            le(out, end += b.length, 4);
        for (byte[] b : s)
            out.write(b, 0, b.length);
        return out.toByteArray();
    }

    @Test
    public void packsAndStringTables() {
        // Three records in two pages: page 0 starts at record 0, page 1 at record 2, which is in
        // /pk.1.
        FILES.put("/pk", page(new int[] {3, 2, 0, 2}, bytes(9, 1, 2, 3),
                // short[2][]: {0x1234, -1} from shorts, {-128, 5} from signed bytes
                bytes(0, 0x25, 2, 0x11, 2, 0x34, 0x12, 0xFF, 0xFF, 0x01, 2, 0x80, 5)));
        // Only page 0 holds the header, so this page has none.
        FILES.put("/pk.1", page(new int[0], strings("Hi".getBytes(), bytes(0xC3, 0xA9, 0xE2, 0x82, 0xAC))));
        // A count, then each string led by its length.
        FILES.put("/st", bytes(2, 2, 'O', 'k', 1, '!'));
        GameCanvasBase.openPack("/pk");
        assertArrayEquals(bytes(1, 2, 3), GameCanvasBase.readBytes(0));
        // The tag byte 9 is kept here and left out of the bytes readBytes returns.
        assertEquals(9, GameCanvasBase.recordLeadByte);
        assertArrayEquals(new short[][] {{0x1234, -1}, {-128, 5}}, (short[][]) GameCanvasBase.loadObject(1));
        GameCanvasBase.loadPack("/pk", 2);
        assertEquals("Hi", GameCanvasBase.getTableString(0));
        // The 5 bytes are the UTF-8 form of the two expected characters.
        assertEquals("\u00e9\u20ac", GameCanvasBase.getTableString(1));
        GameCanvasBase.loadStringTable("/st");
        assertEquals("Ok", GameCanvasBase.getStoredString(0));
        assertEquals("!", GameCanvasBase.getStoredString(1));

        // the trigonometry table: 257 ints (16-bit count, 4-byte elements), then one more record
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        table.write(0);
        table.write(0x2A);
        // 1024 steps make a full turn and values are scaled by 256; 257 entries cover a quarter
        // turn, both ends included.
        le(table, 257, 2);
        for (int i = 0; i <= 256; i++)
            le(table, (int) Math.round(Math.cos(i * 2 * Math.PI / 1024) * 256), 4);
        // Two records in a single page starting at record 0.
        FILES.put("/tab", page(new int[] {2, 1, 0}, table.toByteArray(), bytes(0, 0, 0)));
        GameCanvasBase.loadIntTable("/tab", 1, 257);
        assertEquals(128, GameCanvasBase.sineValue(171)); // cos 60 degrees
        // 512 lies past the stored quarter turn, yet gives -256, so angles beyond it are worked
        // out from the table.
        assertEquals(-256, GameCanvasBase.sineValue(512));
    }

    @Test
    public void pagingAndSeekingBack() {
        FILES.put("/pg", page(new int[] {4, 2, 0, 2}, bytes(0, 10), bytes(0, 11, 11)));
        FILES.put("/pg.1", page(new int[0], bytes(0, 12, 12, 12), bytes(0, 13, 13, 13, 13)));
        for (int skip : new int[] {512, 0}) { // skipping by reading, then by the stream's skip
            Config.skipBufferSize = skip;
            GameCanvasBase.openPack("/pg");
            // The order goes back within a page and crosses between both pages, so reads must seek
            // back as well as forward.
            for (int r : new int[] {1, 0, 3, 2, 0, 1}) {
                byte[] b = GameCanvasBase.readBytes(r);
                assertEquals(r + 1, b.length);
                for (byte v : b)
                    assertEquals(10 + r, v);
            }
            GameCanvasBase.closeStream();
        }
        FILES.put("/sk", page(new int[] {3, 1, 0}, bytes(0, 10), bytes(0, 11, 11), bytes(0, 12, 12, 12)));
        FILES.put("/t3", bytes(1, 1, 'x'));
        GameCanvasBase.openPack("/sk");
        GameCanvasBase.readBytes(0);
        GameCanvasBase.loadStringTable("/t3"); // read while the pack is open
        // The string table read used the stream in between, yet record 2 still comes back right.
        assertArrayEquals(bytes(12, 12, 12), GameCanvasBase.readBytes(2));
    }

    @Test
    public void objectTreesAndStringsThatFail() {
        FILES.put("/ob", page(new int[] {3, 1, 0},
                // int[3][] from a signed byte, a signed short and an int
                bytes(0, 0x27, 3, 0x02, 1, 0xFF, 0x12, 1, 0xFE, 0xFF, 0x22, 1, 0x78, 0x56, 0x34, 0x12),
                bytes(0, 0x24, 1, 0x01, 1, 5), // a short[] where byte[][] takes only byte[]
                strings(bytes(), bytes(0xC3), bytes('a', 0x80))));
        GameCanvasBase.openPack("/ob");
        assertArrayEquals(new int[][] {{-1}, {-2}, {0x12345678}}, (int[][]) GameCanvasBase.loadObject(0));
        assertNull(GameCanvasBase.loadObject(1));
        GameCanvasBase.loadPack("/ob", 2);
        assertNull(GameCanvasBase.getTableString(0)); // empty
        assertEquals("", GameCanvasBase.getTableString(1)); // cut short
        assertEquals("", GameCanvasBase.getTableString(2)); // no lead byte
        assertNull(GameCanvasBase.getTableString(3)); // past the table

        FILES.put("/s1", bytes(1, 1, 'a'));
        FILES.put("/s2", bytes(1, 1, 'b'));
        GameCanvasBase.loadStringTable("/s1");
        GameCanvasBase.loadStringTable("/s2"); // loaded once only
        assertEquals("a", GameCanvasBase.getStoredString(0));
        // /s1 holds one string, so index 1 gives an empty string, not null.
        assertEquals("", GameCanvasBase.getStoredString(1));
    }

    @Test
    public void savesInOneRecordAndInChunks() throws Exception {
        GameCanvasBase.saveBytes("one", bytes(1, 2, 3));
        assertArrayEquals(bytes(1, 2, 3), GameCanvasBase.loadRecords("one"));
        Config.recordChunkSize = 4;
        byte[] data = bytes(0, 1, 2, 3, 4, 5, 6, 7, 8, 9);
        GameCanvasBase.saveBytes("ch", data);
        assertArrayEquals(data, GameCanvasBase.loadRecords("ch"));
        // 10 bytes in chunks of 4 leave 2 for the last one, kept in store ch2.
        assertEquals(2, RecordStore.openRecordStore("ch2", false).getRecordSize(1));
        GameCanvasBase.saveBytes("ch", bytes(7)); // shorter: the old chunks are not read back
        assertArrayEquals(bytes(7), GameCanvasBase.loadRecords("ch"));
    }

    @Test
    public void savesOverwriteAndMissingOnesAreNull() throws Exception {
        GameCanvasBase.saveBytes("ov", bytes(1, 2, 3));
        GameCanvasBase.saveBytes("ov", bytes(4));
        assertArrayEquals(bytes(4), GameCanvasBase.loadRecords("ov"));
        // Overwriting replaces the record instead of adding a second one.
        assertEquals(1, RecordStore.openRecordStore("ov", false).getNumRecords());
        assertNull(GameCanvasBase.loadRecords("none"));
        Config.recordChunkSize = 4;
        // A missing save gives null in chunked mode as well.
        assertNull(GameCanvasBase.loadRecords("none"));
    }
}
