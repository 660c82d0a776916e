package au.com.galraro.asciicam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

/**
 * Renders a greyscale camera frame as a grid of characters, one character per font cell, and can
 * also export that grid as text or as a bitmap.
 */
public class AsciiView extends View {
  private static final int ROTATION_NORMAL_LANDSCAPE = 0;
  private static final int ROTATION_INVERSE_LANDSCAPE = 180;
  private static final int ROTATION_PORTRAIT = 270;

  /**
   * When true the background is kept transparent so the camera preview behind the view shows
   * through.
   */
  boolean _showVideo = false;
  
  // the current rotation of the display
  private int _rotation = 0;
  
  // colour for ascii text
  private int _foregroundColour = Color.WHITE;
  
  // background colour
  private int _backgroundColour = Color.TRANSPARENT;
  
  // reverse the brightness mapping
  private boolean _reverse = false;
  
  // invert image horizontally
  private boolean _mirrored = false;
  
  // width and height of the canvas
  private int _width = 0;
  private int _height = 0;
  
  // number of columns of ascii text on the canvas
  private int _columns = 0;
  
  // number of rows of ascii text on the canvas
  private int _rows = 0;
  
  // width and height of character in font
  private int _fontWidth;
  private int _fontHeight;
  
  // paint object used on the canvas
  private Paint _paint;

  // ascii text currently on the canvas
  private char _text[] = null;
  
  // cached array for storing accumulations of pixel values
  private int _rowSum[] = null;
  
  /**
   * Running brightness range over the rows of a frame; appendText only widens it, and
   * update resets it for each frame.
   */
  private int _rowSumMin;
  private int _rowSumMax;
  
  // the characters, in order of brightness, that will be used on the canvas
  private final char _chars[] = {
      ' ', '`', ';', '"', '!', '?', 
      '|', 'C', '3', 'X', 'D', '0', 
      'Q', 'B', '@', 'M',
  };

  
  public AsciiView( Context context ) {
    super(context);
        
    // LayoutParams allow us to display across the full screen
    setLayoutParams(new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.FILL_PARENT, 
        ViewGroup.LayoutParams.FILL_PARENT));
    
    // paint used on the canvas
    _paint = new Paint();
    // The paint colour is set again by setColour, so this only holds until colours are chosen.
    _paint.setColor(_foregroundColour);
    _paint.setTypeface(Typeface.MONOSPACE);
  }

  
  /**
   * Specify the foreground (text) colour, background colour
   * and whether the brightness mapping of the ascii characters
   * is reversed or not
   * 
   * @param fg foreground colour
   * @param bg background colour
   * @param reverse true if brightness mapping is reversed, false otherwise
   */
  public void setColour( int fg, int bg, boolean reverse ) {
    _foregroundColour = fg;
    _backgroundColour = bg;
    _reverse = reverse;
    
    _paint.setColor(_foregroundColour);
    
    // set the background colour of the view to show through with the camera
    // makes it appear transparent
    if (!_showVideo) setBackgroundColor(_backgroundColour);

    // draw it please!
    invalidate();
  }

  
  /**
   * Sets the view rotation from the current orientation angle of the device.
   * Each rotation only switches to another one once the angle has passed a
   * threshold, so small movements around a boundary don't cause flipping.
   * 
   * @param r current orientation angle of the device
   */
  public void setRotation( int r ) {
    // Set only when the rotation actually changes, so the grid is rebuilt only then.
    boolean rotationChanged = false;
    
    switch (_rotation) {
    case ROTATION_NORMAL_LANDSCAPE:
      // With hysteresis, landscape stays put between 166 and 299 degrees; for example, moving from
      // 200 to 170 does not flip it.
      if (r <= 165) {
        _rotation = ROTATION_INVERSE_LANDSCAPE;
        rotationChanged = true;
      }
      else if (r >= 300) {
        _rotation = ROTATION_PORTRAIT;
        rotationChanged = true;
      }
      break;
      
      
    case ROTATION_INVERSE_LANDSCAPE:
      if (r <= 30) {
        _rotation = ROTATION_PORTRAIT;
        rotationChanged = true;
      }
      else if (r >= 195) {
        _rotation = ROTATION_NORMAL_LANDSCAPE;
        rotationChanged = true;
      }
      break;

      
    case ROTATION_PORTRAIT:
      // The value 180 itself is excluded from both ranges, so portrait is kept at exactly 180.
      if (r >= 60 && r < 180) {
        _rotation = ROTATION_INVERSE_LANDSCAPE;
        rotationChanged = true;
      }
      else if (r <= 270 && r > 180) {
        _rotation = ROTATION_NORMAL_LANDSCAPE;
        rotationChanged = true;
      }
      break;
    }
    
    // A rotation swaps which screen dimension holds the columns, so the text and sum arrays must
    // be resized.
    if (rotationChanged) calculateRowsColumns();
  }

  
  /**
   * Required when using the Front camera, which is mirrored
   * relative to the back camera
   * 
   * @param frontCamera true if using front camera, false if using back camera
   */
  public void useFrontCamera( boolean frontCamera ) {
    _mirrored = frontCamera;
  }
  
  
  public void setShowVideo( boolean b ) {
    _showVideo = b;
    
    // set the background colour of the view to show through with the camera
    // makes it appear transparent
    setBackgroundColor(_showVideo ? Color.TRANSPARENT : _backgroundColour);
    
    // draw it please!
    invalidate();
  }
  

  @Override
  protected void onSizeChanged( int w, int h, int oldw, int oldh ) {
    super.onSizeChanged(w, h, oldw, oldh);
    
    // remember size of the canvas, then calculate font attributes based on that
    _width = w;
    _height = h;

    calculateRowsColumns();
  }


  /**
   * Calculates the size and number of rows and columns for the
   * ascii camera display. Bases the calculation on the current
   * width and height and the rotation of the activity and screen
   */
  private void calculateRowsColumns() {
    // The text size is 1/40 of the shorter side, but at least 12; for example, 480x800 gives 12
    // and 720x1280 gives 18.
    int t = _width < _height ? _width : _height;
    int s = t/40;
    
    if (s < 12) s = 12;
    _paint.setTextSize(s);

    _fontWidth = (int)_paint.measureText("#");
    _fontHeight = (int)_paint.getTextSize();

    if (_rotation == ROTATION_PORTRAIT) {
      // In portrait the text is drawn rotated, so the columns run along the screen height.
      _columns = _height/_fontWidth;
      _rows = _width/_fontHeight;
    }
    else {
      _columns = _width/_fontWidth;
      _rows = _height/_fontHeight;
    }
    
    // cached arrays for rows being processed and pixel brightness values
    _rowSum = new int[_columns+2];
    
    // array of characters to be drawn onto the canvas
    _text = new char[_columns*_rows];
    // The grid starts blank, so drawing before the first frame shows nothing.
    Arrays.fill(_text, ' ');
  }

  
  @Override
  protected synchronized void onDraw( Canvas canvas ) {
    if (_text != null) drawCanvas(canvas, false);
  }

  
  /**
   * Draws the currently set text onto the canvas provided
   * 
   * @param canvas canvas to draw the text onto
   * @param save true when drawing onto an image for saving, false when drawing to the screen
   */
  private void drawCanvas( Canvas canvas, boolean save ) {
    int t = 0;
    float y = _fontHeight;
    
    // rotate the screen if required
    if (!save && _rotation != ROTATION_NORMAL_LANDSCAPE) {
      canvas.save();
      
      if (_rotation == ROTATION_INVERSE_LANDSCAPE)
        canvas.rotate(_rotation, _width*0.5f, _height*0.5f);
      else
        canvas.rotate(_rotation, canvas.getHeight()*0.5f, canvas.getHeight()*0.5f);
    }

    // Alpha is forced to opaque so that a transparent background still gives a solid saved image.
    if (save) canvas.drawColor(_backgroundColour | 0xff000000);
    
    for (int i = 0; i < _rows; i++) {
      canvas.drawText(_text, t, _columns, 0f, y, _paint);
      t += _columns;
      y += _fontHeight;
    }

    // undo the rotation
    if (!save && _rotation != ROTATION_NORMAL_LANDSCAPE) {
      canvas.restore();
    }
  }
  
  
  /**
   * Converts the accumulated cell sums in _rowSum into characters for one text row, then clears
   * the sums for the next row.
   */
  private void appendText( int row ) {
    int min = _rowSumMin, max = _rowSumMax;
    
    // find the minimum and maximum row values to determine the values
    // of brightness to use the range of ascii characters effectively
    for (int i = 0; i < _columns; i++) {
      int v = _rowSum[i];

      if (v < min) min = v;
      if (v > max) max = v;
    }

    // the range is kept for the following rows of this frame
    _rowSumMin = min;
    _rowSumMax = max;

    // the current row
    int offset = row*_columns;
    
    // take a copy of the length of the character array
    int len = _chars.length;
    
    // the offset maps our minimum brightness of the current screen to 0,
    // and the divisor maps our maximum brightness of the current screen to 
    // the last character in the range of chars
    int off = min;
    // The +1 keeps b*len/div below len, so the index stays in range; for example, b=max-min gives
    // at most len-1.
    int div = max - min + 1;
    
    // optimise the loops for reverse (white characters on black background)
    // or normal (black characters on white background). The _chars array is 
    // ordered from darkest to lightest as intuitively the reverse looks better
    // that way
    if (_reverse) {
      for (int i = 0; i < _columns; i++) {
        int b = _rowSum[i] - off;

        // negate the character index to reverse the brightness mapping
        _text[offset + i] = _chars[len - 1 - b*len/div];
      }
    }
    else {
      for (int i = 0; i < _columns; i++) {
        int b = _rowSum[i] - off;
        
        // Sums below the stored minimum cannot occur here, because min was just lowered to cover
        // every column.
        _text[offset + i] = _chars[b*len/div];
      }
    }

    // reset the row for the next set of columns
    Arrays.fill(_rowSum, 0);      
  }
  
  
  /**
   * Calculates the ascii text from the greyscale bytes received in the viewfinder
   * 
   * @param data viewfinder byte array
   * @param width width of viewfinder in pixels
   * @param height height of viewfinder in pixels
   */
  // synchronized to ensure that text is not character corrected while it is being
  // drawn, or drawn while it is being corrected
  public synchronized void update( byte[] data, int width, int height ) {
    // _text is null until the first size change, so frames arriving earlier are dropped.
    if (_text != null) {
      // Each frame finds its own brightness range. The minimum starts at 128 times the cell area,
      // a mid-grey cell, so a frame brighter than mid-grey keeps mid-grey as its floor.
      _rowSumMin = (_fontWidth*_fontHeight) << 7;
      _rowSumMax = 0;

      switch (_rotation) {
      case ROTATION_NORMAL_LANDSCAPE:
        updateLandscape(data, width, height);
        break;
        
      case ROTATION_PORTRAIT:
        updatePortrait(data, width, height);
        break;

      case ROTATION_INVERSE_LANDSCAPE:
        updateInverseLandscape(data, width, height);
        break;
      }

      // invalidate tells the system to redraw the canvas
      invalidate();
    }
  }

  
  /**
   * Calculate ascii representation for display in normal landscape mode
   * 
   * @param data byte array from the camera, 
   * @param width width of the camera image in pixels
   * @param height height of the camera image in pixels
   */
  private synchronized void updateLandscape( byte[] data, int width, int height ) {
    // set up the column
    int col = _mirrored ? _columns : 0;
    
    // cx is the pixel within the cell width, c the pixel within the image row, ry the pixel row
    // within the cell height, and r the text row.
    int cx = 0, c = 0, ry = 0, r = 0;
    final int N = width*height;
    
    // reset the row accumulations
    Arrays.fill(_rowSum, 0);
    
    // accumulate the greyscale values into the current row
    for (int i = 0; i < N; i++) {
      // The mask turns the signed byte into 0..255 brightness.
      _rowSum[col] += data[i] & 0xff;
      
      if (++cx == _fontWidth) {
        cx = 0;
        
        // next text column 
        if (_mirrored) col--;
        else col++;
      }

      // go to the next row
      if (++c == width) {
        c = 0;
        
        col = _mirrored ? _columns : 0;
        cx = 0;
        ry++;
        
        if (ry == _fontHeight) {
          ry = 0;
          
          // next text row - calculate and append the text
          appendText(r);
          
          // go to the next row of ascii text
          r++;
          // Stops once the grid is full, so pixel rows past the last whole text row are ignored.
          if (r == _rows) break;
        }
      }
    }
  }
    

  private synchronized void updateInverseLandscape( byte[] data, int width, int height ) {
    // set up the column
    int col = _mirrored ? _columns : 0;
    
    int cx = 0, c = 0, ry = 0, r = 0;
    final int N = width*height;
    
    // reset the row accumulations
    Arrays.fill(_rowSum, 0);
    
    // accumulate the greyscale values into the current row. Work backwards
    // through the data from finish to start
    // Walking backwards through the buffer turns the image by 180 degrees using the same
    // accumulation as landscape.
    for (int i = N-1; i >= 0; i--) {
      _rowSum[col] += data[i] & 0xff;
      
      if (++cx == _fontWidth) {
        cx = 0;
        
        // next text column 
        if (_mirrored) col--;
        else col++;
      }

      // go to the next row
      if (++c == width) {
        c = 0;
        col = _mirrored ? _columns : 0;
        cx = 0;
        ry++;
        
        if (ry == _fontHeight) {
          ry = 0;
          
          // next text row - calculate and append the text
          appendText(r);
          
          // go to the next row of ascii text
          r++;
          if (r == _rows) break;
        }
      }
    }
  }

  private synchronized void updatePortrait( byte[] data, int width, int height ) {
    int row = _mirrored ? _rows-1 : 0;
    
    // pixel columns accumulated into the current text row
    int cx = 0;

    // reset the row accumulations
    Arrays.fill(_rowSum, 0);

    // start at the bottom-left and work up and across
    int firstrow = width*(height-1);
    
    outer_loop:
    for (int x = 0; x < width; x++) {
      // there is a pixel every 'width' iterations
      int col = 0, t = 0;

      // Starts at the bottom pixel of image column x and steps up one image row at a time, so each
      // image column becomes a row of text.
      for (int y = 0, i = firstrow + x; y < height; y++) {

        // A tall image can push col past _columns+1 and throw; this relies on the image height
        // fitting in the text columns.
        _rowSum[col] += data[i] & 0xff;
        
        // next pixel on the X-axis is the line above in the buffer
        i -= width;
        
        t++;
        if (t == _fontWidth) {
          t = 0;
          
          // actually the y axis of the text since we are rotated 90deg
          col++;
        }        
      }
      
      cx++;
      if (cx == _fontHeight) {
        cx = 0;
        
        // processed a row of text - calculate and append the text
        appendText(row);
        
        // go to the next row of ascii text
        if (_mirrored) {
          row--;
          // When mirrored, rows are filled from the bottom up, stopping past row 0.
          if (row < 0) break outer_loop;
        }
        else {
          row++;
          if (row == _rows) break outer_loop;
        }
      }
    }
  }
  
  
  /**
   * Returns the character array string representation of the
   * current rendering of the captured video frame
   * 
   * @return String containing the ascii text, or null if text is not yet set up
   */
  public String getString() {
    if (_text != null) {
      // allocate some space for including newline chars
      char[] line = new char[_rows*(_columns+1)];
  
      // loop variable for putting the newline chars in
      int offset = 0;
      
      // loop through the rows of ascii text
      for (int i = 0; i < _rows; i++) offset += appendChars(line, offset, i);
      
      return new String(line, 0, offset);
    }
    else {
      return null;
    }
  }
  
  
  /**
   * Copies the characters in one row of the text buffer to the output char[]
   * and adds a newline char to the end
   * 
   * @param out char[] to contain the output text
   * @param offset index in the out array to start writing to
   * @param row row number to copy text from
   * @return length of text copied, for increment into offset parameter
   */
  private int appendChars( char[] out, int offset, int row ) {
    // calculate the offset into the text array containing the row to copy
    int ro = row*_columns;
    
    // Rows are right-trimmed, so the output can be shorter than the allocated buffer; only offset
    // characters are returned.
    int rowlen = _columns;
    
    // trim off any trailing spaces from the row
    while (rowlen > 0 && _text[ro + rowlen - 1] == ' ') rowlen--;
    
    // copy the trimmed row
    System.arraycopy(_text, ro, out, offset, rowlen);

    // add a newline char to the end
    out[offset + rowlen] = '\n';
    
    // and return the length of text copied, for incrementing offset
    return rowlen + 1;
  }
  
  
  /**
   * Returns the current rendering of the captured video frame as
   * a bitmap image for saving to a file
   * 
   * @return Bitmap containing the ascii image
   */
  public Bitmap getBitmap() {
    if (_text == null) return null;
    
    // create a bitmap suitable for displaying on the screen
    Bitmap b;
    if (_rotation == ROTATION_PORTRAIT) {
      // In portrait the width and height are swapped to match the unrotated layout that drawCanvas
      // draws for saving.
      b = Bitmap.createBitmap(_height, _width, Bitmap.Config.ARGB_8888);
    }
    else {
      b = Bitmap.createBitmap(_width, _height, Bitmap.Config.ARGB_8888);
    }

    Canvas c = new Canvas(b);
    drawCanvas(c, true);
    
    return b;
  }
}
