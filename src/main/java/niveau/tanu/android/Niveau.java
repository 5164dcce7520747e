/*
 * Implements a bubble level on top of the accelerometer: the view turns each reading into two tilt
 * values, subtracts a stored offset, smooths them and draws three gauges (a surface bubble, a
 * vertical tube and a horizontal tube) along with the two angles in degrees. The activity builds
 * the screen as a top row of two toggle icons (lock and beep) above the level view. It holds a
 * bright-screen wake lock and sensor registration only between onResume and onPause. The outer and
 * inner classes share the lock flag, the beep flags, the media player and the scale factors. Menu
 * actions change and persist the offset through the view and give feedback through onActionUser.
 */
package niveau.tanu.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

public class Niveau extends Activity {

    private static final int MENU_CALIBRATE_TARE = Menu.FIRST;
    private static final int MENU_CALIBRATE_RAZ = Menu.FIRST + 1;
    private static final int MENU_INFO = Menu.FIRST + 2;
    
	
    private Display mDisplay=null;
	private NiveauView mNiveauView;
	private PowerManager mPowerManager;
	private WindowManager mWindowManager;
	private SensorManager mSensorManager;
	private PowerManager.WakeLock mWakeLock = null;
	/**
	 * Degrees per sensor unit: in onDraw a smoothed reading of 7.3 becomes 7.3 × 6.164 ≈ 45.0
	 * degrees.
	 */
	private float mCoefDegre = 6.164F;
	/**
	 * Pixels per sensor unit for the tube bubbles; the NiveauView constructor rescales it (and the
	 * two surface factors below) by the size of the surface image, so that constructor must run
	 * only once per activity.
	 */
	private float mCoefAffX = 15;
	private float mCoefAffY = 15;
	private float mCoefAffSurfaceX = 17.0F;
	private float mCoefAffSurfaceY = 17.0F;
	ImageView imgLock;
	/**
	 * When true, onSensorChanged ignores readings, so the level freezes on the last values while
	 * onDraw keeps redrawing.
	 */
	private boolean mlockNiveau;
	private Bitmap mImgLock;
	private Bitmap mImgUnlock;
	private Bitmap mImgBeepOn;
	private Bitmap mImgBeepOff;
	ImageView imgBeep;
	private boolean mBeepNiveau;
	/**
	 * Latch that is true while the alarm loop is playing because a level position was reached;
	 * onDraw sets and clears it, and stopSimulation clears it.
	 */
	private boolean mBeepNiveauOK;
	Vibrator  vibreur;
	MediaPlayer mMediaPlayer;
	TextView textX;
	TextView textY;
	LinearLayout mLinearLayout;

	/**
	 * Builds a calibration sub-menu holding tare and reset, plus a top-level info item; the ids
	 * given here are the ones onOptionsItemSelected switches on.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {

		SubMenu sousMenu = menu.addSubMenu(getString(R.string.bouton_etalonner)).setIcon(R.drawable.ic_menu_mylocation);
		
		menu.add(0, MENU_INFO, 0, getString(R.string.bouton_info)).setIcon(R.drawable.ic_menu_info);

		sousMenu.add(0, MENU_CALIBRATE_TARE, 0, getString(R.string.bouton_tare));
		sousMenu.add(1, MENU_CALIBRATE_RAZ, 0, getString(R.string.bouton_raz));

		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu item clicked?

		boolean ret = false;
		switch (item.getItemId()) {
		// Tare and reset both change the offset in memory first and then write it to preferences,
		// so the next NiveauView constructor reads it back.
		case MENU_CALIBRATE_TARE: {
			mNiveauView.calibrateTare();
			mNiveauView.saveCalibrate();
            // action beep+vibro
			onActionUser();
			ret = true;
			break;
		}
		case MENU_CALIBRATE_RAZ: {
			mNiveauView.calibrateRAZ();
			mNiveauView.saveCalibrate();
            // action beep+vibro
			onActionUser();
   			ret = true;
			break;
		}
		case MENU_INFO: {
			Intent i = new Intent(this, NiveauInfo.class);
            startActivity(i);
			ret = true;
			break;
		}
		}

		// Returns false for ids not handled here, such as the sub-menu entry itself.
		return ret;
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // services capteurs, alimentation et fenetre
        mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        // These services must be fetched before NiveauView is built, because its constructor reads
        // mSensorManager to find the accelerometer and onSensorChanged reads mDisplay.
        mPowerManager = (PowerManager)getSystemService(POWER_SERVICE);
        mWindowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        if (mWindowManager != null) {
        	mDisplay = mWindowManager.getDefaultDisplay();
        }
        if (mPowerManager != null) {
            // The wake lock keeps the screen bright while the level is shown; it is only created
            // here, and onResume/onPause acquire and release it as a pair.
            mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getName());
        }
		
        vibreur = (Vibrator)getSystemService(VIBRATOR_SERVICE);
        
        mNiveauView = new NiveauView(this);
		
		// Icons are decoded as dithered RGB_565, the same options the view uses for its images.
		BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inDither = true;
        opts.inPreferredConfig=Bitmap.Config.RGB_565;
        mImgLock = BitmapFactory.decodeResource(getResources(), R.drawable.ic_lock,opts);
        mImgUnlock = BitmapFactory.decodeResource(getResources(), R.drawable.ic_unlock,opts);
        mImgBeepOn = BitmapFactory.decodeResource(getResources(), R.drawable.ic_silent_off,opts);
        mImgBeepOff = BitmapFactory.decodeResource(getResources(), R.drawable.ic_silent, opts);

		LinearLayout layoutHaut = new LinearLayout(this);
		layoutHaut.setOrientation(LinearLayout.HORIZONTAL);
		layoutHaut.setGravity(Gravity.CENTER);
		
		// fenetre haute
		
        imgLock = new ImageView(this);
		imgLock.setImageBitmap(mImgUnlock);
		layoutHaut.addView(imgLock);
		imgLock.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				// Each tap flips the lock, swaps the icon to match the new state and gives the
				// same vibration-or-click feedback as the menu actions.
				mlockNiveau = !mlockNiveau;
				if (mlockNiveau) {
					imgLock.setImageBitmap(mImgLock);
					Toast.makeText(Niveau.this, "Lock", Toast.LENGTH_LONG).show();
				} else {
					imgLock.setImageBitmap(mImgUnlock);
					Toast.makeText(Niveau.this, "Unlock", Toast.LENGTH_LONG).show();
				}
                // action beep+vibro
				onActionUser();
			}});
		
        imgBeep = new ImageView(this);
		imgBeep.setImageBitmap(mImgBeepOff);
		layoutHaut.addView(imgBeep);
		imgBeep.setOnClickListener(new View.OnClickListener(){
			
			public void onClick(View v) {
				// The beep flag is flipped before onActionUser runs, so switching beep on is
				// confirmed by a click sound and switching it off by a vibration.
				mBeepNiveau = !mBeepNiveau;
				if (mBeepNiveau) {
		    		// A new looping player on the alarm stream is built each time beep is switched
		    		// on, in place of the previous one, which is released; if the data source fails
		    		// the player is left null and only the icon and toast change.
		    		Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

					if (mMediaPlayer != null) mMediaPlayer.release();
					mBeepNiveauOK = false;
					mMediaPlayer = new MediaPlayer();
					if (mMediaPlayer != null && uri != null) {
						try {
							mMediaPlayer.setDataSource(Niveau.this,uri);
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
							mMediaPlayer = null;
						} catch (SecurityException e) {
							e.printStackTrace();
							mMediaPlayer = null;
						} catch (IllegalStateException e) {
							e.printStackTrace();
							mMediaPlayer = null;
						} catch (IOException e) {
							e.printStackTrace();
							mMediaPlayer = null;
						}
					}
					// Looping plus the alarm stream means that once onDraw starts the player it
					// sounds until it is stopped, using the alarm volume.
					if (mMediaPlayer != null) {
						mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
						mMediaPlayer.setLooping(true);
					}
					
					imgBeep.setImageBitmap(mImgBeepOn);
					Toast.makeText(Niveau.this, "Beep on", Toast.LENGTH_LONG).show();
				} else {
					// Switching beep off does not stop the player here; the next onDraw does that
					// through its else branch while the latch is still set.
					imgBeep.setImageBitmap(mImgBeepOff);
					Toast.makeText(Niveau.this, "Beep off", Toast.LENGTH_LONG).show();
				}
                // action beep+vibro
				onActionUser();
			}});
		
		// fenetre principale
		LinearLayout layout = new LinearLayout(this);  
		// The icon row goes above the level view, and onDraw places its degree text relative to
		// the lock icon's height.
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(layoutHaut);  
		layout.addView(mNiveauView);
		setContentView(layout); 
	}

    @Override
    protected void onResume() {
        super.onResume();
        if (mWakeLock != null) {
        	mWakeLock.acquire();
        }
        // Sensor events are registered only while the activity is in the foreground; the null
        // checks match onPause, because stopSimulation dereferences mSensorManager directly.
        if (mNiveauView != null && mSensorManager != null) mNiveauView.startSimulation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mNiveauView != null && mSensorManager != null) mNiveauView.stopSimulation();
        if (mWakeLock != null) {
        	// Release must pair with the acquire in onResume; a wake lock that is not held would
        	// throw here.
        	mWakeLock.release();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mMediaPlayer != null) mMediaPlayer.release();
    }

    /**
     * Gives feedback for user actions: a 100 ms vibration when beep is off, otherwise a key click.
     */
    public void onActionUser() {
		if (!mBeepNiveau) {
			// vibration
			if (vibreur != null) vibreur.vibrate(100);
		} else {
			// beep
			AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			// The click volume is the ring stream's current level as a fraction of its maximum,
			// for example 5 of 7 gives about 0.71.
			if (audioManager != null) audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK, audioManager.getStreamVolume(AudioManager.STREAM_RING) / (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_RING));		
		}
    }
    
	//////////////////////////////////////////////////////////////////////
	// Vue du niveau
	//
    class NiveauView extends View implements SensorEventListener {


    	/**
    	 * The same preferences file and the keys XTare/YTare are read in the constructor and
    	 * written by saveCalibrate.
    	 */
    	public final static String PREFS_NAME = "MyPrefsFileNiveau";
    	float acc[];
    	float gravity[];
    	float linear_acceleration[];

    	/**
    	 * Latest tilt from onSensorChanged, already remapped to screen axes; onDraw reads it on
    	 * every frame.
    	 */
    	private float mSensorX;
    	private float mSensorY;
    	private float mTareX;
    	private float mTareY;
    	/**
    	 * Smoothed tilt carried between frames; a value of exactly 0 means "not yet seeded" to
    	 * onDraw.
    	 */
    	private float mSensorLastX;
    	private float mSensorLastY;

    	private Bitmap mNiveauSurface;
    	private Bitmap mNiveauHorizontal;
    	private Bitmap mNiveauVerticale;
    	private Bitmap mGrilleSurface;
    	private Bitmap mGrilleHorizontal;
    	private Bitmap mGrilleVerticale;
    	private Bitmap mBulleAirX;
    	private Bitmap mBulleAirSurface;
    	private Bitmap mBulleAirHorizontal;
    	private Bitmap mBulleAirVerticale;
    	private Bitmap mBulleAir0;
    	private Bitmap mBulleAir90;
    	private Bitmap mBulleAir180;
    	private Bitmap mBulleAir270;
    	private Sensor mAccelerometer;

    	public void startSimulation() {
    		/*
             * It is not necessary to get accelerometer events at a very high
             * rate, by using a slower rate (SENSOR_DELAY_UI), we get an
             * automatic low-pass filter, which" "cleans out the
             * spiky data that may be present.
             */
    		if (mSensorManager != null && mAccelerometer != null) mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
    	}

    	public void stopSimulation() {
    		mSensorManager.unregisterListener(this);
			// Stopping the view also stops any alarm that is playing, so it does not keep sounding
			// while paused, and clears the latch so that it starts again at level once resumed.
			if (mBeepNiveauOK && mMediaPlayer != null) mMediaPlayer.stop();
			mBeepNiveauOK = false;
    	}


    	/**
    	 * Reads the saved offset, loads all images and scales the display factors; it must be
    	 * called after the activity has set mSensorManager.
    	 */
    	public NiveauView(Context context) {
    		super(context);

    		// These outer flags are reset here, so building a new view also clears lock and beep
    		// state.
    		mlockNiveau = false;
    		mBeepNiveau = false;
    		mBeepNiveauOK = false;
    		mSensorLastX = 0;
    		mSensorLastY = 0;
    		if (mSensorManager != null) mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

    		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    		if (settings != null) {
    			mTareX = settings.getFloat("XTare", 0);
    			mTareY = settings.getFloat("YTare", 0);
    		} else {
    			mTareX = 0;
    			mTareY = 0;
    		}
    		
    		BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inDither = true;
            opts.inPreferredConfig=Bitmap.Config.RGB_565;

    		// Init Matrice
    		Matrix aMatrix = new Matrix();
    		// One 90-degree matrix turns the horizontal tube, its grid and its bubble into
    		// vertical versions; it is then reset to 180 and 270 for the extra bubble copies.
    		aMatrix.setRotate(90);
    		
    		// Init Image
    		mNiveauSurface = BitmapFactory.decodeResource(getResources(), R.drawable.niveau_s,opts);
    		mNiveauHorizontal = BitmapFactory.decodeResource(getResources(), R.drawable.niveau_h,opts);
    		mNiveauVerticale = Bitmap.createBitmap(mNiveauHorizontal,0,0,mNiveauHorizontal.getWidth(),mNiveauHorizontal.getHeight(),aMatrix,false);

    		mGrilleSurface = BitmapFactory.decodeResource(getResources(), R.drawable.grille_s,opts);
    		mGrilleHorizontal = BitmapFactory.decodeResource(getResources(), R.drawable.grille_h,opts);
    		mGrilleVerticale = Bitmap.createBitmap(mGrilleHorizontal,0,0,mGrilleHorizontal.getWidth(),mGrilleHorizontal.getHeight(),aMatrix,false);

    		mBulleAirSurface = BitmapFactory.decodeResource(getResources(), R.drawable.bulle_air_v,opts);
    		mBulleAirHorizontal = BitmapFactory.decodeResource(getResources(), R.drawable.bulle_air_h,opts);
    		mBulleAirVerticale = Bitmap.createBitmap(mBulleAirHorizontal,0,0,mBulleAirHorizontal.getWidth(),mBulleAirHorizontal.getHeight(),aMatrix,false);

    		// image déjà en verticale
    		mBulleAir0 = BitmapFactory.decodeResource(getResources(), R.drawable.bulle_air_0,opts);
    		mBulleAir90 = Bitmap.createBitmap(mBulleAir0,0,0,mBulleAir0.getWidth(),mBulleAir0.getHeight(),aMatrix,false);
    		aMatrix.setRotate(180);
    		mBulleAir180 = Bitmap.createBitmap(mBulleAir0,0,0,mBulleAir0.getWidth(),mBulleAir0.getHeight(),aMatrix,false);
    		aMatrix.setRotate(270);
    		mBulleAir270 = Bitmap.createBitmap(mBulleAir0,0,0,mBulleAir0.getWidth(),mBulleAir0.getHeight(),aMatrix,false);

    		// init Coef
    		float xCoefDisplay = mNiveauSurface.getWidth() / 330.0F;
    		float yCoefDisplay = mNiveauSurface.getHeight() / 330.0F;
    		mCoefAffX = mCoefAffX * xCoefDisplay;
    		mCoefAffY = mCoefAffY * yCoefDisplay;
    		mCoefAffSurfaceX = mCoefAffSurfaceX * xCoefDisplay;
    		mCoefAffSurfaceY = mCoefAffSurfaceY * yCoefDisplay;
    	}

		// Fonction de gestion de l'orientation
    	public void onSensorChanged(SensorEvent event) {
    		// Readings are mapped from device axes to screen axes according to the current
    		// rotation; for example at ROTATION_90 screen X is minus device Y and screen Y is
    		// device X.
    		if (!mlockNiveau && event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
    			if (mDisplay != null) {
    				switch (mDisplay.getOrientation()) {
    				case Surface.ROTATION_0:
    					mSensorX = event.values[0];
    					mSensorY = event.values[1];
    					break;
    				case Surface.ROTATION_90:
    					mSensorX = -event.values[1];
    					mSensorY = event.values[0];
    					break;
    				case Surface.ROTATION_180:
    					mSensorX = -event.values[0];
    					mSensorY = -event.values[1];
    					break;
    				case Surface.ROTATION_270:
    					mSensorX = event.values[1];
    					mSensorY = -event.values[0];
    					break;
    				default:break;
    				}
    			} else {
    				// Without a display the rotation is unknown, so the level is held at zero.
    				mSensorX = 0;
    				mSensorY = 0;
    			}
    		}
    	}       

    	public void onAccuracyChanged(Sensor sensor, int accuracy) {
    	}       

    	/**
    	 * Takes the current raw reading as the new zero for each axis separately, but only for an
    	 * axis tilted less than 45 degrees: a raw 8.0 gives 49.3 degrees and leaves that axis's
    	 * offset unchanged.
    	 */
    	private void calibrateTare() {
    		// seulement si moins de 45°
    		if (Math.abs(mSensorX * mCoefDegre) < 45 ) mTareX = mSensorX;
    		if (Math.abs(mSensorY * mCoefDegre) < 45 ) mTareY = mSensorY;
    	}       

    	private void calibrateRAZ() {
			mTareX = 0;
			mTareY = 0;
    	}       

    	/**
    	 * commit writes synchronously, so the offset is stored before the menu handler returns.
    	 */
    	private void saveCalibrate() {
    		// On veut recuperer les preferences
    		// et acceder au stockage des donnees
    		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    		if (settings != null) {
    			SharedPreferences.Editor editor = settings.edit();
    			if (editor != null) {
    				// On rentre les valeurs en memoire
    				editor.putFloat("XTare", mTareX);
    				editor.putFloat("YTare", mTareY);
    				// On les comptabilise ! COMMIT :)
    				editor.commit();
    			}
    		}
    	}       

    	//-------------------------------------------------
    	// Affichage
    	//-------------------------------------------------
    	@Override protected void onDraw(Canvas canvas) {
    		
    		// Subtracting the offset here means every gauge and every angle below is measured from
    		// the tared position.
    		float sxTmp = mSensorX - mTareX;
    		float syTmp = mSensorY - mTareY;
    		
    		// Seeds the smoothing with the raw value on the first frame, and again whenever the
    		// smoothed value lands on exactly 0.
    		if (mSensorLastX == 0) mSensorLastX = sxTmp;
    		if (mSensorLastY == 0) mSensorLastY = syTmp;

    		float sx = mSensorLastX;
    		float sy = mSensorLastY;

    		// lissage : on ne suit que les variations d'au moins 0.1, par sixiemes
    		if (sxTmp - mSensorLastX >= 0.1) sx =  sx + (sxTmp - mSensorLastX) / 6;
    		if (sxTmp - mSensorLastX <= -0.1) sx =  sx + (sxTmp - mSensorLastX)/ 6;
    		if (syTmp - mSensorLastY >= 0.1) sy =  sy + (syTmp - mSensorLastY)/ 6;
    		if (syTmp - mSensorLastY <= -0.1) sy =  sy + (syTmp - mSensorLastY)/ 6;

    		mSensorLastX = sx;
    		mSensorLastY = sy;

    		// pour utilisation des degres
    		float sxDegre = sx * mCoefDegre;
    		float syDegre = sy * mCoefDegre;

    		// pour affichage degres
    		Paint p = new Paint();
    		p.setAntiAlias(true);
    		p.setTextSize(50);
    		p.setTypeface(Typeface.SERIF);
    		p.setTextAlign(Paint.Align.CENTER); 
    		p.setColor(0xFF8BB436);

    		// variables de positionnement des elemens
    		float xDisplay = canvas.getWidth();
    		float yDisplay = canvas.getHeight();
    		float longueurNiveau = mNiveauHorizontal.getWidth();
    		float largeurNiveau = mNiveauHorizontal.getHeight();
    		float largeurBulle = mBulleAirSurface.getHeight();

    		float xPos1Niveau;
    		float yPos1Niveau;
    		float xPos2Niveau;
    		float yPos2Niveau;
    		float xPos1Bulle;
    		float yPos1Bulle;
    		float xPos2Bulle;
    		float yPos2Bulle;

    		String sHorientation = "";

    		// presentation horizontal centre verticale
    		if (syDegre > 46) {
    			sHorientation = "H";
    		} else if (syDegre < -46) {
    			sHorientation = "B";
    		} else if (sxDegre > 46) {
    			sHorientation = "D";
    		} else if (sxDegre < -46) {
    			sHorientation = "G";
    		} else if ((Math.abs(sxDegre) + Math.abs(syDegre)) >= 60) {
    			sHorientation = "-";
    		}

    		// variables de positionnement ref horizontale centre verticale
    		xPos1Niveau = xDisplay / 2 - (longueurNiveau + largeurNiveau) / 2;
    		xPos2Niveau = xPos1Niveau + longueurNiveau;
    		yPos1Niveau = 0;
    		yPos2Niveau = longueurNiveau;
    		xPos1Bulle = xPos1Niveau + longueurNiveau / 2 - largeurBulle / 2;
    		xPos2Bulle = xPos2Niveau + largeurNiveau / 2 - largeurBulle / 2;
    		yPos1Bulle = longueurNiveau / 2 - largeurBulle / 2;
    		yPos2Bulle = largeurNiveau / 2 - largeurBulle / 2 + yPos2Niveau;

    		double angle = 0;
    		float sxTmp2 = sx;
    		float syTmp2 = sy;
    		// If the tilt vector is longer than 6.8 (6.8² = 46.24), it is clamped to length 7 in
    		// the same direction so the surface bubble stays inside its dial; the + π fixes atan's
    		// half-plane for negative sx, for example (−8, 0) becomes (−7, 0).
    		if (sx * sx + sy * sy > 46.24F) {
    			angle = Math.atan(sy/sx);
    			if (sx < 0) angle = angle + Math.PI;
    			sxTmp2 = (float) Math.cos(angle) * 7;
    			syTmp2 = (float) Math.sin(angle) * 7;
    		}
    		// angleDeg stays 0 when no clamping happened; it is used only to rotate the surface
    		// bubble in the tilted cases.
    		float angleDeg = (float) (angle * 180 / Math.PI);

    		//-------------------------------------
    		// Affichage Surface
    		//-------------------------------------
    		// Surface
    		canvas.drawBitmap(mNiveauSurface,xPos1Niveau,yPos1Niveau,null);
    		// The == tests compare string references; they match here because sHorientation is
    		// only ever assigned string literals.
    		if (sHorientation == "") {
    			canvas.drawBitmap(mBulleAirSurface,xPos1Bulle + mCoefAffSurfaceX * sxTmp2,yPos1Bulle - mCoefAffSurfaceY * syTmp2,null);
    		} else {
        		Matrix aMatrix = new Matrix();
        		// The bubble is rotated by 450 − angleDeg degrees and re-centred from its rotated
        		// size, because createBitmap with a rotation changes the bitmap's bounds.
        		aMatrix.setRotate(360 - angleDeg + 90);
                mBulleAirX = Bitmap.createBitmap(mBulleAir0,0,0,mBulleAir0.getWidth(),mBulleAir0.getHeight(),aMatrix,false);
                float xPos1BulleTmp = xPos1Niveau + longueurNiveau / 2 - mBulleAirX.getWidth() / 2;
                float yPos1BulleTmp = longueurNiveau / 2 - mBulleAirX.getHeight() / 2;
    			canvas.drawBitmap(mBulleAirX,xPos1BulleTmp + mCoefAffSurfaceX * sxTmp2,yPos1BulleTmp - mCoefAffSurfaceY * syTmp2,null);
    		}
    		// Grille
    		canvas.drawBitmap(mGrilleSurface,xPos1Niveau,yPos1Niveau,null);

    		//-------------------------------------
    		// Affichage verticale
    		//-------------------------------------
    		// Verticale
    		canvas.drawBitmap(mNiveauVerticale,xPos2Niveau,yPos1Niveau,null);
    		// Bulle
    		if (sHorientation == "") {
    			// Screen Y grows downward, so a positive sy moves the bubble up the tube.
    			canvas.drawBitmap(mBulleAirVerticale,xPos2Bulle,yPos1Bulle - mCoefAffY * sy,null);
    		} else if (sHorientation == "H") {
    			// In the steep cases the tube bubble is pinned at the 46-degree mark (46 /
    			// mCoefDegre sensor units from centre) and drawn pointing the way the device is
    			// tipped.
    			canvas.drawBitmap(mBulleAir0,xPos2Bulle,yPos1Bulle - 46 / mCoefDegre * mCoefAffY,null);
    		} else if (sHorientation == "B") {
    			canvas.drawBitmap(mBulleAir180,xPos2Bulle,yPos1Bulle - -46 / mCoefDegre * mCoefAffY,null);
    		} else if (sxDegre >= 0) {
    			// Cases "D", "G" and "-" all land here and keep tracking sy, choosing the bubble
    			// image by the sign of the X tilt.
    			canvas.drawBitmap(mBulleAir90,xPos2Bulle,yPos1Bulle - mCoefAffY * sy,null);
    		} else {
    			canvas.drawBitmap(mBulleAir270,xPos2Bulle,yPos1Bulle - mCoefAffY * sy,null);
    		}
    		// Grille
    		canvas.drawBitmap(mGrilleVerticale,xPos2Niveau + 1,yPos1Niveau,null);

    		//-------------------------------------
    		// Affichage horizontal
    		//-------------------------------------
    		// Horizontale
    		canvas.drawBitmap(mNiveauHorizontal,xPos1Niveau,yPos2Niveau,null);
    		// Bulle
    		if (sHorientation == "") {
    			// The horizontal tube mirrors the vertical one with the axes swapped: it pins the
    			// bubble for "D"/"G" and tracks sx otherwise.
    			canvas.drawBitmap(mBulleAirHorizontal,xPos1Bulle + mCoefAffX * sx,yPos2Bulle,null);
    		} else if (sHorientation == "D") {
    			canvas.drawBitmap(mBulleAir90,xPos1Bulle + 46 / mCoefDegre * mCoefAffX,yPos2Bulle,null);
    		} else if (sHorientation == "G") {
    			canvas.drawBitmap(mBulleAir270,xPos1Bulle + -46 / mCoefDegre * mCoefAffX,yPos2Bulle,null);
    		} else if (syDegre >= 0) {
    			canvas.drawBitmap(mBulleAir0,xPos1Bulle + mCoefAffX * sx,yPos2Bulle,null);
    		} else {
    			canvas.drawBitmap(mBulleAir180,xPos1Bulle + mCoefAffX * sx,yPos2Bulle,null);
    		}
    		// Grille
    		canvas.drawBitmap(mGrilleHorizontal,xPos1Niveau,yPos2Niveau - 1,null);

    		//-------------------------------------
    		// Affichage degres en bas de l'ecran
    		//-------------------------------------
    		if (syDegre < 46 && syDegre > -46) {
    			// An angle is printed only while it is within ±46 degrees, rounded to the nearest
    			// 0.2: 3.27 gives round(16.35) = 16, then 32 / 10 = 3.2.
    			float yAngleTmp = Math.round(syDegre * 5) * 2 / 10.0F;
    			canvas.drawText(Float.toString(yAngleTmp) + '\u00B0',xDisplay / 4 * 3, yDisplay - mImgLock.getHeight() * 1.35F, p);
    		}
    		if (sxDegre < 46 && sxDegre > -46) {
    			float xAngleTmp = Math.round(sxDegre * 5) * 2 / 10.0F;
    			canvas.drawText(Float.toString(xAngleTmp) + '\u00B0',xDisplay / 4, yDisplay - mImgLock.getHeight() * 1.35F, p);
    		}

    		//-------------------------------------
    		// Affichage sonore sur dernier niveau
    		//-------------------------------------
    		float xAngleTmp;
    		float yAngleTmp;
    		if (mBeepNiveau) {
    			// Uses the same 0.2-degree rounding as the text, so the alarm sounds exactly when
    			// the shown angles read 0.0.
    			xAngleTmp = Math.round(sxDegre * 5) * 2 / 10.0F;
    			yAngleTmp = Math.round(syDegre * 5) * 2 / 10.0F;
    			// Starts the alarm once on reaching a level position: both axes at 0, or one axis
    			// at 0 while the other is beyond ±45 (the device standing on an edge).
    			if (!mBeepNiveauOK && (((xAngleTmp == 0 && yAngleTmp == 0)  || ((xAngleTmp == 0 && (yAngleTmp > 45 || yAngleTmp < -45))  || (yAngleTmp == 0 && (xAngleTmp > 45 || xAngleTmp < -45)))))) {
					mBeepNiveauOK = true;
					if (mMediaPlayer != null) {
						try {
							// prepare is needed before every start, because stop leaves the player
							// in a state from which it cannot start again without being prepared.
							mMediaPlayer.prepare();
							mMediaPlayer.start();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
    			}
    			// Stops the alarm on leaving the level position: a nonzero angle while both are
    			// within ±45, or a nonzero axis while the other is beyond ±45.
    			if (mBeepNiveauOK && (((xAngleTmp != 0 || yAngleTmp != 0)  && (yAngleTmp < 45 && yAngleTmp > -45) && (xAngleTmp < 45 && xAngleTmp > -45))
    					|| ((xAngleTmp != 0 && (yAngleTmp > 45 || yAngleTmp < -45))
    					|| (yAngleTmp != 0 && (xAngleTmp > 45 || xAngleTmp < -45))))) {
					mBeepNiveauOK = false;
					if (mMediaPlayer != null) mMediaPlayer.stop();
    			}
    		} else {
    			// With beep off, a player still marked as playing is stopped; the latch stays set,
    			// so this repeats on each frame.
    			if (mBeepNiveauOK && mMediaPlayer != null) mMediaPlayer.stop();
    		}
    		
    		// Asking for another draw at the end of every frame keeps the view redrawing
    		// continuously, and the one-sixth smoothing steps rely on this frame loop.
    		invalidate();
    	}       
	}
}
