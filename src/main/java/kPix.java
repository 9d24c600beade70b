/*
 * Runs the app and manages up to eight Palette drawing screens. startApp builds the about screen
 * and the main form, and the about screen's OK command leads to that form. From the form, New
 * creates a blank palette of the chosen size, and Open loads a saved one through Files. Open
 * palettes fill artBoard slots 0 to pCount - 1, and each knows its slot as instanceNumber. saveWin
 * and closeWin take that number, save through Files or compact the array, and refresh the form's
 * open list.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class kPix extends MIDlet implements CommandListener {

  public Display display;
  public Image splashImg;
  public static final boolean midp2 = true;
  /**
   * Field initialisers run in order, so this is set before aboutCanvas below, whose constructor
   * measures this string.
   */
  public final String appVersion = "kPix: " + getAppProperty("MIDlet-Version");
  public static final Alert maxPaletteAlert =
      new Alert("Max open files is 8.");
  public final kPix mePix = this;
  public Canvas aboutCanvas = new AboutCanvas(this);
  private Form mainForm;
  public Palette[] artBoard = new Palette[pCountMax];
  public Files files = new Files();
  public Form saveForm;
  public TextBox editName;
  public int pCount;
  public static final int pCountMax = 8;
  public Command quitCmd;
  public Command aboutCmd;
  public Command newCmd;
  public Command openCmd;
  public Command okayCmd;
  public Command helpCmd;
  public ChoiceGroup pixSize;
  /**
   * The order matches the entries appended to pixSize in startApp, so a selected index maps
   * directly to a size. For example, index 1 gives 16.
   */
  public final int[] pixSizes = {8, 16, 32, 128};
  public ChoiceGroup openFile;
  public String[] savedFiles;

  /**
   * Sets up the about screen, the main form and its commands.
   */
  public void startApp() {
    String midpVersion = java.lang.System.getProperty("microedition.profiles");
    System.out.println("Started. MIDP version: " + midpVersion);
    display = Display.getDisplay(this);

    // Files gets its back-reference before listRecords is called below.
    files.mainClass = mePix;

    pCount = 0;
    try {
      splashImg = Image.createImage("/kPix.png");
    } catch (Exception e) {
      System.out.println("Error opening the image.");
    }

    aboutCanvas.repaint();

    okayCmd = new Command("OK", Command.SCREEN, 0);
    aboutCanvas.addCommand(okayCmd);
    aboutCanvas.setCommandListener(new CommandListener() {
      public void commandAction(Command action, Displayable screen) {
        if (action == okayCmd) {
          display.setCurrent(mainForm);
        }
      }
    });

    // mainForm is built after this point, but the OK listener reads it only when pressed, and by
    // then it is assigned.
    display.setCurrent(aboutCanvas);

    mainForm = new Form("kPix");
    savedFiles = files.listRecords();
    pixSize = new ChoiceGroup("New Image Size", Choice.POPUP);
    // Each index in this choice is used as an index into the imageNames, imageSizes and recordID
    // arrays of files in openWin.
    openFile = new ChoiceGroup("Open Image", Choice.POPUP, savedFiles, null);

    pixSize.append("8x8", null);
    pixSize.append("16x16", null);
    pixSize.append("32x32", null);
    pixSize.append("128x128", null);
    pixSize.setSelectedIndex(1, true);

    mainForm.append(pixSize);
    mainForm.append(openFile);

    newCmd = new Command("New", Command.OK, 1);
    openCmd = new Command("Open", Command.SCREEN, 1);
    quitCmd = new Command("Quit", Command.EXIT, 1);
    aboutCmd = new Command("About", Command.SCREEN, 2);
    mainForm.addCommand(newCmd);
    mainForm.addCommand(openCmd);
    mainForm.addCommand(quitCmd);
    mainForm.addCommand(aboutCmd);
    mainForm.setCommandListener(this);
  }

  public void pauseApp() {
  }

  public void destroyApp(boolean unconditional) {
    System.out.println("kPix terminated...");
    notifyDestroyed();
  }

  public void commandAction(Command command, Displayable displayable) {
    if (command == quitCmd) {
      destroyApp(true);
    }

    if (command == aboutCmd) {
      display.setCurrent(aboutCanvas);
    }

    if (command == newCmd) {
      // pCount is both the number of open palettes and the next free slot.
      if (pCount < pCountMax) {
        int boardSize = pixSizes[pixSize.getSelectedIndex()];
        artBoard[pCount] = new Palette(boardSize);
        artBoard[pCount].setFullScreenMode(true);
        artBoard[pCount].mainClass = mePix;
        artBoard[pCount].instanceNumber = pCount;

        display.setCurrent(artBoard[pCount]);
        artBoard[pCount].repaint();

        // pCount is incremented only after the slot is filled, so instanceNumber equals the slot
        // index.
        pCount++;
      } else {
        // The alert is shown, then the display returns to the main form.
        display.setCurrent(maxPaletteAlert, mainForm);
      }
    }

    if (command == openCmd) {
      openWin();
    }
  }

  public void openWin() {
    if (pCount < pCountMax) {
      int winSel = openFile.getSelectedIndex();
      // With no saved images nothing is selected, so there is nothing to open.
      if (winSel == -1) {
        return;
      }
      // This assumes the choice's indexes still line up with the arrays that files filled during
      // the last listRecords call.
      String imageName = files.imageNames[winSel];
      int[] newWinData = files.openRecord(winSel);
      // A record that could not be read has already shown the record store error.
      if (newWinData == null) {
        return;
      }
      int boardSize = files.imageSizes[winSel];

      artBoard[pCount] = new Palette(boardSize, newWinData);
      artBoard[pCount].setFullScreenMode(true);
      artBoard[pCount].mainClass = mePix;
      artBoard[pCount].instanceNumber = pCount;
      artBoard[pCount].recordID = files.recordID[winSel];
      artBoard[pCount].artName = imageName;

      display.setCurrent(artBoard[pCount]);
      artBoard[pCount].repaint();

      pCount++;
    } else {
      display.setCurrent(maxPaletteAlert, mainForm);
    }
  }

  public void saveWin(int instanceNum) {
    System.out.println("Saving window " + instanceNum);
    // A recordID of -1 marks a palette never saved, so a new record is made. Its name is the text
    // box's initial text, for example "painting2" for window 2.
    if (artBoard[instanceNum].recordID == -1) {
      editName = new TextBox("Enter Name", "painting" + instanceNum, 16,
                             TextField.ANY);
      int recID = files.saveRecord(artBoard[instanceNum], editName.getString(), false);
      artBoard[instanceNum].recordID = recID;
      artBoard[instanceNum].artName = editName.getString();
      savedFiles = files.listRecords();
    } else {
      files.saveRecord(artBoard[instanceNum],
                       artBoard[instanceNum].artName, true);
    }
    // Item 1 of mainForm is the open-file choice appended second in startApp. It is replaced so
    // that newly saved names appear.
    openFile = new ChoiceGroup("Open Image", Choice.POPUP, savedFiles, null);
    mainForm.set(1, openFile);
  }

  public void closeWin(int instanceNum) {
    // The last window moves into the freed slot, so slots 0 to pCount - 1 stay filled.
    artBoard[instanceNum] = artBoard[--pCount];
    // The moved palette takes its new slot number, so its later save and close calls address the
    // right slot. For example, with pCount 3, closing 0 moves slot 2 into 0, and pCount becomes 2.
    artBoard[instanceNum].instanceNumber = instanceNum;
    artBoard[pCount] = null;
    display.setCurrent(mainForm);
  }

}
