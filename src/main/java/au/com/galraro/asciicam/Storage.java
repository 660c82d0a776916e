package au.com.galraro.asciicam;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

public class Storage {
  /**
   * Creates the directory to store text and image files. If it
   * already exists, the creation attempt is simply skipped.
   * 
   * @return File pointing to the directory, or null if creation failed
   */
  private static File createDirectory() {
    // create a directory for storing AsciiCam files on the SD card
    File ds = Environment.getExternalStorageDirectory();
    
    // Files are kept in the AsciiCam folder at the root of external storage.
    File dest = new File(ds, "AsciiCam");
    // An existing directory is reused; a null result means it could not be created.
    if (!dest.exists() && !dest.mkdir()) dest = null;
    return dest;
  }
  
  
  /**
   * Determines the next file name in the sequence to save to. Finds the highest
   * existing file number and adds one.
   * 
   * @param dir File pointing to the AsciiCam directory
   * @param suffix file name suffix, including the dot (eg. ".txt")
   * @return Name of the next unused AsciiCam file (eg. "pic002.png")
   */
  private static String nextFreeFileName( File dir, String suffix ) {
    String file;
    
    String[] files = dir.list();
    
    if (files != null) {
      int max = 0;
      
      for (int i = 0; i < files.length; i++) {
        String f = files[i];
        
        if (f.startsWith("pic") && f.endsWith(suffix)) {
          // Removes the "pic" prefix and a four-character suffix, so this assumes suffixes like
          // ".txt" or ".png".
          String fnum = f.substring(3, f.length()-4);
          
          try {
            // Non-numeric names such as "picabc.png" throw and are skipped, so they do not affect
            // the numbering.
            int n = Integer.valueOf(fnum);
            if (n > max) max = n;
          }
          catch (Exception e) { }
        }
      }
      
      // max now contains the highest existing filename number, so add one to it
      max ++;
      
      // Pads to three digits; from 1000 on, names simply grow longer, for example pic1000.png.
      if (max < 10) file = "pic00" + max + suffix;
      else if (max < 100) file = "pic0" + max + suffix;
      else file = "pic" + max + suffix;
    }
    else {
      // directory can't be listed, so use the name of the first file in the sequence
      file = "pic001" + suffix;
    }
    
    return file;
  }

  
  /**
   * Save the bitmap passed in to file
   * 
   * @param ctx activity context, for signalling file system when file created
   * @param dest file to contain the image
   * @param bitmap bitmap containing image to save
   * @return String describing any exception that occurred, or null if successful
   */
  private static String saveImageToFile( Context ctx, File dest, Bitmap bitmap ) {
    String error = null;
    
    try {
      FileOutputStream out = new FileOutputStream(dest);
      // The quality value is ignored for PNG, which is lossless.
      if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
        error = "Failed to compress image";
      }
      out.close();
    }
    catch (Exception e) {
      error = e.getMessage();
    }
    
    // Only a successfully written image is passed to the media scanner so it appears in galleries.
    if (error == null) registerImageFile(ctx, dest);
    
    return error;
  }

  
  private static void registerImageFile( Context ctx, File dest ) {
    ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(dest)));
  }
  
  
  /**
   * Save the string passed in to the file
   * 
   * @param ctx activity context
   * @param dest file to contain the text
   * @param str string containing text to save to file
   * @return String describing any exception that occurred, or null if successful
   */
  private static String saveStringToFile( Context ctx, File dest, String str ) {
    String error = null;
    
    try {
      FileOutputStream out = new FileOutputStream(dest);
      try {
        // Uses the platform default charset.
        out.write(str.getBytes());
      }
      finally {
        out.close();
      }
    }
    catch (Exception e) {
      error = e.getMessage();
    }
    
    return error;
  }

  
  public static void saveImage( Context ctx, Bitmap bitmap ) {
    File dest = createDirectory();
    
    if (dest != null) {
      File file = new File(dest, nextFreeFileName(dest, ".png"));
      String err = saveImageToFile(ctx, file, bitmap);

      if (err != null) {
        Toast.makeText(ctx, "Error: " + err, Toast.LENGTH_LONG).show();
      }
      else {
        Toast.makeText(ctx, "Image saved to AsciiCam/" + file.getName(), Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(ctx, "Failed to create AsciiCam directory", Toast.LENGTH_LONG).show();
    }
  }
  
  
  public static void saveString( Context ctx, String text ) {
    File dest = createDirectory();
    
    if (dest != null) {
      // write file to directory
      File file = new File(dest, nextFreeFileName(dest, ".txt"));
      String err = saveStringToFile(ctx, file, text);
      
      if (err != null) {
        Toast.makeText(ctx, "Error: " + err, Toast.LENGTH_LONG).show();
      }
      else {
        Toast.makeText(ctx, "Text saved to AsciiCam/" + file.getName(), Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(ctx, "Failed to create AsciiCam directory", Toast.LENGTH_LONG).show();
    }
  }

  
  public static void saveStringAndImage( Context ctx, String text, Bitmap bitmap ) {
    File dest = createDirectory();
    
    if (dest != null) {
      // Text and image numbers are worked out separately, so the two files may get different
      // numbers if the counts for each suffix differ.
      File ftxt = new File(dest, nextFreeFileName(dest, ".txt"));
      File fpng = new File(dest, nextFreeFileName(dest, ".png"));
      
      String errs = saveStringToFile(ctx, ftxt, text);
      String erri = saveImageToFile(ctx, fpng, bitmap);
      
      String msg;
      if (errs != null) msg = "Error: " + errs;
      else msg = "Text saved to AsciiCam/" + ftxt.getName();
      
      // Both results are joined into one toast so that a failure in one save does not hide the
      // other.
      if (erri != null) msg += "\nError: " + erri;
      else msg += "\nImage saved to AsciiCam/" + fpng.getName();
      
      Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
    }
    else {
      Toast.makeText(ctx, "Failed to create AsciiCam directory", Toast.LENGTH_LONG).show();
    }
  }
}
