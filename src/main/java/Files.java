import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Stores each image as one record in the "kPix" RecordStore: nameLen bytes of name, one byte of
 * pixel count, then the pixel ints. listRecords must run before openRecord, because openRecord
 * looks up recordID by list position.
 */
public class Files 
{
    //Allows access to main kPix.
    public kPix mainClass;
    
    //General names for record store, record enumerator and a byte array.
    public RecordStore rs;
    public RecordEnumeration re;
    public byte thisRecord[];
    
    //ID values for the records stored in the RecordStore;
    public int[] recordID;
    
    //A generic String array for the record names held by the RecordStore.
    public String records[];
    
    //An array of the names (without kPix header data, such as image size)
    public String imageNames[];
    
    //Pixel count for each image.
    public int imageSizes[];
    
    //For if there's a problem accessing the Record Store.
    public final static Alert recordStoreError
            = new Alert("There was an error accessing the Record Store.");
    
    //The maximum size of any image names stored in kPix.
    //This is used to seperate image name data from pixel data
    //as it is read from a RecordStore record.
    public static final int nameLen = 16;
    
    /*Returns the pixel data contained in the kPix record.*/
    public int[] openRecord(int itemIndex)
    {
        // This one-element array is returned only when available() throws. Once the array is
        // sized, a failed read returns it partly filled.
        int[] pixels = new int[1];
        
        try
           {
           //Opens the RecordStore, creating it if it needs to.
           rs = RecordStore.openRecordStore("kPix", true);
                
           //Gets complete RecordStore data and places it in the byte array.
           byte[] openRecord = rs.getRecord(recordID[itemIndex]);
                
           //Creates a byte array that contains just the pixel data (not the 
           //header data.
           thisRecord = new byte[openRecord.length
                   - nameLen
                   - 1];
                
           /*Copies the pixel data only, with the header data (image name and
            pixel count) stripped, by copying the openRecord byte array to the
            thisRecord byte array beginning at the first array space after the
            header.*/
           System.out.println("Stats for arraycopy\u201a\u00c4\u00b6");
           System.out.println("openRecord.length: " + openRecord.length);
           System.out.println("thisRecord.length: " + thisRecord.length);
           System.out.println("openRecord arraycopy length: " 
                   + (openRecord.length
                   - nameLen
                   - 1));
           // The payload starts just after the 16-byte name and the count byte, at offset 17. A 32
           // by 32 image from Palette.getPixels is 32*32*3 ints, or 12288 bytes, so the record is
           // 12305 bytes and 12288 of them are copied.
           System.arraycopy(openRecord, 
                   nameLen + 1, 
                   thisRecord, 
                   0, 
                   openRecord.length
                   - nameLen
                   - 1);
           
           //Closes the RecordStore.
           rs.closeRecordStore();
        }
        catch (RecordStoreException e)
        {
            // Nothing was read, so there are no pixels to return.
            mainClass.display.setCurrent(recordStoreError);
            return null;
        }
        
        //Creates a ByteArrayInputStream and DataInputStream from ByteArrays
        // holding record data.
        ByteArrayInputStream is = new ByteArrayInputStream(thisRecord);
        DataInputStream dis = new DataInputStream(is);
        
        //Creates an integer array and stores image data in that array for
        //use by the program.
        try
           {
           //Sizes the int array to the available data and sets an index point.
           pixels = new int[dis.available() / 4];
           int i = 0;
                    
           //Loads the integer array with the data from the
           //DateInputStream for all avaialable RGB elements.
           while (i < pixels.length)
            {
                pixels[i++] = dis.readInt();
            }
        }
        catch (IOException e)
        {
            System.out.println(e);
        }
        return pixels;
    }
    
    //Saves current pixel data to a record in a Record Store.
    public int saveRecord(Palette curPal, String artName, boolean update)
    {
        //Sets the record ID of the new record. If the RecordStore or record do
        //not already exist, they will be created.
        int recID = curPal.recordID;  
        
        //Creates a byte array to hold the name and converts the String
        //instance called artName to bytes so it can be stored.
        byte[] name = new byte[nameLen];
        byte [] tempName = artName.getBytes();
        
        //Coppies the full user-entered name into the byte array with the
        //remining unused elements at the end of the array left as null values
        //(which will be stripped with the trim() method.
        System.arraycopy(tempName, 0, name, 0, tempName.length);
        
        //Creates a ByteArrayOutputStream and gets the pixel data from the
        //Palette class.
        ByteArrayOutputStream os = curPal.getPixels();
        
        //Transfers the current pixel data into a byte array called newData.
        byte[] newData = os.toByteArray();
        
        //Closes the current ByteArrayOutputStream.
        try
        {
            os.close();
        }
        catch(IOException IOe)
        {
            System.out.println("Couldn't close ByteArrayOutputStream.");
        }

        //The byte array to hold the new record information (including
        //headers.)
        byte[] newRecord = new byte[
                name.length
                + newData.length
                + 1];

        //Sets the name data for this record.
        System.arraycopy(name, 0, newRecord, 0, nameLen);
        
        //Stores how big this pixel map is (practically is stores the palette   
        //count).
        newRecord[name.length] = (byte) curPal.pC;
        
        //Copies image data into record.
        System.arraycopy(newData, 0, newRecord, nameLen + 1, newData.length);
        
        //Saves the palette to the Record Store, creating it if it does not
        //exist.
        try
        {
            //Tries the RecordStore.
            rs = RecordStore.openRecordStore("kPix", true);
            
            //Saves the newly created record to the RecordStore.
            if (update)
            {
                // Overwrites the record whose ID the palette already holds. This is only valid
                // once the palette has been saved, since its recordID starts at -1.
                rs.setRecord(
                    recID, //Record ID of record to be updated.
                    newRecord,
                    0, //Offset in newRecord from which array values are taken.
                    newRecord.length); //Full length of newRecord.
            }
            else if (!update)
            {
                // The new ID is returned so the caller can keep it for later updates. If the store
                // fails, recID comes back unchanged, which is -1 for a palette never saved.
                recID = rs.addRecord(
                    newRecord,
                    0, //Offset in newRecord from which array values are taken.
                    newRecord.length); //Full length of newRecord.
            }
            rs.closeRecordStore();
        }
        catch(RecordStoreException e)
        {
            mainClass.display.setCurrent(recordStoreError);
        }
        return recID;
    }
    
    //Returns a list of palette names stored in the Record Store
    public String[] listRecords()
    {
        try
        {
            //Opens the RecordStore, creating it if it needs to.
            rs = RecordStore.openRecordStore("kPix", true);
            System.out.println("Available space: " + rs.getSizeAvailable());
            System.out.println("RecordStore size: " + rs.getSize());
            
            //Determines the number of records currently in the RecordStore.
            int recordCount = rs.getNumRecords();
            
            //Blanks and refils the recordID array.
            recordID = new int[recordCount];
                       
            //Blanks and refils the records array.
            records = new String[recordCount];
            
            //Blanks and refils the imageNames array.
            imageNames = new String[recordCount];
            
            //Blanks and refills the imageSizes array.
            imageSizes = new int[recordCount];
            
            //Tries to enumerate all of the records presently contained in the
            //RecordStore.
            re = rs.enumerateRecords(null, 
                    null, 
                    false);
                            
            //Counter used while selecting images.
            int i = 0;
            
            //Enumerates through all of the records and loads them into their
            //appropriate arrays.
            while (re.hasNextElement())
            {
                //Loads recordID with an array of record identification values.
                recordID[i] = re.nextRecordId();
                
                //Gets the record data by its RecordID value stored in the
                //recordID array.
                byte thisRecord[] = rs.getRecord(recordID[i]);
                
                //Now to put the kPix header data into its appropriate arrays.               
                
                //Stores the name data from the first nameLen elements of
                //a kPix record in the imageNames[] array after converting
                //the reference name data from a byte array to a String array.
                imageNames[i] = new String(thisRecord,
                        0, //offset
                        nameLen);
                
                //Trims the extra null values from the imagesNames array.
                imageNames[i] = imageNames[i].trim();
                
                //Stores the number of pixels for this image in the next
                //index of the imageSizes[] integer array.
                imageSizes[i] = thisRecord[nameLen] & 0xFF;
                System.out.println("Image Name " + i + ": " 
                        + imageNames[i]);
                
                i++;
            }
            
            //Destroys the enumerator and frees enumeration data in memory.
            re.destroy();
            
            //Stops using this Record Store instance.
            rs.closeRecordStore();
            rs = null;
        }
        catch (RecordStoreException e)
        {
            System.out.println(e);
            mainClass.display.setCurrent(recordStoreError);
        }
        return imageNames;
    }
}
