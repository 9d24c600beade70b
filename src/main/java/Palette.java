import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that edits a square image of pC by pC cells. Cells are pO screen pixels apart with a
 * pW-wide fill, which leaves a 1-pixel grid line. A 20-pixel strip at the bottom shows either the
 * tool icons or the color swatches, in two rows of tC cells tO pixels apart.
 */
public class Palette extends Canvas implements CommandListener
{
    //An instance for the class that created this instance of Palette
    public kPix mainClass;
    
    //Notes the Palette instance number so that the owner can be identified
    //and contacted if something needs to be sent back to it.
    public int instanceNumber;
    
    //THe record ID for this particular palette;
    public int recordID = -1;
    
    //Keeps track of the current palette's name.
    public String artName;
    
    //Various dimensions for the canvas, pixels, etc.
    public final int pWdef = 3;
    public int pW;
    
    public final int pCdef = 32;
    public int pC;
    
    public final int pOdef = 4;
    public int pO;
    
    public int cW;
    public int cH;
    
    public int tW;
    public int tH;
    public int tO;
    public int tC;
    
    public int tL = 8;
    
    public byte[] imageBytes;
    
    //Pixel data array;
    public Pixels[][] pixels;
    
    //Holds the currently active colors used to draw pixels on the canvas
    //as well as the canvas background color;
    public Pixels currentColor;
    public Pixels inverseColor;
    public Pixels bgColor;
    
    public Pixels[] colors;
    
    //Cursor location
    public Location loc;
    public Location tools;
    public Location spectrum;
    
    //Controller variables.
    public boolean fullDraw;
    public boolean showTools = false;
    public boolean showColors = false;
    public boolean showPreview = false;
    public boolean dragOn = false;
    public boolean dragLock = false;
    
    //Sprites
    public static Image colorImg, dragImg, peckImg, penImg, shapeImg;
    public static Image previewImg, clearImg, fillImg, saveImg, revertImg;
    public static Image closeImg;
    
    //Menu commands:
    public Command colorsCmd;
    public Command toolsCmd;
    public Command okayCmd;
    public Command closeCmd;
    public Command close;

    private class Location
    {
        int x = 0;
        int y = 0;
    }
            
    /**
     * The constructor and setColor take red, blue, green in that order, not red, green, blue.
     * getPixels and the saved-palette constructor keep the same order.
     */
    private class Pixels
    {
        //Pixel data
        int r, g, b;
        
        //Creates the color with passed values
        public Pixels(int red, int blue, int green)
        {
            r = red;
            b = blue;
            g = green;
        }
        
        //Sets the color values from scratch.
        public void setColor(int red, int blue, int green)
        {
            r = red;
            b = blue;
            g = green;
        }
        
        public void setColor(Pixels p)
        {
            r = p.r;
            b = p.b;
            g = p.g;
        }
      
        //Inverts the current color.
        public void invert()
        {
            r = (255 - r);
            b = (255 - b);
            g = (255 - g);
        }
        
        //Determines if the current pixel occupies the same color space
        //as another pixel.
        public boolean equals(Pixels p)
        {
            if ((p.r == r) && (p.g == g) && (p.b == b))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    }
        
    //Default constructor for a blank palette with the default number of
    //pixels.
    public Palette() 
    {
        //Sets the pixel size, pixel count and pixel spacing.
        pW = pWdef;
        pC = pCdef;
        pO = pOdef;
        pixels = new Pixels[pC][pC];
        
        //Determines the canvas size.
        cW = getWidth();
        cH = getHeight();
    
        //Fills image with a white (255 for 24-bit) pixels
        for (int h = 0; h < pC; h++)
        {
            for (int w = 0; w < pC; w++)
            {
                pixels[h][w] = new Pixels(255, 255, 255);
            }
        }
        init();
    }
    
    //Loads a blank palette with a custom number of pixels.
    public Palette(int pixSize)
    {
        pC = pixSize;
        pixels = new Pixels[pixSize][pixSize];
        
        cW = getWidth();
        cH = getHeight();
        
        //Sets pixel size and spacing.
        pO = (cW / pixSize);
        pW = pO - 1;
        
        //Fills image with a white (255 for 24-bit) pixels
        for (int h = 0; h < pC; h++)
        {
            for (int w = 0; w < pC; w++)
            {
                pixels[h][w] = new Pixels(255, 255, 255);
            }
        }
        init();
    }
    
    //Loads a saved palette in the RecordStore
    public Palette(int pixSize, int savedPix[])
    {
        System.out.println("Starting new Palette with pixel count: " + pixSize);
        System.out.println("savedPix.length = " + savedPix.length);
        System.out.println("savedPix's first value is " + savedPix[0]);
        pC = pixSize;
        pixels = new Pixels[pixSize][pixSize];
        
        cW = getWidth();
        cH = getHeight();
        
        //Sets pixel size and spacing.
        pO = (cW / pixSize);
        pW = pO - 1;
        
        int chanLen = 0;
        for (int h = 0; h < pC; h++)
        {
            for (int w = 0; w < pC; w++)
            {
                System.out.println("Pixel: " 
                        + h 
                        + "x" 
                        + w + 
                        " int: " 
                        + chanLen);
                System.out.println("Pixel color: " 
                        + savedPix[chanLen]
                        + " " 
                        + savedPix[chanLen + 1]
                        + " " 
                        + savedPix[chanLen + 2]);
                // Java evaluates arguments left to right, so the three reads take red, blue, green
                // in the order getPixels wrote them. savedPix needs at least pixSize*pixSize*3
                // values, which is 3072 for 32 by 32.
                pixels[h][w] = new Pixels(savedPix[chanLen++],
                        savedPix[chanLen++],
                        savedPix[chanLen++]);
            }
        }
        init();
    }
        
    public void init()
    {
        //Creates default currentColor
        currentColor = new Pixels(0, 0, 0);
        
        //Creates the inverse and background colors.
        inverseColor = new Pixels(255, 255, 255);
        bgColor = new Pixels(255, 255, 255);
        
        //Creates default drawing cursor location variables.
        loc = new Location();
        tools = new Location();
        spectrum = new Location();
        
        //Creates default tool interface variables.
        tW = cW;
        tH = 20;
        tO = 9;
        tC = 9;
        
        //Adds kPix commands.
        colorsCmd = new Command ("Colors", Command.SCREEN, 1);
        toolsCmd = new Command ("Tools", Command.SCREEN, 1);
        
        okayCmd = new Command ("Okay", Command.SCREEN, 1);
        closeCmd = new Command ("Close", Command.SCREEN, 1);
        
        addCommand(colorsCmd);
        addCommand(toolsCmd);
        // commandAction is only reached when a listener is set, with or without pointer events.
        setCommandListener(this);
        
        int i = 0;
        
        colors = new Pixels[18];
        
        // Swatches are drawn with setColor(r, b, g), so each literal here reads as screen red,
        // green, blue; 255, 255, 0 shows as yellow. The 18 entries fill both rows of 9.
        colors[i++] = new Pixels(0, 0, 0);
        colors[i++] = new Pixels(255, 255, 255);
        colors[i++] = new Pixels(255, 255, 0);
        colors[i++] = new Pixels(0, 255, 0);
        colors[i++] = new Pixels(0, 128, 0);
        colors[i++] = new Pixels(128, 64, 0);
        colors[i++] = new Pixels(255, 96, 0);
        colors[i++] = new Pixels(196, 96, 0);
        colors[i++] = new Pixels(255, 196, 0);
        colors[i++] = new Pixels(255, 0, 0);
        colors[i++] = new Pixels(255, 128, 255);
        colors[i++] = new Pixels(96, 0, 128);
        colors[i++] = new Pixels(128, 96, 255);
        colors[i++] = new Pixels(0, 0, 255);
        colors[i++] = new Pixels(96, 255, 255);
        colors[i++] = new Pixels(196, 196, 196);
        colors[i++] = new Pixels(128, 128, 128);
        colors[i++] = new Pixels(32, 32, 32);
        
        //Loads the tool icons once.
        if (colorImg == null)
        {
            try 
            {
                colorImg = Image.createImage("/color.png");
                previewImg = Image.createImage("/preview.png");
                penImg = Image.createImage("/pen.png");
                peckImg = Image.createImage("/peck.png");
                dragImg = Image.createImage("/drag.png");
                clearImg = Image.createImage("/clear.png");
                saveImg = Image.createImage("/save.png");
                closeImg = Image.createImage("/close.png");
            }
            catch (Exception e)
            {
                System.out.println(e);
            }
        }
    }
    
    public void paint(Graphics g)
    {
        //Clears the canvas.
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, cW, cH);
        
        g.setColor(255, 255, 255);
        
        if (!showPreview)
        {
            int H = 1;
            int W = 1;
                          
            //Draws full canvas pixel for pixel including a 1 pixel tall
            //and wide grid line.
            for (int h = 0; h < pC; h++)
            {
                for (int w = 0; w < pC; w++)
                {
                    //Sets the pixel color according to the data held in
                    //pixel accesses by the nested loop indexes above.
                    Pixels p = pixels[h][w];
                    g.setColor(p.r, p.g, p.b);
                    
                    //Pixel width (An int, so correction is 1 pixel smaller)
                    g.fillRect(W, H, pW, pW);
                    W += pO;
                }
                W = 1;
                H += pO;
            }
            
            //Draws the cursor as two nested squares in the current color.
            g.setColor(currentColor.r, currentColor.g, currentColor.b);
            
            // The outer square covers the whole cell pitch, including the grid line around the
            // fill drawn at 1 + x*pO. The second square is inset by one pixel.
            g.drawRect(loc.x * pO, loc.y * pO, pO, pO);
            g.drawRect((loc.x * pO) + 1, (loc.y * pO) + 1, pO - 2, pO - 2);
        }
        else if (showPreview)
        {
            int H = (cH - pW) / 2;
            // Centers the row horizontally. With cW 128, pW 3 and pC 32, drawing starts at x 46.
            int W = ((cW - pW) / 2) - (pC / 2);

            //Draws the image one screen pixel per image pixel, without the
            //grid.
            for (int h = 0; h < pC; h++)
            {
                for (int w = 0; w < pC; w++)
                {
                    //Sets the pixel color according to the data held in
                    //pixel accesses by the nested loop indexes above.
                    Pixels p = pixels[h][w];
                    g.setColor(p.r, p.g, p.b);
                    
                    g.fillRect(W, H, 1, 1);
                    W++;
                }
                //The replaces W with a new wrap-around int to make sure we end
                //up back at the left, then moves down vertically a pixel so that
                //we can fill in the row below.
                W = ((cW - pW) / 2) - (pC / 2);
                H++;
            }
        }
                    
            
        if (showTools && !showColors)
        {
            g.setClip(0, cH - tH, cW, tH);
            g.setColor(255, 255, 255);
            g.fillRect(0, cH - tH, cW, tH);
            Image[] toolImg =
                { colorImg, 
                  previewImg, 
                  penImg, 
                  peckImg, 
                  dragImg, 
                  clearImg,
                  saveImg, 
                  closeImg
                };
                
            int toolCount = 0;
            
            // Two rows of tC slots. Only the first toolImg.length slots get an icon.
            for (int h = 0; h < 2; h++)
            {
                for (int w = 0; w < tC; w++)
                {
                    if (toolCount < toolImg.length)
                    {
                        g.drawImage(toolImg[toolCount], 
                                (w * tO) + 1, 
                                (h * tO) + (cH - tH) + 1,
                                Graphics.LEFT | Graphics.TOP);
                        toolCount++;
                    }
                }
            }
            
            g.setColor(0, 0, 0);
            g.drawRect((tools.x * tO) + 1, (tools.y * tO) + (cH - tH) + 1, 8, 8);
        }
        else if (showColors)
        {
            g.setClip(0, cH - tH, cW, tH);
            g.setColor(255, 255, 255);
            g.fillRect(0, cH - tH, cW, tH);
            int toolCount = 0;
            for (int h = 0; h < 2; h++)
            {
                for (int w = 0; w < tC; w++)
                {
                    if (toolCount < colors.length)
                    {
                        g.setColor(colors[toolCount].r, 
                                colors[toolCount].b, 
                                colors[toolCount].g);
                        g.fillRect((w * tO) + 1, 
                                (h * tO) + (cH - tH) + 1, 
                                tO, 
                                tO);
                        toolCount++;
                    }
                }
            }
            g.setColor(255, 255, 255);
            g.drawRect((spectrum.x * tO) + 1, 
                    (spectrum.y * tO) + (cH - tH) + 1, 
                    8, 
                    8);
        }
    }
        
    public void showNotify()
    {
        //Determines physical canvas dimensions.
        System.out.println("Canvas size is " + cW + " by " + cH + ".");
        cW = getWidth();
        cH = getHeight();
        
        //Existing canvas pixels--draw em!
        repaint();
    }
    
    //Moves the drawing or tool indicator around the screen
    public void move(int x, int y)
    {
        if (!showTools && !showColors)
        {
            //Temporary vars to check for edge of grid.
            int _x = loc.x + x;
            int _y = loc.y + y;
            
            //Moves the drawing cursor without going past the left/right or
            //top/bottom of the screen.
            if ((_x >= 0) && 
                    (_x < pC) && 
                    (_y >= 0) && 
                    (_y < pC))
            {
                loc.x = _x;
                loc.y = _y;
                // In drag mode, once FIRE has set dragLock, every cell the cursor enters takes the
                // current color until FIRE is pressed again.
                if (dragLock)
                {
                    pixels[loc.y][loc.x].setColor(currentColor);
                }
                
                repaint();
            }
            
            System.out.println("Cursor location is " + loc.x + ", " + loc.y);
        }
        else if (showTools && !showColors)
        {
            int _x = tools.x + x;
            int _y = tools.y + y;
            
            //Moves the tool icon without going past the left/right or top/bottom
            //of the screen.
            if (((_x + (_y * tC)) < tL) && 
                    (_x >= 0) && 
                    (_x < tC) && 
                    (_y >= 0) && 
                    (_y < 2))
            {
                tools.x = _x;
                tools.y = _y;
                
                repaint();
            }
            
            System.out.println("Cursor location is " + tools.x + ", " + tools.y);
        }
        else if (showColors)
        {
            int _x = spectrum.x + x;
            int _y = spectrum.y + y;
            
            //Moves the tool icon without going past the left/right or top/bottom
            //of the screen.
            if (((_x + (_y * tC)) < colors.length) && 
                    (_x >= 0) && 
                    (_x < tC) && 
                    (_y >= 0) && 
                    (_y < 2))
            {
                spectrum.x = _x;
                spectrum.y = _y;
                
                repaint();
            }
            
            System.out.println("Cursor location is " + spectrum.x + ", " + spectrum.y);
        }
    }
    
    //Draws a color picker and hides all tool icons while active.
    public void colorPicker()
    {
        showColors = true;
        showTools = false;
        removeCommand(colorsCmd);
        removeCommand(toolsCmd);
        addCommand(okayCmd);
        addCommand(closeCmd);
        
        repaint();
    }
    
    //Picks a color when using the color picker
    public void pickColor()
    {
        int c = spectrum.x + (spectrum.y * tC);
        // Passes g into the blue slot and b into the green slot. The stored color then paints the
        // same as the swatch drawn with setColor(r, b, g).
        changeColor(colors[c].r, colors[c].g, colors[c].b);
        showColors = false;
        buttons(true);
        
        repaint();
    }
    
    //Changes the current drawing color.
    public void changeColor(int red, int blue, int green)
    {
        currentColor.setColor(red, blue, green);
        inverseColor.setColor(currentColor);
        // invert gives 255 minus each channel, so channels are expected in 0..255.
        inverseColor.invert();
    }
    
    //Shows or hides tool spots on canvas
    public void showTools()
    {
        showTools = !showTools;
        showColors = false;
        buttons(!showTools);
        
        repaint();
    }
        
    public void runTool()
    {
        // Index into the toolbar layout. The cases must follow the order of toolImg in paint.
        int curTool = (tools.x + (tools.y * tC));
        
        switch(curTool)
        {
            case 0:
                colorPicker();
                break;
            case 1:
                showPreview();
                break;
            case 2:
                //Normal pen.
                dragOn = false;
                dragLock = false;
                break;
            case 3:
                dragOn = false;
                dragLock = false;
                break;
            case 4:
                dragOn = true;
                break;
            case 5:
                clearCanvas();
                break;
            case 6:
                mainClass.saveWin(instanceNumber);
                break;
            case 7:
                mainClass.closeWin(instanceNumber);
                break;
        }
    }
    
    //Presents the image as a captured image would appear w/o the grid.
    public void showPreview()
    {
        // Flipping showTools as well hides the toolbar while the preview shows. Any key then calls
        // this again from keyPressed, which brings the toolbar back.
        showPreview = !showPreview;
        showTools = !showTools;
        
        repaint();
    }
  
    public void clearCanvas()
    {
        for (int h = 0; h < pC; h++)
        {
            for (int w = 0; w < pC; w++)
            {
                pixels[h][w] = new Pixels(255, 255, 255);
            }
        }
    }
    
    public void buttons(boolean state)
    {
        if (state)
        {
            removeCommand(okayCmd);
            removeCommand(closeCmd);
            addCommand(colorsCmd);
            addCommand(toolsCmd);
        }
        else
        {
            addCommand(okayCmd);
            addCommand(closeCmd);
            removeCommand(colorsCmd);
            removeCommand(toolsCmd);
        }
    }
    
    /**
     * Writes three 4-byte ints per cell, row by row, in red, blue, green order. That is 12 bytes a
     * cell and 12288 for 32 by 32. Files.saveRecord stores these bytes after its header.
     */
    public ByteArrayOutputStream getPixels()
    {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(os);
        
        try
        {
            //Writes the pixels in the image instance to separate integer 
            //locations in the stream
            //for as many bits in the image.
            for (int h = 0; h < pC; h++)
            {
                for (int w = 0; w < pC; w++)
                {
                    dos.writeInt(pixels[h][w].r);
                    dos.writeInt(pixels[h][w].b);
                    dos.writeInt(pixels[h][w].g);
                    System.out.print(pixels[h][w].r 
                            + " " 
                            + pixels[h][w].b
                            + " "
                            + pixels[h][w].g
                            + " "
                            + "   "
                            );
                }
            }       
            dos.flush();
        }
        catch (IOException e)
        {
                System.out.println(e);
        }
        
        return os;
    }

    public void keyPressed (int k)
    {
        int kCode = this.getGameAction(k);
        System.out.println(k);
        
        // While the preview shows, any key only ends the preview.
        if (showPreview)
        {
            showPreview();
        }
        else
        switch (kCode)
        {
            case UP:
                move(0, -1);
                break;
            case LEFT:
                move(-1, 0);
                break;
            case RIGHT:
                move(1, 0);
                break;
            case DOWN:
                move(0, +1);
                break;
            case FIRE:
                System.out.println("'Mouse' press.");
                if (!showTools && !showColors)
                {
                    if (!dragOn)
                    {        
                        // Toggles the cell, so a cell already in the current color goes back to
                        // the background color.
                        if (!pixels[loc.y][loc.x].equals(currentColor))
                        {
                            pixels[loc.y][loc.x].setColor(currentColor);
                        }
                        else
                        {
                            pixels[loc.y][loc.x].setColor(bgColor);
                        }
                    }
                    else if (dragOn)
                    {
                        if (!dragLock)
                        {
                            // The first FIRE in drag mode paints the cell under the cursor and
                            // locks.
                            dragLock = true;
                            pixels[loc.y][loc.x].setColor(currentColor);
                        }
                        else
                        {
                            dragLock = false;
                        }
                    }
                }
                else if (showTools && !showColors)
                {
                    //Tools selected here from keyboard.
                    runTool();
                }
                else if (showColors)
                {
                    //Color selected here from keyboard.
                    pickColor();
                }
                
                repaint();
                break;
            default:
                //Keys without a game action are checked by their key code.
                switch (k)
                {
                    case KEY_STAR:
                        if (!showColors)
                        {
                            colorPicker();
                            buttons(false);
                        }
                        else
                        {
                            showColors = false;
                            repaint();
                            buttons(true);
                        }
                        break;
                    case KEY_POUND:
                        showTools();
                        break;
                    case KEY_NUM0:
                        // Takes the color under the cursor as the drawing color.
                        currentColor.setColor(pixels[loc.y][loc.x]);
                        repaint();
                        break;
                }
        }
    }
    
    public void commandAction (Command c, Displayable d)
    {
        // This is not part of the else-if chain below. After colorPicker, none of the later
        // branches match colorsCmd.
        if (c == colorsCmd)
        {
            colorPicker();
        }
        if (c == toolsCmd)
        {
            showTools();
        }
        else if (c == okayCmd && showColors)
        {
            pickColor();
        }
        else if (c == okayCmd && showTools)
        {
            runTool();
        }
        else if (c == closeCmd)
        {
            showColors = false;
            showTools = false;
            buttons(true);
            repaint();
        }
    }
}
