import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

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
    kPix midlet;
    DisplayAccess phone;
    Form main;

    @Before
    public void start() throws Exception
    {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "kPix"});
        midlet = (kPix) MIDletBridge.getCurrentMIDlet();
        phone = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        shows(midlet.aboutForm);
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
        assertEquals(1, midlet.pixSize.getSelectedIndex());

        toMainForm();
        assertEquals("kPix", main.getTitle());
        assertSame(midlet.pixSize, main.get(0));
        assertSame(midlet.openFile, main.get(1));
    }

    void toMainForm() throws Exception
    {
        phone.commandAction(midlet.okayCmd, midlet.aboutForm);
        main = (Form) shows(null);
    }

    /** Waits for the screen to show, or for the main form when screen is null. */
    Displayable shows(Displayable screen) throws Exception
    {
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
        return null;
    }
}
