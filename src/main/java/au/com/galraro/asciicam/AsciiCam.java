/*
 * Stacks a camera preview surface under an ASCII-rendering view, restores colours, capture formats
 * and camera choice from the "AsciiCamPrefs" shared preferences, and writes them back whenever a
 * dialog or menu action changes them. A screen tap, the D-pad centre key, the camera key and the
 * "Take photo" menu item all lead to takePhoto, which pulls text and/or a bitmap from the view and
 * hands them to Storage according to the two capture flags. The lifecycle methods work in pairs:
 * onStart starts the preview and takes a screen wake lock that onStop releases, while onResume and
 * onPause enable and disable the orientation listener that rotates the view. Switching cameras
 * flips one flag and pushes it to both the preview and the view so they stay in step.
 */
package au.com.galraro.asciicam;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.widget.FrameLayout;
import android.widget.Toast;

public class AsciiCam extends Activity {

	private AsciiCamPreview _asciiCamPreview;
	private AsciiView _asciiView;
	private OrientationEventListener _orientationEventListener;
	private GestureDetector _gestureDetector;
	private PowerManager.WakeLock _wakeLock = null;
	/**
	 * Set once in onCreate; it decides whether the camera-switch menu item exists at all.
	 */
	private boolean _hasFrontCamera;
	private boolean _showVideo;
	/**
	 * onCreate and the Settings dialog's Done button turn PNG back on when both formats are off,
	 * but updateSettings can leave both false while the dialog is open, so takePhoto still handles
	 * that case.
	 */
	private boolean _capturePNG;
	private boolean _captureText;
	/**
	 * Persisted under "usingFrontCamera" and mirrored into both the preview and the view.
	 */
	private boolean _usingFrontCamera;

	/**
	 * Item ids passed to menu.add and matched in onOptionsItemSelected; they only need to differ
	 * from each other.
	 */
	private final static int MENU_SETTINGS = 1;
	private final static int MENU_COLOURS = 2;
	private final static int MENU_ABOUT = 3;
	private final static int MENU_TAKE_PHOTO = 4;
	private final static int MENU_SWITCH_CAMERA = 5;

	/**
	 * Ids passed to showDialog and matched in onCreateDialog.
	 */
	private final static int DIALOG_SETTINGS = 1;
	private final static int DIALOG_COLOURS = 2;
	private final static int DIALOG_ABOUT = 3;

	/** Called when the activity is first created. */
    @Override
    @SuppressLint("InlinedApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Mode 0 is Context.MODE_PRIVATE; the same file name is reused in setColourScheme,
        // updateSettings and switchCamera.
        SharedPreferences settings = getSharedPreferences("AsciiCamPrefs", 0);
        FrameLayout frameLayout = findViewById(R.id.frame);

        // These defaults equal colour scheme 0, so a first run shows green on black.
        int background = settings.getInt("background", 0xff000000);
        int foreground = settings.getInt("foreground", 0xff00ff00);
        boolean reverse = settings.getBoolean("reverse", false);
        _capturePNG = settings.getBoolean("capturePNG", false);
        _captureText = settings.getBoolean("captureText", false);
        // If both flags were stored as false, PNG is enabled in memory only; the stored value is
        // not rewritten here.
        if (!_capturePNG && !_captureText)
        	_capturePNG = true;
        _asciiView = new AsciiView(this);
        _asciiView.setColour(foreground, background, reverse);
        _showVideo = settings.getBoolean("showVideo", false);
        _asciiView.setShowVideo(_showVideo);
        // The preview keeps this view so it can push every camera frame into it.
        _asciiCamPreview = new AsciiCamPreview(this, _asciiView);
        _usingFrontCamera = settings.getBoolean("usingFrontCamera", false);
        _asciiView.useFrontCamera(_usingFrontCamera);
        _asciiCamPreview.useFrontCamera(_usingFrontCamera);
        // The preview is added first so the ASCII view is drawn on top of it within the frame
        // layout.
        frameLayout.addView(_asciiCamPreview);
        frameLayout.addView(_asciiView);

        // Listen for the device oritentation changing
        _orientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                // The raw angle is passed on unchanged, including
                // OrientationEventListener.ORIENTATION_UNKNOWN when the device lies flat.
                _asciiView.setRotation(orientation);
            }
        };

        // Take a photo when the user taps the screen
        _gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
            	takePhoto();
                return true;
            }
        });
        // The front-camera feature constant only exists from Gingerbread on, so older devices
        // count as back-camera only, which also hides the switch menu item.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
        	_hasFrontCamera = false;
        else
        	_hasFrontCamera = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    /*
    Set the colour scheme.
    id 0 = default
    id 1 = line printer
    id 2 = white on black
     */
    private void setColourScheme(int id) {
    	// A foreground of 0 acts as a marker: an id outside 0 to 2 leaves it at 0, so nothing is
    	// saved or applied. For example, id 1 gives a dark foreground on a light background with
    	// reverse set, which is written to preferences and then applied to the view.
    	int foreground = 0;
    	int background = 0;
    	boolean reverse = false;
        switch (id)
        {
        	case 0:
        		// CRT green
        		foreground = 0xff00ff00;
        		background = 0xff000000;
        		reverse = false;
        		break;
        	case 1:
        		// Line printer
        		foreground = 0xff25242a;
        		background = 0xffdcd8d9;
        		reverse = true;
        		break;
            case 2:
            	// White on black
            	foreground = 0xffffffff;
            	background = 0xff000000;
            	reverse = false;
            	break;

        }
        if (foreground != 0) {
            SharedPreferences settings = getSharedPreferences("AsciiCamPrefs", 0);
            SharedPreferences.Editor editor = settings.edit();
    		editor.putInt("foreground", foreground);
    		editor.putInt("background", background);
    		editor.putBoolean("reverse", reverse);
    		editor.commit(); // Commit changes
            _asciiView.setColour(foreground, background, reverse);
        }
    }

    /*
        Save the settings
     */
    private void updateSettings(int which, boolean isChecked) {
        // which is the row index in the Settings dialog, and its order matches the array built in
        // onCreateDialog: 0 show video, 1 PNG, 2 text. field stays null when the value is
        // unchanged or the index is unknown, which skips the preference write.
        String field = null;
        if (which == 0) {
            if (isChecked != _showVideo) {
                field = "showVideo";
                _showVideo = isChecked;
                // Only showVideo takes effect at once; the capture flags are read later, when
                // takePhoto runs.
                _asciiView.setShowVideo(_showVideo);
            }
        } else if (which == 1) {
            if (isChecked != _capturePNG) {
                field = "capturePNG";
                _capturePNG = isChecked;
            }
        } else if (which == 2) {
            if (isChecked != _captureText) {
                field = "captureText";
                _captureText = isChecked;
            }
        }
        if (field != null)
        {
            SharedPreferences settings = getSharedPreferences("AsciiCamPrefs", 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(field, isChecked);
            editor.commit();
        }
    }

    /*
        Android application lifecycle. We start the camera now.
     */
    @Override
    public void onStart() {
        super.onStart();
        // start only registers the surface callbacks; the camera itself opens when the surface is
        // created.
        _asciiCamPreview.start();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A new lock object is made on each start. The bright-screen lock keeps the display on
        // while the camera runs, and ON_AFTER_RELEASE resets the user-activity timer when it is
        // released.
        _wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "AsciiCam");
        _wakeLock.acquire();
    }

    /*
        Android application lifecycle. We enable orientation events now
     */
    @Override
    public void onResume() {
        super.onResume();
        _orientationEventListener.enable();
    }

    /*
        Android application lifecycle. We disable orientation events now
     */
    @Override
    public void onPause() {
        // Disabled before the superclass call so no rotation reaches the view once the activity is
        // pausing.
        _orientationEventListener.disable();
        super.onPause();
    }

    /*
        Android application lifecycle. We stop the camera now.
     */
    @Override
    public void onStop() {
        // The camera is stopped and released before the wake lock that onStart acquired is let go.
        _asciiCamPreview.stop();
        _wakeLock.release();
        super.onStop();
    }


    /*
        Create the menus.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;
        item = menu.add(0, MENU_SETTINGS, 0, "Settings");
        item.setIcon(android.R.drawable.ic_menu_preferences);
        item = menu.add(0, MENU_COLOURS, 0, "Colours");
        item.setIcon(android.R.drawable.ic_menu_preferences);
        // The switch item is only added when a front camera exists, and onPrepareOptionsMenu
        // checks the same flag, so its findItem call finds the item.
        if (_hasFrontCamera) {
        	// The label names the camera the user would switch to, not the one in use.
        	String label = _usingFrontCamera ? "Back camera" : "Front camera";
        	item = menu.add(0, MENU_SWITCH_CAMERA, 0, label);
            item.setIcon(android.R.drawable.ic_menu_camera);
        }
        item = menu.add(0, MENU_ABOUT, 0, "About");
        item.setIcon(android.R.drawable.ic_menu_info_details);
        item = menu.add(0, MENU_TAKE_PHOTO, 0, "Take photo");
        item.setIcon(android.R.drawable.ic_menu_camera);
        return true;
    }

    /*
        Update the menu, relabel the camera switch option.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Runs before each display of the menu, so the label follows any switch made since the
    	// menu was created.
    	if (_hasFrontCamera) {
    		MenuItem item = menu.findItem(MENU_SWITCH_CAMERA);
    		String label = _usingFrontCamera ? "Back camera" : "Front camera";
    		item.setTitle(label);
    	}
    	return true;
    }

    /*
       User selected a menu item
    */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // Unknown ids return false so the platform can handle them.
        boolean	menuProcessed = true;

        switch (item.getItemId())
        {
            case MENU_TAKE_PHOTO:
            	takePhoto();
            	break;
                
            case MENU_ABOUT:
                showDialog(DIALOG_ABOUT);
                break;

            case MENU_COLOURS:
            	showDialog(DIALOG_COLOURS);
            	break;

            case MENU_SETTINGS:
            	showDialog(DIALOG_SETTINGS);
            	break;

            case MENU_SWITCH_CAMERA:
            	switchCamera();
            	break;

            default:
            	menuProcessed = false;
            	break;
        }
        return menuProcessed;
    }
    
    /*
        Create the dialogs
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built here once and reused on later showDialog calls, so the checked
        // array holds the field values from the first time the dialog is shown.
        Dialog dialog = null;
        AlertDialog.Builder builder;
        if (id == DIALOG_SETTINGS) {
            builder = new AlertDialog.Builder(this);
            final boolean settings[] = {_showVideo, _capturePNG, _captureText};
            builder.setTitle("Settings")
                    .setMultiChoiceItems(R.array.settings, settings,  new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            updateSettings(which, isChecked);
                        }
                    })
                    .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // Done keeps at least one format on: if both were cleared, PNG is
                            // turned back on and saved, and settings[1] is set so the reused
                            // dialog shows it ticked next time.
                            if (!_capturePNG && !_captureText) {
                                updateSettings(1, true);
                                settings[1] = true;
                                Toast.makeText(AsciiCam.this, "Save picture as a PNG file enabled.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
            dialog = builder.create();
        } else if (id == DIALOG_COLOURS) {
            builder = new AlertDialog.Builder(this);
            // The list position is passed straight to setColourScheme, so this order must match
            // its ids 0, 1 and 2.
            final String items[] = {"CRT green", "Line printer", "White on black"};
            builder.setTitle("Pick a colour scheme").setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    setColourScheme(which);
                }
            });
            dialog = builder.create();
        } else if (id == DIALOG_ABOUT) {
            builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.about_title)
                    .setIcon(R.drawable.logo)
                    .setMessage(R.string.about_text)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            dialog = builder.create();
        }
        return dialog;
    }

    /*
        Handle physical keys
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // These keys are consumed so their default handling does not also run.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_CAMERA) {
            takePhoto();
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    /*
        Handle touch events for taking a photo
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// Every touch goes to the gesture detector; only a single tap up takes a photo, and the
    	// detector's result is returned.
    	return _gestureDetector.onTouchEvent(event);
    }

    /*
        Switch between back and front cameras
     */
    private void switchCamera() {
    	// The flag is flipped before being pushed on; the preview only reopens a camera if one is
    	// already open.
    	_usingFrontCamera = !_usingFrontCamera;
        _asciiCamPreview.useFrontCamera(_usingFrontCamera);
        _asciiView.useFrontCamera(_usingFrontCamera);
        SharedPreferences settings = getSharedPreferences("AsciiCamPrefs", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("usingFrontCamera", _usingFrontCamera);
        editor.commit();
    }

    /*
        Take a photo.
     */
    private void takePhoto() {
        // The two flags give four branches. The first is only reached while both formats are
        // cleared in the open Settings dialog. The shutter sound plays only when a save is
        // actually attempted.
        if (!_captureText && !_capturePNG)
            Toast.makeText(this, "Please specify text or image save format", Toast.LENGTH_LONG).show();
        else if (_captureText && !_capturePNG) {
            // Text only
            String text = _asciiView.getString();
            if (text == null)
                Toast.makeText(this, "No text to capture", Toast.LENGTH_LONG).show();
            else {
                playShutterSound();
                Storage.saveString(this, text);
            }
        }
        else if (_capturePNG && !_captureText) {
            // Image only
            Bitmap bitmap = _asciiView.getBitmap();
            if (bitmap == null)
                Toast.makeText(this, "No image to capture", Toast.LENGTH_LONG).show();
            else {
                playShutterSound();
                Storage.saveImage(this, bitmap);
            }
        }
        else {
            // Both text and image
            String text = _asciiView.getString();
            Bitmap bitmap = _asciiView.getBitmap();
            // The message names exactly what is missing. For example, text present but a null
            // bitmap gives "No image to capture" and nothing is saved, so a half capture is never
            // written.
            String message = null;
            if (text == null && bitmap == null)
                message = "No text or image to capture";
            else if (text == null)
                message = "No text to capture";
            else if (bitmap == null)
                message = "No image to capture";
            if (message != null)
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            else {
                playShutterSound();
                Storage.saveStringAndImage(this, text, bitmap);
            }
        }
    }

    private void playShutterSound() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // The sound is skipped when the notification stream volume is 0.
        if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
            MediaPlayer shutterSound = MediaPlayer.create(this, R.raw.camera_click);
            // MediaPlayer.create returns null when the player cannot be created, and then no sound
            // plays.
            if (shutterSound != null) {
                // the player is released once the click has played
                shutterSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                shutterSound.start();
            }
        }
    }

}
