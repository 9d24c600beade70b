/*
 * Tests kPix end to end: before each test it launches the MIDlet in a headless MicroEmulator, then
 * sends commands and key codes through the emulator's DisplayAccess as a phone user would. The
 * helpers bring each test to the screen it needs: toMainForm leaves the about canvas, newImage
 * opens a drawing window and tool picks a toolbar entry. keys and shows keep the test in step with
 * the emulator's event thread, so assertions run only after the MIDlet has reacted. Board contents
 * are checked by decoding getPixels into one 0xRRGGBB int per cell and comparing them with arrays
 * built by cellsOf.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts kPix in MicroEmulator with no display and drives it as a phone user does: commands and
 * key presses go through the emulator's display to the current screen.
 */
public class KPixTest
{
    static final int WHITE = 0xFFFFFF;
    static final int BLACK = 0;
    /**
     * Red 0x80, green 0x40, blue 0, the 128, 64, 0 swatch used by the colour test.
     */
    static final int BROWN = 0x804000;

    kPix midlet;
    DisplayAccess phone;
    Form main;
    /**
     * Device key codes for the game actions, read once in start so tests can press them with keys.
     */
    int fire, up, down, left, right;

    @Before
    public void start() throws Exception
    {
        // The arguments pick the default keypad device and an in-memory record store, and load
        // kPix through the system class loader, so the test sees the same kPix class it casts to.
        Headless.main(new String[] {"--device", "org/microemu/device/default/keypad.xml",
            "--rms", "memory", "--appclassloader", "system", "kPix"});
        midlet = (kPix) MIDletBridge.getCurrentMIDlet();
        phone = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        shows(midlet.aboutCanvas);
        // Game actions map to device-specific key codes, so each code is asked of a canvas on the
        // emulated device rather than hard-coded.
        fire = midlet.aboutCanvas.getKeyCode(Canvas.FIRE);
        up = midlet.aboutCanvas.getKeyCode(Canvas.UP);
        down = midlet.aboutCanvas.getKeyCode(Canvas.DOWN);
        left = midlet.aboutCanvas.getKeyCode(Canvas.LEFT);
        right = midlet.aboutCanvas.getKeyCode(Canvas.RIGHT);
    }

    @Test
    public void startShowsAboutThenOkShowsMainForm() throws Exception
    {
        String[] sizes = {"8x8", "16x16", "32x32", "128x128"};
        assertEquals(sizes.length, midlet.pixSize.size());
        for (int i = 0; i < sizes.length; i++)
        {
            assertEquals(sizes[i], midlet.pixSize.getString(i));
        }
        // Index 1 is "16x16", the size preselected at start.
        assertEquals(1, midlet.pixSize.getSelectedIndex());

        toMainForm();
        assertEquals("kPix", main.getTitle());
        assertSame(midlet.pixSize, main.get(0));
        assertSame(midlet.openFile, main.get(1));
    }

    @Test
    public void aboutShowsAboutAgainAndQuitEndsTheMidlet() throws Exception
    {
        toMainForm();
        phone.commandAction(midlet.aboutCmd, main);
        shows(midlet.aboutCanvas);
        toMainForm();
        phone.commandAction(midlet.quitCmd, main);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void newGivesWhiteBoardOfSelectedSizeUpToEightWindows() throws Exception
    {
        // Size index 0 gives an 8x8 board of 64 white cells, and index 2 gives a 32x32 board of
        // 1024.
        assertArrayEquals(cellsOf(8, WHITE), cells(newImage(0)));
        assertArrayEquals(cellsOf(32, WHITE), cells(newImage(2)));
        // Two windows are already open, so this loop opens pCountMax - 2 more and brings the count
        // to pCountMax.
        for (int i = 2; i < kPix.pCountMax; i++)
        {
            newImage(1);
        }
        // Closing the eighth window makes room for one more.
        tool(7);
        newImage(1);
        phone.commandAction(midlet.newCmd, main);
        shows(kPix.maxPaletteAlert);
        // The refused New leaves the window count where it was.
        assertEquals(kPix.pCountMax, midlet.pCount);
    }

    @Test
    public void arrowsStopAtTheGridEdgeAndFireTogglesTheCell() throws Exception
    {
        Palette board = newImage(0);
        keys(up, left, fire);
        // Ten presses on an 8-wide grid stop at column 7, so after down the cursor is on row 1,
        // column 7: index 8 * 1 + 7 = 15.
        press(right, 10);
        keys(down, fire);
        int[] expected = cellsOf(8, WHITE);
        expected[0] = BLACK;
        expected[8 + 7] = BLACK;
        assertArrayEquals(expected, cells(board));

        keys(fire);
        expected[8 + 7] = WHITE;
        assertArrayEquals(expected, cells(board));
    }

    @Test
    public void dragPaintsWhileLockedAndPeckOrPenGoBackToSingleCells() throws Exception
    {
        Palette board = newImage(0);
        tool(4);
        // FIRE starts the locked drag and paints cell 0, the two moves paint cells 1 and 2, and
        // the second FIRE ends the lock, so the move down paints nothing.
        keys(Canvas.KEY_POUND, fire, right, right, fire, down);
        int[] expected = cellsOf(8, WHITE);
        expected[0] = expected[1] = expected[2] = BLACK;
        assertArrayEquals(expected, cells(board));

        // Peck, then pen, each chosen during a locked drag: moves no longer paint, and two FIREs
        // leave the cell as it was.
        for (int single = 3; single >= 2; single--)
        {
            tool(4);
            keys(Canvas.KEY_POUND, fire);
            tool(single);
            keys(Canvas.KEY_POUND, right, fire, fire, down);
        }
        // Each pass starts at the cell where the last one ended, and only the FIRE that starts the
        // drag paints it: row 1 col 2 (index 10), then row 2 col 3 (index 19).
        expected[8 + 2] = expected[16 + 3] = BLACK;
        assertArrayEquals(expected, cells(board));
    }

    @Test
    public void coloursComeFromSwatchesOrTheCellUnderTheCursor() throws Exception
    {
        Palette board = newImage(0);
        keys(Canvas.KEY_STAR);
        assertTrue(board.showColors);
        keys(right, right, right, right, right, fire, fire);
        // Swatch 5 shows as 128, 64, 0, and the painted cell shows the same.
        keys(Canvas.KEY_STAR, right, Canvas.KEY_STAR, right, fire);
        phone.commandAction(board.colorsCmd, board);
        keys(right);
        phone.commandAction(board.closeCmd, board);
        // Close throws away the change made with right, so this cell is still brown; OK below
        // keeps the change made with down, and the cell after it becomes 0x808080.
        keys(right, fire);
        phone.commandAction(board.colorsCmd, board);
        keys(down);
        phone.commandAction(board.okayCmd, board);
        keys(right, fire);
        // Back on the first cell, 0 takes its colour for the next one.
        keys(left, left, left, Canvas.KEY_NUM0, right, right, right, right, fire);
        int[] expected = cellsOf(8, WHITE);
        expected[0] = expected[1] = expected[2] = expected[4] = BROWN;
        expected[3] = 0x808080;
        assertArrayEquals(expected, cells(board));
    }

    @Test
    public void toolbarShowsAndHidesAndItsCursorStopsAtTheCloseTool() throws Exception
    {
        Palette board = newImage(0);
        keys(Canvas.KEY_POUND);
        assertTrue(board.showTools);
        keys(Canvas.KEY_POUND);
        assertFalse(board.showTools);
        phone.commandAction(board.toolsCmd, board);
        assertTrue(board.showTools);
        phone.commandAction(board.closeCmd, board);
        assertFalse(board.showTools);

        keys(Canvas.KEY_POUND);
        // Twelve presses would pass the close tool at index 7, but the cursor stops there, so FIRE
        // closes the window and the main form returns.
        press(right, 12);
        keys(down, fire);
        shows(main);
    }

    @Test
    public void previewShowsTheImageWithoutTheGridUntilAKey() throws Exception
    {
        Palette board = newImage(0);
        keys(fire);
        tool(1);
        // Renders the canvas off screen at its own size, so every drawn pixel can be read back and
        // counted.
        Image screen = Image.createImage(board.cW, board.cH);
        board.paint(screen.getGraphics());
        int[] argb = new int[board.cW * board.cH];
        screen.getRGB(argb, 0, board.cW, 0, 0, board.cW, board.cH);
        int lit = 0;
        for (int i = 0; i < argb.length; i++)
        {
            // Counts every pixel whose RGB is not black, ignoring alpha.
            lit += (argb[i] & 0xFFFFFF) == BLACK ? 0 : 1;
        }
        // One screen pixel a cell on black: the 63 white cells.
        assertEquals(63, lit);

        keys(Canvas.KEY_NUM5);
        // Any key, here 5, ends the preview and brings the toolbar back.
        assertFalse(board.showPreview);
        assertTrue(board.showTools);
    }

    @Test
    public void clearMakesEveryCellWhite() throws Exception
    {
        Palette board = newImage(0);
        keys(fire, right, fire);
        // Tool 5 clears the two black cells painted just before.
        tool(5);
        assertArrayEquals(cellsOf(8, WHITE), cells(board));
    }

    @Test
    public void savedImageListsOpensAndSavesAgainUnderItsName() throws Exception
    {
        toMainForm();
        // Nothing is saved yet, so Open opens nothing.
        phone.commandAction(midlet.openCmd, main);
        assertEquals(0, midlet.pCount);

        // A 128x128 board shows that the size byte holds the full size, read back below as an
        // unsigned byte.
        Palette first = newImage(3);
        keys(fire);
        tool(6);
        byte[] pixels = first.getPixels().toByteArray();
        assertStored("painting0", 128, pixels);
        assertEquals("painting0", midlet.openFile.getString(0));
        tool(7);
        shows(main);

        midlet.openFile.setSelectedIndex(0, true);
        phone.commandAction(midlet.openCmd, main);
        Palette second = (Palette) shows(midlet.artBoard[0]);
        assertEquals(128, second.pC);
        assertArrayEquals(pixels, second.getPixels().toByteArray());

        // Toggling a cell and saving again must replace the same record, not add a second one, so
        // the store still holds one record under the same name.
        keys(fire);
        tool(6);
        assertStored("painting0", 128, second.getPixels().toByteArray());

        // A record that can no longer be read opens no window and shows the error.
        RecordStore.openRecordStore("kPix", false).deleteRecord(midlet.files.recordID[0]);
        phone.commandAction(midlet.openCmd, main);
        shows(Files.recordStoreError);
        // Only the window reopened above is counted; the failed open adds none.
        assertEquals(1, midlet.pCount);
    }

    /** Checks that the store holds one record: the name, the size byte, then the pixels. */
    void assertStored(String name, int size, byte[] pixels) throws Exception
    {
        RecordStore store = RecordStore.openRecordStore("kPix", false);
        assertEquals(1, store.getNumRecords());
        byte[] record = store.enumerateRecords(null, null, false).nextRecord();
        // The name fills the first nameLen bytes and is padded out, so trim removes the padding
        // before the compare.
        assertEquals(name, new String(record, 0, Files.nameLen).trim());
        assertEquals(size, record[Files.nameLen] & 0xFF);
        assertArrayEquals(pixels, Arrays.copyOfRange(record, Files.nameLen + 1, record.length));
    }

    void toMainForm() throws Exception
    {
        phone.commandAction(midlet.okayCmd, midlet.aboutCanvas);
        // Passing null accepts any Form, since the main form object is first known here.
        main = (Form) shows(null);
    }

    /** Picks the size on the main form and presses New; returns the new window. */
    Palette newImage(int sizeIndex) throws Exception
    {
        if (main == null)
        {
            toMainForm();
        }
        midlet.pixSize.setSelectedIndex(sizeIndex, true);
        phone.commandAction(midlet.newCmd, main);
        // The newest window is at pCount - 1, as pCount is read after New has added it.
        return (Palette) shows(midlet.artBoard[midlet.pCount - 1]);
    }

    /** Shows the toolbar if it is hidden, moves to the tool and presses FIRE. */
    void tool(int index) throws Exception
    {
        if (!((Palette) phone.getCurrent()).showTools)
        {
            keys(Canvas.KEY_POUND);
        }
        // Eight presses left reach tool 0 from any of the eight tool positions, so index counts
        // from the first tool.
        press(left, 8);
        press(right, index);
        keys(fire);
    }

    void press(int code, int times) throws Exception
    {
        for (int i = 0; i < times; i++)
        {
            keys(code);
        }
    }

    /** Presses the keys, then waits until the phone has handled them. */
    void keys(int... codes) throws Exception
    {
        for (int code : codes)
        {
            phone.keyPressed(code);
        }
        // callSerially runs the countdown on the event thread after the queued key events, so the
        // latch opens only once every key has been handled; more than 5 seconds fails the test.
        CountDownLatch handled = new CountDownLatch(1);
        midlet.display.callSerially(handled::countDown);
        assertTrue(handled.await(5, TimeUnit.SECONDS));
    }

    /** Waits for the screen to show, or for the main form when screen is null. */
    Displayable shows(Displayable screen) throws Exception
    {
        // Polls up to 500 times with 10 ms sleeps, about 5 seconds, comparing screens by identity.
        for (int i = 0; i < 500; i++)
        {
            Displayable now = phone.getCurrent();
            if (now == screen || (screen == null && now instanceof Form))
            {
                return now;
            }
            Thread.sleep(10);
        }
        fail("Not shown: " + screen + ", showing " + phone.getCurrent());
        // fail throws AssertionError, so this return is never reached.
        return null;
    }

    /** The cells as getPixels writes them, each as the 0xRRGGBB it is painted in. */
    int[] cells(Palette board) throws Exception
    {
        DataInputStream in = new DataInputStream(
                new ByteArrayInputStream(board.getPixels().toByteArray()));
        // getPixels writes three ints per cell, 12 bytes, so an 8x8 board reads 64 cells from 768
        // bytes.
        int[] cells = new int[board.pC * board.pC];
        for (int i = 0; i < cells.length; i++)
        {
            int red = in.readInt();
            int blue = in.readInt();
            // The first int goes in the high byte, the second in the low byte and the third in the
            // middle byte; for brown, 128, 0 and 64 give 0x804000.
            cells[i] = red << 16 | in.readInt() << 8 | blue;
        }
        return cells;
    }

    int[] cellsOf(int size, int colour)
    {
        int[] cells = new int[size * size];
        Arrays.fill(cells, colour);
        return cells;
    }
}
