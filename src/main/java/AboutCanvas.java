/*
 * Shows an about screen: a white background, the app's splash image centred, and the version text
 * on a small white rounded box three quarters of the way down. The canvas size and the text size
 * are measured once, in the constructor, so the app's version string must already be set when the
 * canvas is built.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class AboutCanvas extends Canvas {
  final int canvasWidth;
  final int canvasHeight;
  Font font;
  final int versionWidth;
  final int versionHeight;
  private final kPix mainApp;

  AboutCanvas(kPix mainApp) {
    this.mainApp = mainApp;
    canvasWidth = getWidth();
    canvasHeight = getHeight();
    font = Font.getDefaultFont();
    versionWidth = font.stringWidth(this.mainApp.appVersion);
    versionHeight = font.getHeight();
  }

  public void paint(Graphics g) {
    g.setColor(0xFF, 0xFF, 0xFF);
    g.fillRect(0, 0, canvasWidth, canvasHeight);

    g.drawImage(mainApp.splashImg, canvasWidth / 2, canvasHeight / 2, Graphics.VCENTER | Graphics.HCENTER);

    g.setColor(255, 255, 255);
    // The box is one pixel wider than the text on each side. Its top sits one text height above
    // the baseline the string is drawn on, and it reaches two pixels below that baseline. For
    // example, on a 320-pixel-high canvas the text bottom is at 240.
    g.fillRoundRect(canvasWidth / 2 - versionWidth / 2 - 1,
                    canvasHeight * 3 / 4 - versionHeight,
                    versionWidth + 2,
                    versionHeight + 2,
                    2,
                    2);
    g.setColor(0, 0, 0);
    g.drawString(mainApp.appVersion, canvasWidth / 2, canvasHeight * 3 / 4,
                 Graphics.BOTTOM | Graphics.HCENTER);
  }


}
