package au.com.galraro.asciicam;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The host's part of a run of AsciiCam, not a test: Robolectric plays Android and its shadow
 * camera plays the camera. It starts the real activity on a landscape screen, calls the preview
 * surface's callbacks as Android would, hands the camera one frame made from a picture and
 * prints the text on the screen.
 *
 * Run: mvn -q test -Dtest=AsciiCamRun -Dpicture=PATH
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h480dp-land")
public class AsciiCamRun {

  @Test
  public void run() throws Exception {
    AsciiCam activity = Robolectric.buildActivity(AsciiCam.class).setup().get();
    Camera camera = showSurface(activity);
    // Without -Dpicture the property is null and new File(null) throws a NullPointerException, so
    // the run needs the path.
    BufferedImage picture = ImageIO.read(new File(System.getProperty("picture")));
    Camera.Size size = camera.getParameters().getPreviewSize();
    // Drawing into a TYPE_BYTE_GRAY image scales the picture to the preview size and turns its
    // colours to grey in one step.
    BufferedImage grey = new BufferedImage(size.width, size.height, BufferedImage.TYPE_BYTE_GRAY);
    Graphics2D g = grey.createGraphics();
    g.drawImage(picture, 0, 0, size.width, size.height, null);
    g.dispose();
    // One byte per pixel, row by row, which is the layout of the luminance plane that NV21 frames
    // begin with.
    byte[] luminance = new byte[size.width * size.height];
    grey.getRaster().getDataElements(0, 0, size.width, size.height, luminance);
    System.out.print(feed(activity, luminance));
  }

  /**
   * Hands the camera one NV21 frame with these luminance bytes and neutral colour.
   *
   * @return the text on the screen
   */
  static String feed(AsciiCam activity, byte[] luminance) throws Exception {
    // NV21 keeps the luminance plane first, then interleaved V and U bytes at a quarter of its
    // size, so 320x240 takes 76800 bytes plus 38400.
    byte[] frame = Arrays.copyOf(luminance, luminance.length * 3 / 2);
    // 128 is zero colour difference, so the chroma bytes add no tint.
    Arrays.fill(frame, luminance.length, frame.length, (byte) 128);
    shadowOf(camera(activity)).invokePreviewCallback(frame);
    return asciiView(activity).getString();
  }

  /**
   * The preview must stay the frame's first child and the text view its second; both helpers rely
   * on that order.
   */
  static AsciiCamPreview preview(AsciiCam activity) {
    return (AsciiCamPreview) ((FrameLayout) activity.findViewById(R.id.frame)).getChildAt(0);
  }

  static AsciiView asciiView(AsciiCam activity) {
    return (AsciiView) ((FrameLayout) activity.findViewById(R.id.frame)).getChildAt(1);
  }

  /**
   * Calls the preview surface's callbacks as Android does: created, changed with the surface's
   * size, then changed again once the views have taken the camera's preview size.
   *
   * @return the camera that the preview opened, or null
   */
  static Camera showSurface(AsciiCam activity) throws Exception {
    SurfaceView preview = preview(activity);
    SurfaceHolder holder = preview.getHolder();
    for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
      callback.surfaceCreated(holder);
      callback.surfaceChanged(holder, PixelFormat.OPAQUE, preview.getWidth(), preview.getHeight());
      // The pause lets the main looper run what the first change set off, so the second call
      // passes the sizes the views took.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      callback.surfaceChanged(holder, PixelFormat.OPAQUE, preview.getWidth(), preview.getHeight());
    }
    return camera(activity);
  }

  /** The camera that the preview holds, as the camera service knows it. */
  static Camera camera(AsciiCam activity) throws Exception {
    // Found by its field name, so renaming the field makes this throw NoSuchFieldException.
    Field field = AsciiCamPreview.class.getDeclaredField("_camera");
    field.setAccessible(true);
    return (Camera) field.get(preview(activity));
  }
}
