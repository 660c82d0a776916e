/*
 * Robolectric tests drive the real AsciiCam activity on a 640x480dp landscape screen and check the
 * text it shows, the files and toasts from captures, the dialogs and the stored settings. They
 * reuse AsciiCamRun's helpers to fire the preview surface callbacks and to hand the camera NV21
 * frames. A test that reads text must call showSurface before feed, because feed takes the preview
 * size from the camera that the surface callbacks open. Settings are read and written directly in
 * the "AsciiCamPrefs" shared preferences. After a settings edit, a test builds a new activity,
 * which starts with the new values.
 */
package au.com.galraro.asciicam;

import static au.com.galraro.asciicam.AsciiCamRun.asciiView;
import static au.com.galraro.asciicam.AsciiCamRun.camera;
import static au.com.galraro.asciicam.AsciiCamRun.preview;
import static au.com.galraro.asciicam.AsciiCamRun.showSurface;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.FrameLayout;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h480dp-land")
public class AsciiCamTest {
  /**
   * Captures are written here under external storage, and the tests check the file names and
   * contents found in it.
   */
  private final File _folder = new File(Environment.getExternalStorageDirectory(), "AsciiCam");

  @Test
  public void startShowsTheCameraAsText() throws Exception {
    AsciiCam activity = Robolectric.buildActivity(AsciiCam.class).setup().get();
    FrameLayout frame = activity.findViewById(R.id.frame);
    assertEquals(2, frame.getChildCount());
    assertTrue(frame.getChildAt(0) instanceof AsciiCamPreview);
    assertTrue(frame.getChildAt(1) instanceof AsciiView);
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

    Camera camera = showSurface(activity);
    assertTrue(shadowOf(camera).isPreviewing());
    // The gradient runs from grey 0 at x=0 to 255 at x=319, so the first column is the darkest ('
    // ') and the last is the brightest ('M').
    String row = rows(feed(activity, gradient()))[0];
    assertEquals(' ', row.charAt(0));
    assertEquals('M', row.charAt(row.length() - 1));
  }

  @Test
  public void previewTakesTheLargestFittingSizeAndMapsBrightness() throws Exception {
    AsciiCam activity = Robolectric.buildActivity(AsciiCam.class).setup().get();
    Camera.Size size = showSurface(activity).getParameters().getPreviewSize();
    // 640x480 is also supported but larger than the screen
    assertEquals(320, size.width);
    assertEquals(240, size.height);
    assertEquals(320, preview(activity).getWidth());
    assertEquals(240, asciiView(activity).getHeight());

    // black, grey and white thirds
    String row = rows(feed(activity, (x, y) -> x * 3 / 320 * 127))[0];
    assertEquals(' ', row.charAt(0));
    assertEquals('C', row.charAt(row.length() / 2));
    assertEquals('M', row.charAt(row.length() - 1));

    // the range follows each frame, so a dim frame after a brighter one still spans all the characters
    row = rows(feed(activity, (x, y) -> x * 3 / 320 * 40))[0];
    assertEquals('C', row.charAt(row.length() / 2));
    assertEquals('M', row.charAt(row.length() - 1));
  }

  @Test
  public void tapMenuAndCameraKeyTakePhotos() throws Exception {
    AsciiCam activity = Robolectric.buildActivity(AsciiCam.class).setup().get();
    showSurface(activity);
    feed(activity, gradient());
    // A tap is a down and an up at the same point, 10 ms apart.
    activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
    activity.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 100, 100, 0));
    // With the default settings only a PNG is saved, and the first number in an empty folder is
    // 001.
    assertEquals("Image saved to AsciiCam/pic001.png", ShadowToast.getTextOfLatestToast());
    BufferedImage png = ImageIO.read(new File(_folder, "pic001.png"));
    assertEquals(320, png.getWidth());
    assertEquals(240, png.getHeight());

    settings().edit().putBoolean("capturePNG", false).putBoolean("captureText", true).commit();
    activity = Robolectric.buildActivity(AsciiCam.class).setup().get();
    showSurface(activity);
    String text = feed(activity, gradient());
    chooseMenuItem(activity, "Take photo");
    // The text file holds exactly the screen's text. It is still numbered 001 although pic001.png
    // exists from the first step.
    assertEquals(text, new String(Files.readAllBytes(new File(_folder, "pic001.txt").toPath())));

    settings().edit().putBoolean("capturePNG", true).commit();
    activity = Robolectric.buildActivity(AsciiCam.class).setup().get();
    showSurface(activity);
    feed(activity, gradient());
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
    // With both formats on, one toast names both files, text first, and both share the next
    // number.
    assertEquals("Text saved to AsciiCam/pic002.txt\nImage saved to AsciiCam/pic002.png",
        ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void photoNumbersFollowTheHighestNumber() throws Exception {
    _folder.mkdirs();
    new File(_folder, "pic009.txt").createNewFile();
    // picabc.txt has no number and must not upset the count: the highest is 9, so the next is 010.
    new File(_folder, "picabc.txt").createNewFile();
    settings().edit().putBoolean("captureText", true).commit();
    AsciiCam activity = Robolectric.buildActivity(AsciiCam.class).setup().get();
    showSurface(activity);
    feed(activity, gradient());
    chooseMenuItem(activity, "Take photo");
    assertTrue(new File(_folder, "pic010.txt").exists());
  }

  @Test
  public void nothingIsCapturedBeforeTheViewIsLaidOut() {
    // create().start() never lays out the view, so a capture finds nothing and the folder is never
    // made.
    AsciiCam activity = Robolectric.buildActivity(AsciiCam.class).create().start().get();
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
    assertEquals("No image to capture", ShadowToast.getTextOfLatestToast());
    assertFalse(_folder.exists());
  }

  @Test
  public void shutterSoundsOnlyWhenTheNotificationVolumeIsUp() throws Exception {
    List<MediaPlayer> players = new ArrayList<>();
    // Every media source reports a 50 ms duration, and each player created is recorded.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(50, 0));
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    AsciiCam activity = Robolectric.buildActivity(AsciiCam.class).setup().get();
    showSurface(activity);
    feed(activity, gradient());
    chooseMenuItem(activity, "Take photo");
    // At the starting notification volume no player is created at all.
    assertTrue(players.isEmpty());

    AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
    chooseMenuItem(activity, "Take photo");
    assertEquals(1, players.size());
    assertTrue(players.get(0).isPlaying());
    // Idling 100 ms runs past the 50 ms sound, after which the player must have been released.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
  }

  @Test
  public void settingsAreSavedAndOneFormatStaysOn() throws Exception {
    AsciiCam activity = Robolectric.buildActivity(AsciiCam.class).setup().get();
    chooseMenuItem(activity, "Settings");
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // Item 0 turns on showVideo, and the text view's background becomes colour 0 so the preview
    // can show through.
    dialog.getListView().performItemClick(null, 0, 0);
    assertTrue(settings().getBoolean("showVideo", false));
    assertEquals(0, ((ColorDrawable) asciiView(activity).getBackground()).getColor());

    // Item 1 switches PNG capture off, which with text capture still off leaves no format.
    // Confirming the dialog switches PNG back on and says so in a toast.
    dialog.getListView().performItemClick(null, 1, 1);
    assertFalse(settings().getBoolean("capturePNG", true));
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(settings().getBoolean("capturePNG", false));
    assertEquals("Save picture as a PNG file enabled.", ShadowToast.getTextOfLatestToast());

    chooseMenuItem(activity, "Settings");
    // Reopening the settings shows the restored PNG item as checked.
    assertTrue(dialog.getListView().isItemChecked(1));
  }

  @Test
  public void lineprinterColoursAreKeptAndReverseTheMapping() throws Exception {
    AsciiCam activity = Robolectric.buildActivity(AsciiCam.class).setup().get();
    chooseMenuItem(activity, "Colours");
    // Item 1 of the colours list stores a dark foreground and sets reverse, so dark pixels become
    // 'M'.
    ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
    assertEquals(0xff25242a, settings().getInt("foreground", 0));
    assertTrue(settings().getBoolean("reverse", false));

    activity = Robolectric.buildActivity(AsciiCam.class).setup().get();
    // The new activity applies the stored light background as soon as it starts.
    assertEquals(0xffdcd8d9, ((ColorDrawable) asciiView(activity).getBackground()).getColor());
    showSurface(activity);
    String row = rows(feed(activity, gradient()))[0];
    assertEquals('M', row.charAt(0));
    // the bright end comes out as spaces, which are trimmed
    assertTrue(row.length() < 320 / 7);
  }

  @Test
  public void aboutShowsItsTitleAndText() {
    AsciiCam activity = Robolectric.buildActivity(AsciiCam.class).setup().get();
    chooseMenuItem(activity, "About");
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    ShadowAlertDialog shadow = Shadow.extract(dialog);
    assertEquals(activity.getString(R.string.about_title), shadow.getTitle().toString());
    assertEquals(activity.getString(R.string.about_text), shadow.getMessage().toString());
    assertEquals(R.drawable.logo, shadow.getIconId());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(dialog.isShowing());
  }

  @Test
  public void frontCameraIsOfferedOnlyWhereThereIsOne() throws Exception {
    AsciiCam activity = Robolectric.buildActivity(AsciiCam.class).setup().get();
    // Robolectric reports no front camera feature by default, so the item is left out.
    assertNull(menuItem(activity, "Front camera"));

    // The menu item needs both the system feature and a camera whose info says front facing. Here
    // that is id 1, with the back camera at 0.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
    Camera.CameraInfo back = new Camera.CameraInfo();
    back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    Camera.CameraInfo front = new Camera.CameraInfo();
    front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    ShadowCamera.addCameraInfo(0, back);
    ShadowCamera.addCameraInfo(1, front);
    activity = Robolectric.buildActivity(AsciiCam.class).setup().get();
    showSurface(activity);
    chooseMenuItem(activity, "Front camera");
    // Choosing the item opens camera 1 and stores the choice.
    assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    assertTrue(settings().getBoolean("usingFrontCamera", false));
    // mirrored: bright on the left, after the column that holds the frame's partial right edge
    String row = rows(feed(activity, gradient()))[0];
    assertEquals('M', row.charAt(1));
    assertTrue(row.length() < 320 / 7);
    // Once the front camera is in use, the menu offers a switch back.
    assertNotNull(menuItem(activity, "Back camera"));
  }

  @Test
  public void orientationTurnsTheTextPastItsThresholds() throws Exception {
    // The accelerometer is added before the activity is built so that its orientation listener has
    // a sensor to register with.
    SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    AsciiCam activity = Robolectric.buildActivity(AsciiCam.class).setup().get();
    showSurface(activity);
    // A reading of 170 after 200 still gives normal landscape, with the dark end first.
    tilt(sensors, 200);
    tilt(sensors, 170);
    assertEquals(' ', feed(activity, gradient()).charAt(0));
    // At 160 the text turns to inverse landscape.
    tilt(sensors, 160);
    // inverse landscape reads the frame backwards
    assertEquals('M', feed(activity, gradient()).charAt(0));
    // At 20 the text turns to portrait.
    tilt(sensors, 20);
    // portrait: a text row for each 12 pixel columns, a character for each 7 pixel rows
    String[] rows = rows(feed(activity, gradient()));
    // 320/12 = 26 rows, and the last row has 240/7 = 34 characters.
    assertEquals(320 / 12, rows.length);
    assertEquals(240 / 7, rows[rows.length - 1].length());
    chooseMenuItem(activity, "Take photo");
    BufferedImage png = ImageIO.read(new File(_folder, "pic001.png"));
    // The portrait PNG is turned too: 240 wide and 320 tall.
    assertEquals(240, png.getWidth());
    assertEquals(320, png.getHeight());
    // portrait is kept at 300 degrees, where landscape turns to portrait
    tilt(sensors, 300);
    assertEquals(320 / 12, rows(feed(activity, gradient())).length);
  }

  @Test
  public void stopReleasesTheCameraAndStartReopensIt() throws Exception {
    ActivityController<AsciiCam> controller = Robolectric.buildActivity(AsciiCam.class).setup();
    AsciiCam activity = controller.get();
    Camera camera = showSurface(activity);
    // Pausing and stopping must release both the camera and the wake lock.
    controller.pause().stop();
    assertTrue(shadowOf(camera).isReleased());
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

    // Resuming takes the wake lock back at once. The camera opens again only when the surface
    // callbacks run, so showSurface is called again.
    controller.start().resume();
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    Camera reopened = showSurface(activity);
    assertNotNull(reopened);
    assertFalse(shadowOf(reopened).isReleased());
  }

  /**
   * Gives a grey level from 0 to 255 for each pixel of the preview frame.
   */
  private interface Picture {
    int grey(int x, int y);
  }

  private static Picture gradient() {
    // x=0 gives 0, x=160 gives 127, x=319 gives 255.
    return (x, y) -> x * 255 / 319;
  }

  /** Hands the camera one frame of the picture and returns the text on the screen. */
  private static String feed(AsciiCam activity, Picture picture) throws Exception {
    // Needs the camera opened by showSurface; before that camera(activity) gives no parameters to
    // read.
    Camera.Size size = camera(activity).getParameters().getPreviewSize();
    byte[] luminance = new byte[size.width * size.height];
    // The bytes are filled row by row, as y*width + x, which is the layout of the NV21 luminance
    // plane. The byte cast stores levels above 127 as negative bytes, with the same bits as the
    // unsigned level.
    for (int y = 0; y < size.height; y++)
      for (int x = 0; x < size.width; x++)
        luminance[y * size.width + x] = (byte) picture.grey(x, y);
    return AsciiCamRun.feed(activity, luminance);
  }

  private static String[] rows(String text) {
    // split drops trailing empty strings, so a final newline adds no row.
    return text.split("\n");
  }

  private static SharedPreferences settings() {
    // Mode 0 is private mode, and the file name must match the one the activity uses.
    return RuntimeEnvironment.getApplication().getSharedPreferences("AsciiCamPrefs", 0);
  }

  /** Turns the device so that the orientation listener reads the given angle. */
  private static void tilt(SensorManager sensors, int degrees) {
    // The gravity vector is a unit vector in the screen plane at the given angle. degrees=0 gives
    // (0, 1, 0), and degrees=90 gives (-1, 0, 0).
    double a = Math.toRadians(90 - degrees);
    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
        .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setTimestamp(1)
        .setValues(new float[] {(float) -Math.cos(a), (float) Math.sin(a), 0}).build());
  }

  /** Opens the options menu as the window does and finds the item of that title. */
  private static MenuItem menuItem(AsciiCam activity, String title) {
    // A fresh menu is built and prepared on each call, so the items follow the activity's current
    // state. If no title matches, the method returns null.
    Menu menu = new RoboMenu(activity);
    activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
    activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
    for (int i = 0; i < menu.size(); i++)
      if (menu.getItem(i).getTitle().toString().equals(title)) return menu.getItem(i);
    return null;
  }

  private static void chooseMenuItem(AsciiCam activity, String title) {
    // Selecting goes through the same entry point the window uses for the options panel.
    activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(activity, title));
    // Runs the work that the selection posts to the main thread, such as dialogs and toasts,
    // before the caller asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }
}
