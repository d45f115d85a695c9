/*
 * Runs a rally game on the GL render thread. onDrawFrame drives a state machine covering menus,
 * track and difficulty choice, track loading, racing, name entry, score lists, credits and confirm
 * screens, and most states end by calling updateFrame. updateFrame holds the frame rate to 30
 * ticks per second, turns the accelerometer reading into steering for the player car, steps
 * physics, engine audio, lap timing and ghost recording, then draws the 3D scene and the
 * pixel-space HUD. loadTracks runs on the first frame or from applyLoadResult and creates the
 * button sets; applyLoadResult gives them textures and onSurfaceChanged sizes them from an 800 by
 * 442 reference layout. Touch handlers mark ScreenButton states, and the state handlers poll those
 * states and reset them.
 */
package com.alrarel.bbrallycore;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Debug;
import android.os.Handler;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ShortBuffer;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class BBRallyRenderer implements GLSurfaceView.Renderer {
	// general
	private static int MAX_TEXTURES = 64;
	/**
	 * Car capacity. applyLoadResult stores a car only while carCount + 1 stays below this value,
	 * so at most seven cars are kept.
	 */
	private static int MAX_PHYSI_OBJS = 8;
	/**
	 * Font capacity. The same carCount + 1 rule allows two fonts, which are the fonts[0] and
	 * fonts[1] that the HUD draws with.
	 */
	private static int MAX_FONTS = 3;
	/**
	 * The car position that the camera follows.
	 */
	private static final float	cameraTarget[] = VectorMath.newZero();

	// runtime
	private long runStartMillis;
	/**
	 * Together with runStartMillis, times the scripted test run in updateFrame. The two values are
	 * used only for the FPS figure logged when the run ends.
	 */
	private long runEndMillis;
	
	// pointers
	private Handler uiHandler;
	public BBRallyCoreActivity activity;

	// window and device
	private SensorManager	sensorManager;
	/**
	 * Holds the latest accelerometer values that updateFrame turns into steering. It is registered
	 * on the first updateFrame call, not here; see sensorPending.
	 */
	private AccelerometerListener accelerometer;
	/**
	 * Stays null when the device lists no accelerometer. Registration in updateFrame and
	 * unregisterSensor both skip that case.
	 */
	private Sensor				accelerometerSensor;
	/**
	 * Pixel size set by onSurfaceChanged. It feeds the aspect ratio, the orthographic HUD
	 * projection and the flip of touch y coordinates.
	 */
	private int 				screenWidth, screenHeight;

	// rendering resources
	private Texture textures[];
	/**
	 * Number of filled slots in textures. Every loop over textures stops here, never at the array
	 * length.
	 */
	private int textureCount;
	public Car cars[];
	private int carCount;
	private FontRenderer fonts[];
	private int fontCount;
	private int renderMode; // 0 = textured world, 1 = flat overlay
	/**
	 * testMode 1 runs scripted car stunts in updateFrame. testStage picks the stunt, testStepTime
	 * counts frames inside it, and the next stage starts when testStepTime reaches testStepLength.
	 */
	private int testMode, testStage, testStepLength, testStepTime;
	
	// control resources
	public TouchRegionSet titleButtons;
	public TouchRegionSet gameButtons;
	public TouchRegionSet difficultyButtons;
	public TouchRegionSet liteButtons;
	public TouchRegionSet trackButtons;
	public TouchRegionSet letterButtons;
	public TouchRegionSet arrowButtons;
	public TouchRegionSet creditButtons;
	public TouchRegionSet exitButtons, quitButtons;
	
	// data resources
	private LinkedList<Track> tracks;
	/**
	 * Track whose meshes are drawn and stepped. loadTracks sets it to the jumpy track, and only
	 * switchTrack changes it afterwards.
	 */
	private Track currentTrack;
	/**
	 * Track shown on the track-select screen. selectedTrackIndex is the track actually picked, and
	 * it is also the one the score lists page through.
	 */
	private int trackIndex;
	/**
	 * True while a TrackLoader is running. The LOADING_TRACK state waits until onTrackLoaded
	 * clears it.
	 */
	private boolean trackLoading;
	private int selectedTrackIndex;

	// physics resources
	public GameSurfaceView surfaceView;
	/**
	 * Index of the next waypoint to reach. Races start at 1, so reaching waypoint 0 ends a lap.
	 */
	private int checkpointIndex;
	/**
	 * Pose of the player car at the last waypoint it passed, 16 floats in OpenGL column-major
	 * order. resetCar restores the car to it.
	 */
	private float savedCarMatrix[];
	private boolean newBestLap;
	
	// graphics resources
	public Entity camera;
	/**
	 * Camera for the menu screens. Each state handler picks pitCamera, followCamera or tailCamera
	 * as the active camera every frame.
	 */
	private FrontendCamera pitCamera;
	private Player heartCamera;
	private Player tailCamera;
	/**
	 * Either heartCamera or tailCamera, chosen by setCamera from cameraMode.
	 */
	private Player followCamera;
	/**
	 * "Tail" or any string containing "Heart". The exact value "Heart + Wheels" also changes what
	 * drawCars renders.
	 */
	private String cameraMode;

	// gameplay resources
	private String playerName;
	/**
	 * Row of the newly inserted score to highlight with fonts[1] in the score lists; -1 means no
	 * highlight.
	 */
	private int bestLapRank, bestTimeRank;
	/**
	 * Ghost frames recorded in the current race, 26 floats per frame and recordLength floats
	 * filled.
	 */
	private float recordBuffer[];
	private int recordLength;
	private GhostCar replayMesh;
	/**
	 * Ghost being played back: replayLength floats are valid, and replayPosition is the read
	 * cursor that playbackFrame advances.
	 */
	public float replayBuffer[];
	public int replayLength;
	private int replayPosition;
	/**
	 * The three lines drawStatusLines prints on the loading screen.
	 */
	public String statusLines[];
	private int lapsDone;
	/**
	 * Frames spent in each lap, indexed by lapsDone. resetRace replaces this array with scoreCount
	 * zeros.
	 */
	private int lapTicks[];
	private Mesh frontendMesh;
	private SceneNode clouds;
	/**
	 * Scratch vector that receives the player car's position each race frame for the waypoint
	 * test.
	 */
	private float[] carPosition;
	/**
	 * Null after construction and assigned from outside. applyLoadResult, onSurfaceChanged,
	 * onTrackLoaded and the frame code call it without null checks, so it has to be set before
	 * them.
	 */
	public PurchaseManager licenseState;

	// audio resources
	private SoundPool engineSoundPool;
	/**
	 * Sample ids returned by SoundPool.load. Sample k plays at rate 1.0 at (k + 1) * 1000 rpm,
	 * matching the bands in updateEngineAudio.
	 */
	private int engineSoundIds[];
	private int checkpointSoundId;
	/**
	 * Stream for each engine sample; 0 means not started yet. The values are cleared only when
	 * setEngineSounds releases the pool.
	 */
	private int engineStreamIds[];
	private int engineStreamCount;
	private SoundPool plinkSoundPool;
	private int plinkSoundId;
	private int plinkStreamId;
	/**
	 * Sample indices mixed in the previous updateEngineAudio call as (low, high), with -1 for an
	 * unused slot. This lets the next call pause the samples that drop out.
	 */
	private int engineChannels[];
	private int engineLoopCount;
	private int engineStatus;

	// launch resources
	private int timeStringCount;
	/**
	 * formatTime results for tick counts 0 to timeStringCount - 1, built once by loadTracks so the
	 * HUD does no formatting per frame.
	 */
	private String[] timeStrings;

	// constants
	private float   crossfadeRadians;
	/**
	 * Vertical field of view that setProjection uses for the frustum.
	 */
	private float   fovRadians;
	/**
	 * Set while the flag button is held. While it is true, updateFrame skips engine audio, physics
	 * stepping, recording, lap timing and ghost playback.
	 */
	public boolean replayPaused;

	// frame rate limiter
	private long	ticksPerSecond;
	/**
	 * Target time between frames that updateFrame waits out when frameLimited is true.
	 */
	private long	frameIntervalNanos;
	/**
	 * lastFrameNanos and frameNanos hold the System.nanoTime stamps of the previous and current
	 * frame for the limiter.
	 */
	private long 	lastFrameNanos;
	private long 	frameNanos;
	private long[] 	frameTimes;
	private int		frameCounter;
	/**
	 * Set from outside when the back key is pressed. Each state handler that reacts to it clears
	 * it again.
	 */
	public  boolean backPressed;
	
	/**
	 * Loader currently running, or null. Backing out of DIFFICULTY_SELECT cancels it.
	 */
	private TrackLoader trackLoader;
	
	/**
	 * Prebuilt text buffers for the lap label and lap time, rebuilt in onSurfaceChanged and drawn
	 * by drawHud through drawBuffers.
	 */
	private ShortBuffer[] lapLabelBuffers;
	private ShortBuffer[] lapTimeBuffers;
	
	// usage counters
	private int invocations;
	private int raceStarts;
	private int totalLaps;
	private long totalSeconds;
	private long sessionStartMillis;
	/**
	 * The *Last counters hold the values at the last reminder. MENU_STATE compares totalSeconds
	 * with totalSecondsLast to decide when to show the next reminder.
	 */
	private int invocationsLast;
	private int raceStartsLast;
	private int totalLapsLast;
	private long totalSecondsLast;
	/**
	 * Play time between reminder screens: 1800 seconds, which is 30 minutes.
	 */
	private long reminderIntervalSeconds;
	private String reminderText;
	/**
	 * Countdown in frames. While it is above zero, the second lite button stays disabled and a row
	 * of dots is drawn.
	 */
	private int reminderFrames;
	/**
	 * Frames left before the handbrake notice may be posted again.
	 */
	private int proNoticeCooldown;
	
	// reused OpenGL context
	GL10 glContext;
	
	// display rotation in degrees (0 or 90 expected)
	int orientation;
	/**
	 * Counts the warnings shown for an orientation other than 0 or 90, so the toast appears only
	 * once.
	 */
	private int orientationWarned;
	
	/**
	 * Name of the control layout last applied by setLayout. onSurfaceChanged applies it again
	 * after rescaling.
	 */
	private String layout;
	/**
	 * One of the state constants below; onDrawFrame dispatches on it every frame.
	 */
	public int state;
	private boolean showLapHud;
	
	// state constants
	static final int UNINITIALIZED	=	0;
	static final int INITIALIZING	=	1;
	static final int LOADING_TRACK	=	2;
	static final int	MENU_STATE		= 	3;
	static final int TRACK_SELECT	= 	4;
	static final int DIFFICULTY_SELECT	=	5;
	static final int	IN_RACE			=	6;
	static final int ENTER_NAME 	=	7;
	static final int LIST_HIGH_SCORES	=	8;
	static final int LIST_BEST_SCORES =	9;
	static final int CONFIRM_EXIT		=	10;
	static final int CONFIRM_QUIT		= 	11;
	static final int SCROLL_CREDITS		= 	12;
	static final int OFFER_LITE_FEATURES=	13;
	
	// dashboard layout
	private short needleHalfWidth;
	/**
	 * Dashboard sizes and positions in pixels. onSurfaceChanged computes them and setDashOrigin
	 * derives the speedo and gear positions.
	 */
	private short gaugeWidth;
	private short rpmOffsetY;
	private short needleLength;
	private short gaugeHeight;
	private short dashX;
	private short dashY;
	private short speedoX, speedoY;
	private short gearX, gearY;
	
	/**
	 * Ratios of the screen size to the 800 by 442 reference layout. They stay 1.0 until
	 * onSurfaceChanged sets them.
	 */
	float scaleX = 1.0f;
	float scaleY = 1.0f;
	
	// accelerometer listener still has to be registered
	boolean sensorPending = true;
	
	/**
	 * When true, races draw the flat overlay (renderMode 1) instead of the textured world.
	 */
	public boolean wireframe;
	public boolean frameLimited;
	/**
	 * When false, setPlinkSound and setEngineSounds take their release branch, and
	 * updateEngineAudio skips mixing.
	 */
	public boolean soundEnabled;
	/**
	 * Credit text; a line that starts with 'y' is drawn as a heading in fonts[1] without that
	 * letter.
	 */
	private String  creditLines[];
	private short creditLineHeight;
	/**
	 * Pixels scrolled so far. drawHud adds one per frame and wraps it to 0 after the last line.
	 */
	private int creditScroll;

	/**
	 * Sets up CPU-side state only; GL resources, tracks and buttons come later through loadTracks
	 * and applyLoadResult. Usage counters are read from the "local_counters.txt" preferences, and
	 * invocations rises by one on each construction.
	 */
	public BBRallyRenderer(BBRallyCoreActivity act) {
		activity = act;
		state = UNINITIALIZED;
		// Handler() binds to the looper of the constructing thread, so toasts posted through it
		// run on that thread and not on the GL thread.
		uiHandler = new Handler();

		sensorManager = null;
		accelerometer = null;
		accelerometerSensor = null;
		screenWidth = screenHeight = 0;
		
		// no resources yet, arrays created, applyLoadResult will populate them
		textures = new Texture[MAX_TEXTURES]; 
		textureCount = 0;
		cars = new Car[MAX_PHYSI_OBJS]; 
		carCount = 0;
		fonts = new FontRenderer[MAX_FONTS]; 
		fontCount = 0;		
		
		// testing
		renderMode = 1;
		testMode = 0;
		testStage = 0;
		testStepTime = testStepLength = 0;
		
		// no buttons yet
		titleButtons = null;
		gameButtons = null;
		difficultyButtons = null;
		liteButtons = null;
		trackButtons = null;
		letterButtons = null;
		arrowButtons = null;
		creditButtons = null;
		exitButtons = null;
		quitButtons = null;
				
		// intantiate engine
		tracks = new LinkedList<Track>();
		currentTrack = null;
		trackIndex = 0;
		trackLoading = false;
		selectedTrackIndex = 0;
		
		// set up physics world
		surfaceView = null;
		checkpointIndex = 0;
		savedCarMatrix = new float[16];
		newBestLap = false;		
		
		// set up empty engine for now. cameras made by setCamera
		camera = null;
		// All three cameras exist from the start. setCamera may replace the heart and tail cameras
		// later, and followCamera starts as the tail camera.
		pitCamera = createPitCamera();
		heartCamera = createHeartCamera();
		tailCamera = createTailCamera();
		followCamera = tailCamera;
		cameraMode = "Tail";
		
		// game setup and player defaults
		playerName = "NONAME";
		bestLapRank = bestTimeRank = -1;
		
		// allocate replay. Each frame holds 1 car matrix, 4 wheel expansions, 4 wheel travels, and 2 steer angles.
		// the only car stuff we record is the first car (the rest can be integrated from that) 
		recordBuffer = new float[169000];
		recordLength = 0;
		replayMesh = null;
		replayBuffer = new float[169000];
		replayLength = 0;
		replayPosition = 0;
		statusLines = new String[]{"...", "...", "..."};
		lapsDone = 0;
		lapTicks = new int[]{9999, 9999, 9999};
		frontendMesh = null;
		clouds = null;
		carPosition = VectorMath.newZero();
			
		// audio
		engineSoundPool = null;
		engineSoundIds = new int[6];
		checkpointSoundId = 0;
		engineStreamIds = new int[6];
		engineStreamCount = 0;
		plinkSoundPool = null;
		plinkSoundId = 0;
		plinkStreamId = 0;
		// -1 marks a mixer slot that holds no sample.
		engineChannels = new int[]{-1, -1};
		engineLoopCount = 2;
		engineStatus = 1;
				
		// launch initializers
		timeStringCount = 0;
		timeStrings = null;
				
		crossfadeRadians = 1.5707964f;  // quarter turn, shapes the engine sound crossfade
		fovRadians = 1.45f;   // controls how wide the view appears
		replayPaused = false;
				
		// frame rate limiter
		backPressed = false;
		trackLoader = null;
		lapLabelBuffers = null;
		lapTimeBuffers = null;
		ticksPerSecond = 30L;
		// Integer division gives 33,333,333 nanoseconds between frames.
		frameIntervalNanos = 1000000L * 1000L / ticksPerSecond; // 1/30 of a second, expressed in nanoseconds.
		
		// purchase manager, tracking of local counters
		licenseState = null;
		// Mode 0 is Context.MODE_PRIVATE. saveCounters writes the same keys back.
		SharedPreferences prefs = activity.getSharedPreferences("local_counters.txt", 0);
		invocations = prefs.getInt("invocations", 0);
		raceStarts = prefs.getInt("race_starts", 0);
		totalLaps = prefs.getInt("total_laps", 0);
		totalSeconds = prefs.getInt("total_seconds", 0);
		invocationsLast = prefs.getInt("invocations_last", 0);
		raceStartsLast = prefs.getInt("race_starts_last", 0);
		totalLapsLast = prefs.getInt("total_laps_last", 0);
		totalSecondsLast = prefs.getInt("total_seconds_last", 0);
		
		// Counted once per renderer construction; it persists only when saveCounters runs.
		invocations += 1;
		
		orientationWarned = 0;
		layout = "Left Reversed";
		
		showLapHud = true;

		lastFrameNanos = 0;
		frameNanos = 0;
		frameTimes = new long[10];
		frameCounter = 0;
		wireframe = false;
		frameLimited = true;
		soundEnabled = true;
		sessionStartMillis = 0;
		
		// Blank entries space the sections apart and keep a blank stretch at the end before the
		// scroll wraps.
		creditLines = new String[] {
			"", "yCREDITS", "", "", 
			"ySOFTWARE", "TOBIAS", "", "", 
			"yGRAPHICS", "TOBIAS", "", "", 
			"ySOUND", "TOBIAS", "", "", 
			"yMUSIC", "TOBIAS", "", "", 
			"yANDROID CONCEPT", "NIKO", "", "", 
			"yMENTOR", "NIKO", "", "", 
			"yADVICE AND TESTING", "NIKO", "GRETA", "OSKAR", "LEIF", "INGRID", "TOM", "ARNE", "STAFF", "HUGO", "", "", 
			"", "", "", "", "", "", "", "", "", "", "", ""
		};
		creditLineHeight = 0;
		creditScroll = 0;
				
		// 1800 seconds between reminders; see MENU_STATE in onDrawFrame.
		reminderIntervalSeconds = 1800;
		reminderText = "EMPTY REMINDER STRING";
		reminderFrames = 0;
		proNoticeCooldown = 0;
	}

	/**
	 * Makes the track at destinationTrackIndex current. If it isn't loaded, a TrackLoader starts
	 * and trackLoading is set; onTrackLoaded clears it, and the LOADING_TRACK state waits for
	 * that.
	 */
	private void switchTrack(int destinationTrackIndex) {
		Track newTrack = tracks.get(destinationTrackIndex);
		if(newTrack != currentTrack) {
			// Frees the GL resources of the track being left before it stops being current.
			currentTrack.release(glContext);
			currentTrack = newTrack;
		}
		if(!currentTrack.loaded) {
			trackLoader = new TrackLoader();
			trackLoader.track = currentTrack;
			trackLoader.execute(this);
			trackLoading = true;
		}
	}

	/**
	 * Draws the loading screen: a blue clear, then the status lines in pixel coordinates with
	 * additive blending.
	 */
	private void drawStatusLines(GL10 gl) {
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glEnable(GL10.GL_TEXTURE_2D);
			
		// clear
		gl.glClearColor(0.0f, 0.0f, 0.5f, 1.0f);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();

		setProjection(gl);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		// this sets the coordinate system to pixels.
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glOrthof(0.0f, screenWidth, 0.0f, screenHeight, 0.0f, 500.0f);
			
		gl.glDisable(GL10.GL_CULL_FACE);
		gl.glDisable(GL10.GL_DEPTH_TEST);
			
		// no color array (using simple draw command)
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);

		// default white
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		
		// enable textures (for drawing rectangle) and text rendering
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
		gl.glEnable(GL10.GL_BLEND); // alpha
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE); // additive

		// draw status text
		for(int ii = 0; ii < statusLines.length; ii++) {
			// Line ii is placed at x = 30 + 20(ii + 1) and y = 300 - 50(ii + 1), so at scale 1 the
			// lines start at (50,250), (70,200) and (90,150).
			fonts[0].drawText(gl, statusLines[ii], (short)(scaleX(30) + (ii + 1) * scaleX(20)), (short)(scaleY(300) - (ii + 1) * scaleY(50)), FontRenderer.ALIGN_LEFT);
		}
	}
	

	/**
	 * Stores the dashboard centre and derives the speedo quad and gear text corners from it. For
	 * example, an origin of (724,80) at scale 1 puts the speedo quad corner at (660,16); with
	 * gaugeWidth 128 the quad is centred on the origin, which is also the needle pivot.
	 */
	private void setDashOrigin(short x, short y) {
		dashX = x;
		dashY = y;
		speedoX = (short)(dashX - scaleX(64));
		speedoY = (short)(dashY - scaleY(64));
		gearX = (short)(dashX - scaleX(68));
		gearY = (short)(dashY - scaleY(68));
	}

	/**
	 * Switches the looping menu sound on or off. Turning it on creates a one-stream pool on first
	 * use and then starts or resumes the loop; turning it off stops the loop and releases the pool
	 * entirely.
	 */
	private void setPlinkSound(boolean onOff) {
		if(onOff == true && soundEnabled == true) {
			if(plinkSoundPool == null) {
				plinkSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
				try {
					AssetFileDescriptor fdesc = activity.getAssets().openFd("PlinkPlink2.ogg");    
					plinkSoundId = plinkSoundPool.load(fdesc, 1);
					fdesc.close();
				} catch (IOException e) {
					e.printStackTrace();
				}   
			}
			// A stream id of 0 means no loop has started yet. Otherwise the loop may only be
			// paused, for example by onPause, so it is resumed.
			if(plinkStreamId == 0) {
				plinkStreamId = plinkSoundPool.play(plinkSoundId, 0.7f, 0.7f, 1, -1, 1.0f);
				plinkSoundPool.setLoop(plinkStreamId, -1); // 0 = don't loop, -1 = loop forever
			}
			else {
				plinkSoundPool.resume(plinkStreamId);	
			}
		}
		else {
			// Clearing plinkStreamId here makes the next switch-on play a new stream from the new
			// pool.
			if(plinkSoundPool != null) {
				plinkSoundPool.stop(plinkStreamId);
				plinkStreamId = 0;
				plinkSoundPool.unload(plinkSoundId);
				plinkSoundPool.release();
				plinkSoundPool = null;
			}
		}
	}
	
	/**
	 * Returns every pressed button to state 0 and clears the finger index that owned it; a null
	 * array is ignored.
	 */
	public static void resetButtons(ScreenButton[] buttons) {
		if(buttons != null) {
			for(int ii = 0; ii < buttons.length; ii++) {
				if(buttons[ii].isPressed() == true) {
					buttons[ii].setState(0);
					buttons[ii].index = -1;
				}
			}
		}		
	}

	// longer form for random access
	private String lapLabel(int newTickCount) {
		String finalTimeString = "?";
		// Precomputed strings cover up to timeStringCount - 1 ticks. For example, 5999 ticks shows
		// 03:19.96, and 6000 ticks shows TOO SLOW.
		if(newTickCount < timeStringCount) {
			finalTimeString = timeStrings[newTickCount];
		}
		else {
			finalTimeString = "TOO SLOW";
		}
		return finalTimeString;
	}

	/**
	 * Per-frame work shared by all interactive states. It paces the frame, picks the render mode
	 * from state, runs any test script, applies steering, and during a race steps physics, audio,
	 * recording and lap timing. It then steps the ghost, moves the camera, and draws the world,
	 * particles and HUD in that order.
	 */
	private void updateFrame(GL10 gl) {
		// The accelerometer listener is registered on the first frame rather than at load time;
		// sensorPending keeps this to one registration.
		if(sensorPending) {		
			if(accelerometerSensor != null) {
				sensorManager.registerListener(accelerometer, accelerometerSensor, SensorManager.SENSOR_DELAY_GAME);
			}

			sensorPending = false;
		}
		
		// Sleeps until a full frame interval has passed since the previous frame. For example, 20
		// ms elapsed leaves 13,333,333 ns, so the thread sleeps 13 ms plus 333,333 ns, then
		// measures again.
		if(frameLimited == true) {
			long waitNanos;
			long waitMillis;
			lastFrameNanos = frameNanos;
			frameNanos = System.nanoTime();
			long elapsedNanos = frameNanos - lastFrameNanos;

			while(elapsedNanos < frameIntervalNanos) {
				waitNanos = frameIntervalNanos - elapsedNanos;
				waitMillis = waitNanos / 1000000L;
				waitNanos = waitNanos - (waitNanos / 1000000L) * 1000000L;
				// Waits shorter than one millisecond are not slept; the frame goes ahead.
				if(waitMillis <= 0) {
					break;
				}
				try {
					Thread.sleep(waitMillis, (int)waitNanos);
				} catch( InterruptedException e) {
					Log.e("BBRally", "Could not wait");
					e.printStackTrace();
					// An interrupted wait ends the activity.
					activity.finish();
				}
				frameNanos = System.nanoTime();
				elapsedNanos = frameNanos - lastFrameNanos;
			}
		}
		
		// clear any pending GL error
		gl.glGetError();
		
		// onDrawFrame handles INITIALIZING and LOADING_TRACK without calling updateFrame, so
		// reaching this point in either state throws.
		if(state == INITIALIZING) {
			throw new UnsupportedOperationException();
		}
		if(state == LOADING_TRACK) {
			throw new UnsupportedOperationException();
		}
		// States not tested here (TRACK_SELECT, CONFIRM_EXIT, OFFER_LITE_FEATURES) keep whatever
		// renderMode the previous frame set.
		if(state == MENU_STATE) {
			renderMode = 1;
		}
		if(state == DIFFICULTY_SELECT) {
			renderMode = 1;
		}
		if(state == CONFIRM_QUIT) {
			renderMode = 1;
		}
		if(state == ENTER_NAME) {
			renderMode = 1;
		}
		if(state == LIST_HIGH_SCORES) {
			renderMode = 1;
		}		
		if(state == LIST_BEST_SCORES) {
			renderMode = 1;
		}
		if(state == SCROLL_CREDITS) {
			renderMode = 1;
		}
		if(state == IN_RACE) {
			if(wireframe == true) {
				renderMode = 1;
			}
			else {
				renderMode = 0;
			}
		}
		// Mode 0 draws the textured world on a green clear with alpha blending. Mode 1 draws
		// untextured overlays on a blue clear with blending off.
		if(renderMode == 0) {
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glEnable(GL10.GL_TEXTURE_2D);					
			gl.glClearColor(0.0f, 0.7f, 0.2f, 1.0f); 
			gl.glEnable(GL10.GL_BLEND); 
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA); 
		}
		else {
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glDisable(GL10.GL_TEXTURE_2D);
			gl.glClearColor(0.0f, 0.0f, 0.5f, 1.0f); 
			gl.glDisable(GL10.GL_BLEND); 
		}
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		
		// Culling is on for the scene. drawHud turns it off for the flat HUD.
		gl.glEnable(GL10.GL_CULL_FACE);

		// testing
		if(testMode == 1) {
			// Each case sets up its stunt only on the stage's first frame (testStepTime 0); on
			// later frames the physics runs on from that setup.
			Car player1car = cars[0];
			switch(testStage) {
			case 0: // hit floor running
				if(testStepTime == 0) {
					this.runStartMillis = System.currentTimeMillis();
					camera = new OrbitCamera(2.0f);
					Log.d("Test", "hit the floor running");
					Matrix.setIdentityM(player1car.transform, 0);
					player1car.setPosition(1.0f, 2.0f, -15.0f);
					player1car.rotateAround(10.0f, new float[]{1.0f, 0.0f, 0.0f});
					VectorMath.set(player1car.spinVelocity, 0.0f, 1.0f, 10.0f);
					// Stage lengths are 180, 180, 180 and 150 frames.
					testStepLength = 180;
					SpringWheel wheels[] = player1car.wheels;
					SpringWheel leftWheel = wheels[0];
					SpringWheel rightWheel = wheels[1];
					rightWheel.spinAngle = 10.0f;
					leftWheel.spinAngle = 10.0f;
				}
			break;
			case 1: // endo grind
				if(testStepTime == 0) {
					Log.d("Test", "endo grind");
					Matrix.setIdentityM(player1car.transform, 0);
					player1car.setPosition(4.5f, 1.2f, -10.0f);
					player1car.rotateAround(2.0f, new float[]{1.0f, 0.0f, 0.0f});
					VectorMath.set(player1car.spinVelocity, 0.0f, 2.0f, 10.0f);
					VectorMath.set(player1car.tiltVelocity, -100.0f, 0.0f, 0.0f);
					testStepLength = 180;
				}
			break;
			case 2: // head over heels rolling
				if(testStepTime == 0) {
					Log.d("Test", "head over heels rolling");
					Matrix.setIdentityM(player1car.transform, 0);
					player1car.setPosition(4.5f, 1.2f, -16.0f);
					player1car.rotateAround(2.0f, new float[]{1.0f, 0.0f, 0.0f});
					VectorMath.set(player1car.spinVelocity, 0.0f, 2.0f, 14.0f);
					VectorMath.set(player1car.tiltVelocity, -100.0f, 0.0f, 0.0f);
					testStepLength = 180;
				}
			break;
			case 3: // sideways rolling
				if(testStepTime == 0) {
					Log.d("Test", "sideways rolling");					
					Matrix.setIdentityM(player1car.transform, 0);
					Matrix.translateM(player1car.transform, 0, 4.5f, 1.2f, -15.0f);
					player1car.integrate();	
					player1car.rotateAround(90.0f, new float[]{0.0f, 1.0f, 0.0f});
					player1car.rotateAround(70.0f, new float[]{1.0f, 0.0f, 0.0f});
					VectorMath.set(player1car.spinVelocity, 0.0f, 2.0f, 15.0f);
					VectorMath.set(player1car.tiltVelocity, -100.0f, 0.0f, 0.0f);
					testStepLength = 150;
					SpringWheel wheels[] = player1car.wheels;
					SpringWheel leftWheel = wheels[0];
					SpringWheel rightWheel = wheels[1];
					rightWheel.spinAngle = -30.0f;
					leftWheel.spinAngle = -30.0f;
				}
			break;
			case 4: // falling past camera
				if(testStepTime == 0) {
					Log.d("Test", "drop");					
					Matrix.setIdentityM(player1car.transform, 0);
					Matrix.translateM(player1car.transform, 0, 0.0f, 2.0f, 0.0f);
					player1car.integrate();
					// A length of 0 ends this stage after its first frame, because testStepTime 1
					// already reaches testStepLength.
					testStepLength = 0;
					camera = new Player(5.0f, 2.0f, 2.0f, -10.0f);
				}
			break;
			// Past the last stage, test mode switches off and logs the frame rate, assuming 690
			// frames, the sum of the first four stage lengths.
			default:
				testMode = 0;
				testStage = 0;
				testStepTime = 0;
				testStepLength = 0;
				this.runEndMillis = System.currentTimeMillis();
				{
					float runSeconds = (this.runEndMillis - this.runStartMillis) / 1000.0f;
					final float framesInRun = 690.0f;
					Log.d("BBRally", String.format("%s seconds, %s FPS", String.valueOf(runSeconds), String.valueOf(framesInRun / runSeconds)));
				}
			}
			
			testStepTime += 1;
			if(testStepTime >= testStepLength) {
				testStage += 1;
				testStepTime = 0;
			}
		}

		// adjust orientation for most recent accelerometer values
		if(accelerometer.accelerometerValues != null) {
			float steerInput = 0.0f;
			
			// accelerometerValues[0] = left-right
			// accelerometerValues[1] = top - bottom (on buttons side)
			// accelerometerValues[2] = towards/away from screen
			
			if(orientation == 0) {
				// Steering is the tilt of the device's x axis against the plane of the other two
				// axes. For example, x = 4.9 with y = 0 and z = 8.49 gives atan2(4.9, 8.49) of
				// about 30 degrees, which scales to a steer input of 22.5.
				final float driveTilt = (float)Math.sqrt(accelerometer.accelerometerValues[1] * accelerometer.accelerometerValues[1] + accelerometer.accelerometerValues[2] * accelerometer.accelerometerValues[2]);
				final float steerTiltDegrees = (float)Math.toDegrees(Math.atan2(accelerometer.accelerometerValues[0], driveTilt));
				final float driveScale = 0.75f;
				steerInput = steerTiltDegrees * driveScale;
			}
			else {
				// Any orientation other than 0 is read as rotated. An orientation other than 90
				// also shows a one-time toast.
				if(orientation != 90 && orientationWarned == 0) {
					showToast(String.format("Unfamiliar orientation %d. Please inform examplesoft.", Integer.valueOf(orientation)));
					orientationWarned += 1;
				}
				final float driveTilt = (float)Math.sqrt(accelerometer.accelerometerValues[0] * accelerometer.accelerometerValues[0] + accelerometer.accelerometerValues[2] * accelerometer.accelerometerValues[2]);
				final float steerTiltDegrees = (float)Math.toDegrees(Math.atan2(accelerometer.accelerometerValues[1], driveTilt));
				final float driveScale = 0.75f;
				// In the rotated case the y axis gives the tilt, and the sign is flipped.
				steerInput = -steerTiltDegrees * driveScale;
			}
			
			cars[0].setSteerInput(steerInput);
		}
			
		if(state == IN_RACE) {
			if(replayPaused == false) {

				// updateEngineAudio also steps the physics and emitters for every car, so this
				// call is what advances the race.
				updateEngineAudio();
				recordFrame();
				
				// car node is being used for physics as well, so we'll have to apply it here for on screen indicators
				cars[0].getPosition(carPosition);
				// Timing runs only while laps remain. Each frame adds one tick to the current lap
				// and tests the next waypoint.
				if(lapsDone < currentTrack.scoreCount) {
					lapTicks[lapsDone] += 1;
					Waypoint waypoint = currentTrack.waypoints.waypoints[checkpointIndex];

			        // Vector between the waypoint and the car, written into the waypoint's
			        // cachedPosition. The car passes the waypoint when VectorMath.length of it is
			        // no more than the waypoint radius.
			        VectorMath.setDifference(waypoint.cachedPosition, waypoint.position, carPosition);
						
					// see if distance is within radius
					float lengthSquared = VectorMath.length(waypoint.cachedPosition);
					boolean hitWaypoint = lengthSquared <= waypoint.radius;

					if(hitWaypoint == true) {
						if(soundEnabled == true) {
							engineSoundPool.play(checkpointSoundId, 0.2f, 0.2f, 999, 0, 1.0f);
						}
						
						// The pose at each waypoint becomes the point that resetCar returns to.
						saveCarMatrix();
						
						// hit waypoint, go to next
						if(checkpointIndex == 0) { // end of lap
							
							if(lapTicks[lapsDone] < currentTrack.bestTime || currentTrack.bestTime == 0) { // new best
								currentTrack.bestTime = lapTicks[lapsDone];
								newBestLap = true;
							}
							lapsDone += 1;
							totalLaps += 1;
							checkpointIndex = 1;
							// After the last scored lap, GL textures are released and the result
							// chooses between the name entry screen and the score list.
							if(lapsDone >= currentTrack.scoreCount) {
								releaseTextures();
								currentTrack.releaseTextures(glContext);

								// The result reads lapTicks[0] to lapTicks[2], which needs
								// scoreCount of at least three.
								int bestLap = Math.min(Math.min(lapTicks[0], lapTicks[1]), lapTicks[2]);
								
								int totalTime = lapTicks[0] + lapTicks[1] + lapTicks[2];
								boolean gotNewBestLap = bestLap < currentTrack.scoreTimes[4];
								boolean gotNewTotalBest = totalTime < currentTrack.topScoreTimes[4];
								// Only when neither the best lap beats the fifth lap score nor the
								// total beats the fifth total score does the race go straight to
								// LIST_BEST_SCORES. Any other result opens ENTER_NAME with an
								// empty name.
								int newHighScore = 4;
								if(gotNewBestLap) {
									if(gotNewTotalBest) {
										newHighScore = 4;
									}
									else {
										newHighScore = 2;
									}
								}
								else {
									if(gotNewTotalBest) {
										newHighScore = 3;
									}
									else {
										newHighScore = 1;
									}
								}
								
								if(newHighScore != 1) {
									state = ENTER_NAME;
									playerName = "";
								}
								else {
									state = LIST_BEST_SCORES;
								}
								
								// save replay
								if(recordLength < replayLength || replayLength == 0) {
									if(licenseState.isSupported() == false) {
										showToast("Saving new ghost, please wait a moment");
										saveReplay();
										currentTrack.writeGhost(activity);
									}
									else {
										showToast("Race against your replay in the PRO version!");	
									}
								}
							}
						}
						else {
							checkpointIndex += 1;
						}
						// Passing the last waypoint wraps the target back to waypoint 0, the
						// finish.
						if(checkpointIndex >= currentTrack.waypoints.waypoints.length) {
							checkpointIndex = 0;
						}
					}
				}
			}
		}		
		
		// step replay
		if(state != CONFIRM_QUIT) {
			if(replayPosition < replayLength) {
				if(replayPaused == false) {
					playbackFrame();
				}
			}
		}
		
		// the camera follows the car
		cars[0].getPosition(cameraTarget);

		// cameraTarget was just filled with the player car's position; the active camera follows
		// it and then loads its view matrix.
		camera.update(cameraTarget, cars[0]);
		camera.applyView(gl);

		// render world
		if(renderMode == 0) {
			gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);

			setProjection(gl);
			gl.glMatrixMode(GL10.GL_MODELVIEW);			
			// Elements 12 to 14 are the translation column, so the cloud node follows the camera
			// and sits 10 units below it.
			clouds.transform[12] = camera.position[0];
			clouds.transform[13] = camera.position[1] - 10.0f;
			clouds.transform[14] = camera.position[2];
			// The clouds are drawn with depth test and depth writes off, so every later draw
			// paints over them.
			gl.glDisable(GL10.GL_DEPTH_TEST);
			gl.glDepthMask(false);
			gl.glDisable(GL10.GL_CULL_FACE);
			
			clouds.draw(gl);
			
			gl.glEnable(GL10.GL_DEPTH_TEST);
			gl.glDepthMask(true);
			gl.glEnable(GL10.GL_CULL_FACE);
			// The projection is set again after the cloud pass, before the track and cars are
			// drawn.
			setProjection(gl);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			// draw trees and stuff
			drawTrackObjects(gl);	
			drawCars(gl);

			// The ghost is drawn only while playback has frames left.
			if(replayPosition < replayLength) {
				replayMesh.draw(gl);
			}
		}
		else {
			drawWorld(gl);
		}

		// Skid and dust particles are drawn only when the active camera is followCamera, and never
		// when cameraMode is exactly "Heart" while the heart camera is active.
		if(cameraMode.equalsIgnoreCase("Heart") == false || camera != heartCamera) {
			if(camera == followCamera) {
				float[] sourcePosition = camera.getPosition();
				cars[0].skidEmitter.draw(gl, sourcePosition);
				cars[0].dustEmitter.draw(gl, sourcePosition);
			}
		}
		
		
		// draw heads up display
		drawHud(gl);
	}

	/**
	 * Loads or releases the engine sound pool. Switching on loads six engine samples plus the
	 * checkpoint sound into a 7-stream pool, once only; an IOException stops the loading at the
	 * failing file. Switching off stops and unloads the engine streams and releases the pool.
	 */
	private void setEngineSounds(boolean onOff) {
		if(onOff == true && soundEnabled == true) {
			if(engineSoundPool == null) {
				engineSoundPool = new SoundPool(7, AudioManager.STREAM_MUSIC, 0);
				try {
	                AssetFileDescriptor fdesc = activity.getAssets().openFd("car/1000mod.ogg");    
					engineSoundIds[0] = engineSoundPool.load(fdesc, 1);
					fdesc.close();
	                fdesc = activity.getAssets().openFd("car/2000mod.ogg");    
					engineSoundIds[1] = engineSoundPool.load(fdesc, 1);
					fdesc.close();
	                fdesc = activity.getAssets().openFd("car/3000mod.ogg");    
					engineSoundIds[2] = engineSoundPool.load(fdesc, 1);
					fdesc.close();
	                fdesc = activity.getAssets().openFd("car/4000mod.ogg");    
					engineSoundIds[3] = engineSoundPool.load(fdesc, 1);
					fdesc.close();
	                fdesc = activity.getAssets().openFd("car/5000mod.ogg");    
					engineSoundIds[4] = engineSoundPool.load(fdesc, 1);
					fdesc.close();
	                fdesc = activity.getAssets().openFd("car/6000mod.ogg");    
					engineSoundIds[5] = engineSoundPool.load(fdesc, 1);
					fdesc.close();
	                fdesc = activity.getAssets().openFd("checkpoint.ogg");    
					checkpointSoundId = engineSoundPool.load(fdesc, 1);
					fdesc.close();
            	} catch (IOException e) {
                	e.printStackTrace();
            	}   				
			}
		}
		else {
			if(engineSoundPool != null) {
				// Clearing the stream ids lets updateEngineAudio start new streams once a new pool
				// exists.
				for(int ii = 0; ii < 6; ii++) {
					engineSoundPool.stop(engineStreamIds[ii]);
					engineStreamIds[ii] = 0;
					engineSoundPool.unload(engineSoundIds[ii]);
				}
				engineSoundPool.release();
				engineSoundPool = null;
			}
		}
	}

	/**
	 * Linear search over the loaded textures, comparing each fileName with the given name. A miss
	 * is logged and returns null.
	 */
	private Texture findTexture(String filename) {
		Texture foundTexture = null;
		for(int ii = 0; ii < textureCount; ii++) {
			if(textures[ii].fileName == filename) {
				foundTexture = textures[ii];
				break;
			}
		}
		if(foundTexture == null) {
			Log.e("BBRally", String.format("Could not find texture %s", filename));
		}
		return foundTexture;
	}

	/**
	 * Converts ticks at ticksPerSecond into mm:ss.cc, truncating the hundredths. For example, 1300
	 * ticks is 43.333 s, shown as 00:43.33.
	 */
	private String formatTime(int ticks) {
		float gameTicks = ticks;
		float gameSeconds = gameTicks / ticksPerSecond;
			
		int wholeSeconds = (int)gameSeconds;
		int displaySeconds = wholeSeconds % 60;
		int displayMinutes = wholeSeconds / 60;
		float extraSeconds = gameSeconds - wholeSeconds;
			
		float displayCents = extraSeconds * 100.0f;
		String scoreString = String.format("%02d:%02d.%02d",displayMinutes,displaySeconds,(int)displayCents);

		return scoreString;		
	}
		
	/**
	 * Flat drawing for renderMode 1. Races and the quit screen draw track and car overlays, other
	 * states draw the frontend wireframe, and a fading ghost trail is added when a ghost is
	 * playing.
	 */
	private void drawWorld(GL10 gl) {
		setProjection(gl);
		gl.glMatrixMode(GL10.GL_MODELVIEW);

		gl.glColor4f(0.2f, 0.4f, 0.7f, 1.0f);

		if(state == IN_RACE || state == CONFIRM_QUIT) {
			for(int ii = 0; ii < currentTrack.meshes.size(); ii++) {
				currentTrack.meshes.get(ii).drawOverlay(gl);
			}

			for(int ii = 0; ii < carCount; ii++) {
				cars[ii].drawOverlay(gl);
			}
		}
		else {
			frontendMesh.drawWireframe(gl);
		}

		// draw a trail of ghost positions, stepping three frames between each
		if(replayPosition < replayLength && replayPosition > 3 * 260) {
			replayPosition -= 3 * 260;
			int trails = 10;
			for(int jj = 0; jj < trails; jj++) {
				for(int kk = 0; kk < 3; kk++) {
					playbackFrame();
				}

				// Colour goes from black at the oldest pose to white at the newest, at half alpha.
				// For example, jj = 3 gives about (0.80, 0.56, 0.11).
				float ghostIntensity = jj / 9.0f;

				gl.glColor4f(1.0f - (1.0f - ghostIntensity) * (1.0f - ghostIntensity) * (1.0f - ghostIntensity) * (1.0f - ghostIntensity), 1.0f - (1 - ghostIntensity) * (1 - ghostIntensity), ghostIntensity * ghostIntensity, 0.5f);
				replayMesh.drawOverlay(gl);
			}
		}
	}
	
	/**
	 * Scales an x value from the 800-wide reference layout to pixels. For example, at width 1280
	 * the scale is 1.6, so 128 becomes 204.
	 */
	private short scaleX(int x) {
		return (short)(x*scaleX);
	}

	/**
	 * Draws the 2D overlay for the current state in pixel coordinates. The first pass uses alpha
	 * blending for textured quads and gauges; the second uses additive blending for text and most
	 * buttons. The credits branch also advances the scroll.
	 */
	private void drawHud(GL10 gl) {
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();		
		
		// this sets the coordinate system to pixels.
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// One unit is one pixel, with y running up from the bottom of the screen.
		gl.glOrthof(0.0f, screenWidth, 0.0f, screenHeight, 0.0f, 500.0f);
		
		// culling is enabled again by 3D scene code		
		gl.glDisable(GL10.GL_CULL_FACE);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		
		// no color array (using simple draw command)
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		// default white
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		
		// enable textures (for drawing rectangle) and text rendering
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
		gl.glEnable(GL10.GL_BLEND); // alpha
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA); // alpha

		// draw title
		if(state == MENU_STATE) {
			// Title art is split into two quads that meet at x = 531.
			findTexture("title_screen/bbrally_partA_texture.dat").drawQuad(gl, scaleX(20), scaleY(250), scaleX(531), scaleY(377));
			findTexture("title_screen/bbrally_partB_texture.dat").drawQuad(gl, scaleX(531), scaleY(250), scaleX(786), scaleY(377));
			for(int ii = 0; ii < titleButtons.regions.length; ii++) {
				titleButtons.regions[ii].draw(gl);
			}
		}
		
		if(state == CONFIRM_EXIT) {
			findTexture("confirm_exit/exit_bbrally_texture.dat").drawQuad(gl, scaleX(150), scaleY(250), scaleX(662), scaleY(282));
			for(int ii = 0; ii < exitButtons.regions.length; ii++) {
				exitButtons.regions[ii].draw(gl);
			}
		}

		if(state == CONFIRM_QUIT) {
			findTexture("confirm_quit/quit_race_texture.dat").drawQuad(gl, scaleX(150), scaleY(250), scaleX(662), scaleY(282));
			for(int ii = 0; ii < quitButtons.regions.length; ii++) {
				quitButtons.regions[ii].draw(gl);
			}
		}
		
		if(state == OFFER_LITE_FEATURES) {
			// While the countdown runs, the play button is held at state -1; it returns to state 0
			// on the frame the count reaches zero.
			if(reminderFrames > 0) {
				liteButtons.regions[1].setState(-1);
				reminderFrames -= 1;
				if(reminderFrames == 0) { 
					liteButtons.regions[1].setState(0);
				}
			}
			for(int ii = 0; ii < liteButtons.regions.length; ii++) {
				liteButtons.regions[ii].draw(gl);
			}
		}
		
		if(state == IN_RACE) {
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();
			
			// speedo
			findTexture("dash/speedo_texture.dat").drawQuad(gl, speedoX, speedoY, (short)(speedoX + gaugeWidth), (short)(speedoY + gaugeHeight));
						
			// speed needle
			Car car = cars[0];
			// The needle sweeps from 144 degrees at zero speed. Example: averageRollSpeed
			// 1.0 gives 144 - 216 = -72 degrees, and the full 288 degree sweep would need 4/3.
			float mphRotation = 144.0f - car.averageRollSpeed * 0.75f * 288.0f; 
			
			// Needles are drawn around the origin and then rotated and moved to the dashboard
			// centre; push and pop keep the modelview clean for later draws.
			gl.glPushMatrix();
			gl.glTranslatef(dashX, dashY, 0.0f);
			gl.glRotatef(mphRotation, 0.0f, 0.0f, 1.0f);
			findTexture("dash/speedo_mph_needle_texture.dat").drawQuad(gl, (short)(-needleHalfWidth), (short)(-needleLength), needleHalfWidth, needleLength);
			gl.glPopMatrix();

			// rpm needle, full scale is 8000 rpm
			float rpmRotation = 144.0f - car.engineRpm / 8000.0f * 288.0f;
			
			gl.glPushMatrix();
			gl.glTranslatef(dashX, (short)(dashY - rpmOffsetY), 0.0f);
			gl.glRotatef(rpmRotation, 0.0f, 0.0f, 1.0f);
			findTexture("dash/speedo_rpm_needle_texture.dat").drawQuad(gl, scaleX(-16), scaleY(-16), scaleX(16), scaleY(16));
			gl.glPopMatrix();
			
			licenseState.isTrialMode();
		}
		
		// Everything after this point is added onto the frame with additive blending.
		gl.glEnable(GL10.GL_BLEND); // alpha
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE); // additive
		
		if(state == MENU_STATE) {
			// advertise the pro version
			if(licenseState.isSupported() == true) {
				// The font scale is shrunk for two lines of text and then restored, so later text
				// keeps the screen scale.
				float oldScaleX = fonts[0].scaleX;
				float oldScaleY = fonts[0].scaleY;
				fonts[0].scaleX *= 0.66f;
				fonts[0].scaleY *= 0.66f;
				fonts[0].drawText(gl, "FOR MORE TRACKS AND FEATURES", scaleX(180), scaleY(300), FontRenderer.ALIGN_LEFT);
				fonts[0].drawText(gl, "BUY BB RALLY PRO FROM THE MARKET", scaleX(150), scaleY(278), FontRenderer.ALIGN_LEFT);
				fonts[0].scaleX = oldScaleX;
				fonts[0].scaleY = oldScaleY;
			}
		}
				
		// Race buttons, lap text and gear are drawn only when licenseState.isPro() is false.
		if(state == IN_RACE) {
			if(licenseState.isPro() == false) {
				// draw buttons
				for(int ii = 0; ii < gameButtons.regions.length; ii++) {
					gameButtons.regions[ii].draw(gl);
				}
				// draw lap labels
				if(showLapHud == true) {
					// The dark backing quad needs alpha blending; the lap text after it goes back
					// to additive.
					gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA); // alpha
					cars[0].shadowTexture.drawQuad(gl, scaleX(350), scaleY(395), scaleX(770), scaleY(432));
					gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE); // additive
					fonts[0].drawBuffers(gl, String.format("LAP %d OF 3", Integer.valueOf(lapsDone + 1)), lapLabelBuffers);
					fonts[0].drawBuffers(gl, lapLabel(lapTicks[lapsDone]), lapTimeBuffers);
				}
				
				gl.glMatrixMode(GL10.GL_MODELVIEW);
				gl.glLoadIdentity();
				
				// Negative gears are shown as R.
				fonts[0].drawText(gl, cars[0].gear >= 0 ? String.valueOf(cars[0].gear) : "R", gearX, gearY, FontRenderer.ALIGN_LEFT);
			}
		}
		if(state == LIST_BEST_SCORES || state == LIST_HIGH_SCORES) {							
			// draw arrows
			arrowButtons.regions[0].draw(gl);
			arrowButtons.regions[1].draw(gl);
		}
		
		if(state == OFFER_LITE_FEATURES) {
			fonts[0].drawText(gl, reminderText, scaleX(50), scaleY(352), FontRenderer.ALIGN_LEFT);
			fonts[0].drawText(gl, "PLEASE CONSIDER RATING", scaleX(50), scaleY(310), FontRenderer.ALIGN_LEFT);
			fonts[0].drawText(gl, "BB RALLY IN THE MARKETPLACE.", scaleX(50), scaleY(278), FontRenderer.ALIGN_LEFT);
			if(reminderFrames > 0) {
				// One dot per three frames left plus one: 80 frames shows 27 dots and 1 frame
				// shows one.
				int dotCount = reminderFrames / 3 + 1;
				String dots = "";
				for(int pp = 0; pp < dotCount; pp++){
					dots = String.format("%s.", dots);					
				}
				fonts[0].drawText(gl, dots, scaleX(464), scaleY(80), FontRenderer.ALIGN_LEFT);
			}
		}

		if(state == TRACK_SELECT) {
			// no blending for the track photo
			gl.glDisable(GL10.GL_BLEND); // alpha
			
			// The track photo is drawn with blending off; blending is switched back on for the
			// buttons and text.
			Track careerTrack = tracks.get(trackIndex);

			Texture texture = careerTrack.defaultTexture;
			texture.drawQuad(gl, scaleX(160), scaleY(106), scaleX(640), scaleY(330));
			gl.glEnable(GL10.GL_BLEND); // alpha
			
			// draw buttons
			for(int ii = 0; ii < trackButtons.regions.length; ii++) {
				trackButtons.regions[ii].draw(gl);
			}
			fonts[0].drawText(gl, tracks.get(trackIndex).name.toUpperCase(), scaleX(160), scaleY(58), FontRenderer.ALIGN_LEFT);
			if(careerTrack.loaded) {
				fonts[0].drawText(gl, "LOADED", scaleX(620), scaleY(126), FontRenderer.ALIGN_RIGHT);
			}
		}		
		
		if(state == DIFFICULTY_SELECT) {
			// draw buttons
			for(int ii = 0; ii < difficultyButtons.regions.length; ii++) {
				difficultyButtons.regions[ii].draw(gl);
			}													
		}		
		if(state == ENTER_NAME) {
			fonts[0].drawText(gl,"NEW HIGH SCORE", scaleX(100), scaleY(300), FontRenderer.ALIGN_LEFT);
			fonts[0].drawText(gl,playerName, scaleX(300), scaleY(350), FontRenderer.ALIGN_LEFT);
			// draw buttons
			for(int ii = 0; ii < letterButtons.regions.length; ii++) {
				letterButtons.regions[ii].draw(gl);
			}
		}		
		// Two tables of five rows for the selected track: best laps on the left and race totals on
		// the right, each row 36 reference units below the one above.
		if(state == LIST_BEST_SCORES || state == LIST_HIGH_SCORES) {
			// draw text columns
			short titleX = scaleX(60);
			short textColumn1 = scaleX(170);
			short numberColumn1 = scaleX(202);
			short titleX2 = scaleX(460);
			short textColumn2 = scaleX(550);
			short numberColumn2 = scaleX(582);

			short titleY = scaleY(332);
			short textY = scaleY(260);
			short textYSpace = scaleY(36);
			
			FontRenderer bigFont;

			bigFont = fonts[0];
			bigFont.drawText(gl, "TOP FIVE LAPS", titleX, titleY, FontRenderer.ALIGN_LEFT);
			for(int ii = 0; ii < 5; ii++) {
				FontRenderer lineFont = fonts[0];
				// The row ranked by the last name entry is drawn in the second font.
				if(ii == bestLapRank) {
					lineFont = fonts[1];
				}
				lineFont.drawText(gl, tracks.get(selectedTrackIndex).scoreNames[ii], textColumn1, (short)(textY - ii * textYSpace), FontRenderer.ALIGN_RIGHT);
				lineFont.drawText(gl, formatTime(tracks.get(selectedTrackIndex).scoreTimes[ii]), numberColumn1, (short)(textY - ii * textYSpace), FontRenderer.ALIGN_LEFT);
			}
			
			bigFont = fonts[0];
			bigFont.drawText(gl, "TOP FIVE TIMES", titleX2, titleY, FontRenderer.ALIGN_LEFT);
			for(int ii = 0; ii < 5; ii++) {
				FontRenderer lineFont = fonts[0];
				if(ii == bestTimeRank) {
					lineFont = fonts[1];
				}
				lineFont.drawText(gl, tracks.get(selectedTrackIndex).topScoreNames[ii], textColumn2, (short)(textY - ii * textYSpace), FontRenderer.ALIGN_RIGHT);
				lineFont.drawText(gl, formatTime(tracks.get(selectedTrackIndex).topScoreTimes[ii]), numberColumn2, (short)(textY - ii * textYSpace), FontRenderer.ALIGN_LEFT);
			}

			String trackName = tracks.get(selectedTrackIndex).name.toUpperCase();
			fonts[1].drawText(gl, trackName, scaleX(150), scaleY(20), FontRenderer.ALIGN_LEFT);

		}
		
		// Draws only the lines between the one now entering at the bottom and those still on
		// screen. For example, with a line height of 61, creditScroll 610 and height 442:
		// bigLineIndex is 11 and firstLineIndex is 11 - 1 - 7 = 3.
		if(state == SCROLL_CREDITS) {
			int bigLineIndex = creditScroll / creditLineHeight + 1;
			if(bigLineIndex >= creditLines.length) {
				bigLineIndex = 0;
				creditScroll = 0;
			}
			int firstLineIndex = bigLineIndex - 1 - screenHeight / creditLineHeight;
			if(firstLineIndex < 0) {
				firstLineIndex = 0;
			}
			for(int ii = firstLineIndex; ii <= bigLineIndex; ii++) {
				String line = creditLines[ii];
				if(line.length() > 0) {
					// lines starting with 'y' are headings
					if(line.charAt(0) == 'y') {
						// Line ii sits at y = creditScroll - lineHeight * ii, so each line enters
						// from below once creditScroll passes its offset and then rises one pixel
						// per frame.
						fonts[1].drawText(gl, line.substring(1), scaleX(50), (short)(creditScroll - creditLineHeight * ii), FontRenderer.ALIGN_LEFT);
					}
					else {
						fonts[0].drawText(gl, line, scaleX(80), (short)(creditScroll - creditLineHeight * ii), FontRenderer.ALIGN_LEFT);
					}		
				}
				
			}
			// One pixel of scroll per rendered frame.
			creditScroll += 1;
		}
	}

	/**
	 * Scales a y value from the 442-high reference layout to pixels.
	 */
	private short scaleY(int y) {
		return (short)(y*scaleY);
	}

	private void drawTrackObjects(GL10 gl) {

		for(int ii = 0; ii < currentTrack.meshes.size(); ii++) {
			currentTrack.meshes.get(ii).draw(gl);
		}	
	}

	/**
	 * Each car's shadow is drawn first. For camera views other than the heart camera, bodies
	 * are drawn with culling and depth writes, then drawBase with both off so it cannot occlude,
	 * then the cars with both restored. From the heart camera the body is skipped.
	 */
	private void drawCars(GL10 gl) {
		int ii;
		
		for(ii = 0; ii < carCount; ii ++) {
			cars[ii].drawShadow(gl);
		}
		
		if(camera != heartCamera) {
			gl.glEnable(GL10.GL_CULL_FACE);
			gl.glDepthMask(true);
			gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
			// draw
			for(ii = 0; ii < carCount; ii ++) {
				// Each body is drawn with its car's texture bound and its transform multiplied
				// onto the modelview, inside a push and pop.
				cars[ii].mesh.texture.bind(gl);
				gl.glPushMatrix();
				gl.glMultMatrixf(cars[ii].transform, 0);
				cars[ii].bodyMesh.draw(gl);
				gl.glPopMatrix();
			}
					
			gl.glDisable(GL10.GL_CULL_FACE);
			gl.glDepthMask(false);
			gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);			
			
			for(ii = 0; ii < carCount; ii ++) {
				cars[ii].drawBase(gl);
			}
			gl.glEnable(GL10.GL_CULL_FACE);
			gl.glDepthMask(true);
			gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
			// draw
			for(ii = 0; ii < carCount; ii ++) {
				cars[ii].draw(gl);
			}
		}
		// Heart + Wheels is only mode with discrete body and wheel meshes
		else if(cameraMode.equals("Heart + Wheels")){
			gl.glEnable(GL10.GL_CULL_FACE);
			gl.glDepthMask(true);
			gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
			cars[0].drawWheels(gl);
		}
	}	
		
	/**
	 * The frustum keeps the vertical field of view at fovRadians and widens it horizontally by the
	 * aspect ratio. For example, tan(0.725) is about 0.885, so an 800 by 442 screen gets right =
	 * 1.81 * 0.885 = 1.60.
	 */
	private void setProjection(GL10 gl) {
		float ratio = (float)(screenWidth) / (float)(screenHeight);
		float budget = (float)Math.tan(fovRadians * 0.5f) * 1.0f;
		float right = ratio * budget;
		float left = -right;
		float top = budget;
		float bottom = -top;
		float near = 1.0f;
		float far = 1000.0f;
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glFrustumf(left, right, bottom, top, near, far);
	}

	/**
	 * Runs once, while state is UNINITIALIZED. It builds a Track for each folder under "tracks"
	 * with built-in score tables, makes jumpy current, creates every button set, precomputes the
	 * time strings, finds the accelerometer, and moves the state to INITIALIZING.
	 */
	private void loadTracks() {
		if(state == UNINITIALIZED) {
			BBRallyCoreActivity act = activity;
			AssetManager assets = activity.getAssets();	
			String[] trackFolders = null;
			
			// A failed listing ends the activity.
			try {
				trackFolders = assets.list("tracks");
			} catch (IOException e) {
				Log.e("BBRally", "Could not get tracks listing");
				activity.finish();
				e.printStackTrace();
			}
			// Each folder once: the listing may name the files below the folders instead (Robolectric's does).
			LinkedHashSet<String> folders = new LinkedHashSet<String>();
			for(String entry : trackFolders) {
				// Only the part before the first slash is kept, so "jumpy" and "jumpy/x.dat" both
				// give "jumpy"; the LinkedHashSet keeps the first-seen order.
				folders.add(entry.split("/")[0]);
			}
			trackFolders = folders.toArray(new String[0]);
			// jumpy goes first, curvy second
			for(int ii = 0; ii < trackFolders.length; ii++) {
				// Swaps jumpy into slot 0 and then curvy into slot 1. For example, [curvy, flatty,
				// jumpy] becomes [jumpy, flatty, curvy] and then [jumpy, curvy, flatty].
				if(trackFolders[ii].equalsIgnoreCase("jumpy") && ii != 0) {
					String temp = trackFolders[ii];
					trackFolders[ii] = trackFolders[0];
					trackFolders[0] = temp;
					break;
				}
			}
			for(int ii = 0; ii < trackFolders.length; ii++) {
				if(trackFolders[ii].equalsIgnoreCase("curvy") && ii != 1) {
					String temp = trackFolders[ii];
					trackFolders[ii] = trackFolders[1];
					trackFolders[1] = temp;
					break;
				}
			}
			for(int ii = 0; ii < trackFolders.length; ii++) {
				String rel = String.format("tracks/%s", trackFolders[ii]);
				Track track = new Track(rel);
				if(track.folder.equals("tracks/jumpy")) {
					// Times are in ticks at 30 per second: 1300 is 00:43.33 and 1920 is 01:04.00.
					// Lap tables are ordered fastest first, and totals cover three laps.
					track.scoreTimes[0] = 1300;
					track.scoreTimes[1] = 1320;
					track.scoreTimes[2] = 1360;
					track.scoreTimes[3] = 1440;
					track.scoreTimes[4] = 1920;
					track.scoreNames[0] = "NIKO";
					track.scoreNames[1] = "KAI";
					track.scoreNames[2] = "HUGO";
					track.scoreNames[3] = "LEIFY";
					track.scoreNames[4] = "STAFF";
					track.topScoreTimes[0] = 3960;
					track.topScoreTimes[1] = 4065;
					track.topScoreTimes[2] = 4185;
					track.topScoreTimes[3] = 4425;
					track.topScoreTimes[4] = 5917;
					track.topScoreNames[0] = "FINN";
					track.topScoreNames[1] = "MILA";
					track.topScoreNames[2] = "NORA";
					track.topScoreNames[3] = "VERA";
					track.topScoreNames[4] = "EMIL";
					// ghostCount keeps the built-in top lap time; hasBeatenFirstTrack and
					// hasBeatenAllTracks compare the current best lap against it.
					track.ghostCount = track.scoreTimes[0];
				}
				else if(track.folder.equals("tracks/curvy")) {
					track.scoreTimes[0] = 1520;
					track.scoreTimes[1] = 1553;
					track.scoreTimes[2] = 1613;
					track.scoreTimes[3] = 1733;
					track.scoreTimes[4] = 2240;
					track.scoreNames[0] = "OLAF";
					track.scoreNames[1] = "IVO";
					track.scoreNames[2] = "RUNE";
					track.scoreNames[3] = "SVEN";
					track.scoreNames[4] = "ZED";
					track.topScoreTimes[0] = 4560;
					track.topScoreTimes[1] = 4680;
					track.topScoreTimes[2] = 4860;
					track.topScoreTimes[3] = 5220;
					track.topScoreTimes[4] = 6750;
					track.topScoreNames[0] = "ELI";
					track.topScoreNames[1] = "OSKAR";
					track.topScoreNames[2] = "BODO";
					track.topScoreNames[3] = "LUC";
					track.topScoreNames[4] = "NILS";
					track.ghostCount = track.scoreTimes[0];
				}
				else if(track.folder.equals("tracks/flatty")) {
					track.scoreTimes[0] = 1900;
					track.scoreTimes[1] = 1935;
					track.scoreTimes[2] = 2005;
					track.scoreTimes[3] = 2165;
					track.scoreTimes[4] = 2768;
					track.scoreNames[0] = "BERT";
					track.scoreNames[1] = "BIRD";
					track.scoreNames[2] = "COOKIE";
					track.scoreNames[3] = "ERNIE";
					track.scoreNames[4] = "GROVER";
					track.topScoreTimes[0] = 5696;
					track.topScoreTimes[1] = 6112;
					track.topScoreTimes[2] = 6352;
					track.topScoreTimes[3] = 6832;
					track.topScoreTimes[4] = 8808;
					track.topScoreNames[0] = "BOLAN";
					track.topScoreNames[1] = "BOWIE";
					track.topScoreNames[2] = "HOOKER";
					track.topScoreNames[3] = "MARLEY";
					track.topScoreNames[4] = "WOLF";
					track.ghostCount = track.scoreTimes[0];
				}
				else {
					Log.e("BBRally", "Unknown Track");
				}
				track.loadHighScores(act);
				track.race = this;
				track.defaultTexture = new Texture(act, String.format("%s/photo_texture.dat", track.folder));
				// Only the jumpy track gets a default ghost and becomes currentTrack, which
				// switchTrack later relies on being non-null.
				if(trackFolders[ii].equals("jumpy")) {
					track.loadDefaultGhost(act);
					currentTrack = track;
				}
				tracks.add(track);
			}
									
			// The frontend camera is active until a state handler picks another.
			if(testMode == 1) {
				camera = new OrbitCamera(1.3f);
			}
			else {
				camera = pitCamera;
			}
			
			state = INITIALIZING;
			titleButtons = new TouchRegionSet();
			titleButtons.regions = new ScreenButton[3];
			for(int ii = 0; ii < titleButtons.regions.length; ii++) {
				titleButtons.regions[ii] = new ScreenButton();
				titleButtons.regions[ii].padding = 20;
			}
			gameButtons = new TouchRegionSet();
			gameButtons.regions = new ScreenButton[5];
			for(int ii = 0; ii < gameButtons.regions.length; ii++) {
				gameButtons.regions[ii] = new ScreenButton();
			}
			difficultyButtons = new TouchRegionSet();
			difficultyButtons.regions = new ScreenButton[3];
			for(int ii = 0; ii < difficultyButtons.regions.length; ii++) {
				difficultyButtons.regions[ii] = new ScreenButton();
			}
			liteButtons = new TouchRegionSet();
			liteButtons.regions = new ScreenButton[2];
			for(int ii = 0; ii < liteButtons.regions.length; ii++) {
				liteButtons.regions[ii] = new ScreenButton();
			}
			trackButtons = new TouchRegionSet();
			trackButtons.regions = new ScreenButton[3];
			for(int ii = 0; ii < trackButtons.regions.length; ii++) {
				trackButtons.regions[ii] = new ScreenButton();
			}
			letterButtons = new TouchRegionSet();
			letterButtons.regions = new ScreenButton[39]; // four rows of keys plus delete and end
			for(int ii = 0; ii < letterButtons.regions.length; ii++) {
				letterButtons.regions[ii] = new ScreenButton();
				// Padding values differ per button set.
				letterButtons.regions[ii].padding = 8;
			}
			arrowButtons = new TouchRegionSet();
			arrowButtons.regions = new ScreenButton[2];
			for(int ii = 0; ii < arrowButtons.regions.length; ii++) {
				arrowButtons.regions[ii] = new ScreenButton();
				arrowButtons.regions[ii].padding = 20;
			}
			creditButtons = new TouchRegionSet();
			creditButtons.regions = null;
			exitButtons = new TouchRegionSet();
			exitButtons.regions = new ScreenButton[2];
			for(int ii = 0; ii < exitButtons.regions.length; ii++) {
				exitButtons.regions[ii] = new ScreenButton();
				exitButtons.regions[ii].padding = 40;
			}
			quitButtons = new TouchRegionSet();
			quitButtons.regions = new ScreenButton[2];
			for(int ii = 0; ii < quitButtons.regions.length; ii++) {
				quitButtons.regions[ii] = new ScreenButton();
				quitButtons.regions[ii].padding = 40;
			}
			// 6000 strings cover lap times up to 5999 ticks, or 199.97 seconds.
			timeStringCount = 6000;
			timeStrings = new String[timeStringCount];
			for(int ii = 0; ii < timeStringCount; ii++) {
				timeStrings[ii] = formatTime(ii);
			}
			
			// The first listed accelerometer is used; without one, accelerometerSensor stays null.
			sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
			accelerometer = new AccelerometerListener();
			List<Sensor> listSensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
			if ( listSensors.size() > 0 ) {
				accelerometerSensor = listSensors.get(0);
			}
		}
	}

	/**
	 * Pauses every engine stream that has started, without releasing it. Resetting engineChannels
	 * stops the next updateEngineAudio from pausing again, and that call resumes whatever it
	 * needs.
	 */
	private void pauseEngineSounds() {
		if(engineSoundPool != null) {
			for(int ii = 0; ii < 6; ii++) {
				if(engineStreamIds[ii] != 0) {
					engineSoundPool.pause(engineStreamIds[ii]);
				}
			}
		}
		engineChannels[0] = engineChannels[1] = -1;
	}
	
	/**
	 * Steps emitters and physics for every car, then mixes two adjacent engine samples around the
	 * player's rpm, and resets the car if it has fallen below the track.
	 */
	private void updateEngineAudio() {
		int lowSoundIndex;
		int highSoundIndex;
		
		float lowBlend;
		float highBlend;
		
		float lowPitch;
		float highPitch;
		
		Track track = currentTrack;
		if(track == null) {
			Log.e("BBRally", "Null track");
		}
		for(int ii = 0; ii < carCount; ii++) {
			cars[ii].skidEmitter.update();
			cars[ii].dustEmitter.update();
			cars[ii].step(track);
		}
		
		if(soundEnabled == true) {
			// crossfade between the two engine samples around the current rpm
			Car car = cars[0];
			float rpm = car.engineRpm;
			
			// The rpm picks a band between two samples. Example: at 2500 rpm sample 1 plays at
			// rate 1.25 and sample 2 at rate 0.833, each with a raw weight of 0.5.
			if(rpm < 1000.0f) {
				// only the lowest sample, never slower than half speed
				highPitch = Math.max(rpm / 1000.0f, 0.5f);
				lowPitch = 1.0f;
				highSoundIndex = 0;
				lowSoundIndex = -1;
				lowBlend = 0.0f;
				highBlend = 1.0f;
			}
			else if(rpm < 2000.0f) {
				highBlend = (rpm - 1000.0f) / 1000.0f;
				highPitch = rpm / 2000.0f;
				lowPitch = rpm / 1000.0f;
				highSoundIndex = 1;
				lowSoundIndex = 0;
				lowBlend = 1.0f - highBlend;
			}
			else if(rpm < 3000.0f) {
				highBlend = (rpm - 2000.0f) / 1000.0f;
				highPitch = rpm / 3000.0f;
				highSoundIndex = 2;
				lowSoundIndex = 1;
				lowBlend = 1.0f - highBlend;
				lowPitch = rpm / 2000.0f;
			}
			else if(rpm < 4000.0f) {
				highBlend = (rpm - 3000.0f) / 1000.0f;
				lowPitch = rpm / 3000.0f;
				highSoundIndex = 3;
				lowSoundIndex = 2;
				lowBlend = 1.0f - highBlend;
				highPitch = rpm / 4000.0f;
			}
			else if(rpm < 5000.0f) {
				highBlend = (rpm - 4000.0f) / 1000.0f;
				lowPitch = rpm / 4000.0f;
				highSoundIndex = 4;
				lowSoundIndex = 3;
				lowBlend = 1.0f - highBlend;
				highPitch = rpm / 5000.0f;
			}
			else if(rpm < 6000.0f) {
				highBlend = (rpm - 5000.0f) / 1000.0f;
				lowPitch = rpm / 5000.0f;
				highSoundIndex = 5;
				lowSoundIndex = 4;
				lowBlend = 1.0f - highBlend;
				highPitch = rpm / 6000.0f;
			}
			else {
				// only the highest sample, pitch clamped at twice its base rpm
				lowPitch = Math.min(rpm / 6000.0f, 2.0f);
				highPitch = 1.0f;
				highSoundIndex = -1;
				lowSoundIndex = 5;
				highBlend = 0.0f;
				lowBlend = 1.0f;
			}		
			// Each weight becomes cos((1 - w) * quarter turn), giving an equal-power crossfade.
			// For example, 1200 rpm gives raw weights 0.8 and 0.2, which become 0.95 and 0.31;
			// 2500 rpm gives 0.71 for both.
			lowBlend = 1.0f - lowBlend;
			highBlend = 1.0f - highBlend;
			lowBlend = (float)Math.cos(lowBlend * crossfadeRadians);								
			highBlend = (float)Math.cos(highBlend * crossfadeRadians);
			// Closed throttle lowers the volume to 67 percent, and full throttle leaves it at 100
			// percent.
			lowBlend = (1.0f - (1.0f - car.throttleLevel) * 0.33f) * lowBlend;
			highBlend = highBlend * (1.0f - (1.0f - car.throttleLevel) * 0.33f);
		
			// determine which tracks will remain after this update
			if(engineChannels[0] != -1) {
				if(engineChannels[0] != lowSoundIndex && engineChannels[0] != highSoundIndex) {
					// sound will not be in the mix after this update
					int unusedStream = engineStreamIds[engineChannels[0]];
					engineSoundPool.setPriority(unusedStream, 2);
					engineSoundPool.pause(unusedStream);
					engineChannels[0] = -1;
				}
			}
			if(engineChannels[1] != -1) {
				if(engineChannels[1] != lowSoundIndex && engineChannels[1] != highSoundIndex) {
					// sound will not be in the mix after this update
					int unusedStream = engineStreamIds[engineChannels[1]];
					engineSoundPool.setPriority(unusedStream, 2);
					engineSoundPool.pause(unusedStream);
					engineChannels[1] = -1;
				}
			}
					
			// if this update will use lowSoundIndex and it's not yet playing, start it.
			if(lowSoundIndex != -1) {
				// A sample plays the first time it is needed and then loops; later frames only
				// resume it and update its rate, priority and volume.
				if(engineStreamIds[lowSoundIndex] == 0) {
					engineStreamIds[lowSoundIndex] = engineSoundPool.play(engineSoundIds[lowSoundIndex], lowBlend, lowBlend, 1, -1, lowPitch);
					engineSoundPool.setLoop(engineStreamIds[lowSoundIndex], -1);
				}
				int lowStreamId = engineStreamIds[lowSoundIndex];
				engineSoundPool.resume(lowStreamId);
				engineSoundPool.setPriority(lowStreamId, 1);
				engineSoundPool.setRate(lowStreamId, lowPitch);
			
				engineSoundPool.setVolume(lowStreamId, lowBlend, lowBlend);
			}
				
			if(highSoundIndex != -1) {
				if(engineStreamIds[highSoundIndex] == 0) {					
					engineStreamIds[highSoundIndex] = engineSoundPool.play(engineSoundIds[highSoundIndex], highBlend, highBlend, 1, -1, highPitch);
					engineSoundPool.setLoop(engineStreamIds[highSoundIndex], -1);
				}
				int highStreamId = engineStreamIds[highSoundIndex];
				engineSoundPool.resume(highStreamId);
				engineSoundPool.setPriority(highStreamId, 1);
				engineSoundPool.setRate(highStreamId, highPitch);
				engineSoundPool.setVolume(highStreamId, highBlend, highBlend);
			}
		
			// maintain stream index tracking for next update
			engineChannels[0] = lowSoundIndex;
			engineChannels[1] = highSoundIndex;
		}
		// transform[13] is the car's height. Falling below the track's minValue sends it back to
		// the last saved checkpoint pose.
		if(cars[0].transform[13] < currentTrack.minValue) {
			resetCar();
		}
	}

	/**
	 * Appends one 26-float ghost frame for the player car while room is left. The limit 169000 -
	 * 26 means the last frame written ends inside the buffer.
	 */
	private void recordFrame() {
		if(recordBuffer != null && recordLength < 1000 * 169 - 26) { // space for one more frame of 26 floats
			// only the first car is recorded
			int ii;

			for(ii = 0; ii < 16; ii++) {
				float element = cars[0].transform[ii];
				recordBuffer[recordLength++] = element; 
			}
			for(ii = 0; ii < 4; ii++) {
				recordBuffer[recordLength++] = cars[0].wheels[ii].mExten;
			}
			for(ii = 0; ii < 4; ii++) {
				recordBuffer[recordLength++] = cars[0].wheels[ii].spinAngle;
			}
			for(ii = 0; ii < 2; ii++) {
				recordBuffer[recordLength++] = cars[0].wheels[ii].yawAngle;
			}
		}
	}

	/**
	 * Copies the finished race recording into the playback buffer, which becomes the new ghost.
	 */
	private void saveReplay() {
		if(recordBuffer != null && replayBuffer != null) {
			for(int ii = 0; ii < recordLength; ii++) {
				replayBuffer[ii] = recordBuffer[ii];
			}	
			replayLength = recordLength;
		}
	}

	/**
	 * Reads one 26-float frame in the same order recordFrame writes it. Callers check
	 * replayPosition < replayLength first.
	 */
	private void playbackFrame() {
		if(replayBuffer != null) {
			int ii;
			
			for(ii = 0; ii < 16; ii++) {
				replayMesh.transform[ii] = replayBuffer[replayPosition++];
			}
			for(ii = 0; ii < 4; ii++) {
				replayMesh.wheels[ii].mExten = replayBuffer[replayPosition++];
			}
			for(ii = 0; ii < 4; ii++) {
				replayMesh.wheels[ii].spinAngle = replayBuffer[replayPosition++];
			}
			for(ii = 0; ii < 2; ii++) {
				replayMesh.wheels[ii].yawAngle = replayBuffer[replayPosition++];
			}
			// Wheel world positions and ground contacts are recomputed from the ghost body pose
			// read above.
			for(ii = 0; ii < 4; ii++) {
				replayMesh.wheels[ii].updateAbsolute(replayMesh.transform);
				replayMesh.wheels[ii].computeContact(replayMesh.transform);
			}
		}
	}

	/**
	 * Frees GL resources only; the slots and textureCount stay as they are.
	 */
	private void releaseTextures() {
		for(int ii = 0; ii < textureCount; ii++) {
			textures[ii].release(glContext);
		}
	}

	/**
	 * Returns the player car to the last checkpoint pose at rest and sets the follow camera's
	 * cooldown to 0.
	 */
	private void resetCar() {
		Car carToReset = cars[0];

		for(int jj = 0; jj < 16; jj++) {
			carToReset.transform[jj] = savedCarMatrix[jj];
		}

		carToReset.integrate();

		VectorMath.setZero(carToReset.spinVelocity);
		VectorMath.setZero(carToReset.tiltVelocity);
		// followCamera is reset here, even when the heart camera is standing in for it.
		followCamera.cooldown = 0;
	}

	/**
	 * Handles at most one released key per frame: delete, end or a character. End inserts the race
	 * into both score tables, writes the tables to a private file and shows LIST_HIGH_SCORES.
	 */
	private void handleNameInput() {
		for(int ii = 0; ii < 39; ii++) {
			if(letterButtons.regions[ii].isReleased() == true) {
				// Key 29 is delete and removes the last character if there is one.
				if(ii == 29) { // del
					if(playerName.length() > 0) {
						playerName = playerName.substring(0, playerName.length() - 1);
					}
				}
				else if(ii == 38) { // end
					int bestLap = Math.min(Math.min(lapTicks[0], lapTicks[1]), lapTicks[2]);
					
					int totalTime = lapTicks[0] + lapTicks[1] + lapTicks[2];
					
					// The result goes in front of the first slower entry, and the rest shift down
					// by one. For example, 1350 in [1300,1320,1360,1440,1920] gives
					// [1300,1320,1350,1360,1440], with rank 2 highlighted. A result slower than
					// every entry is not inserted.
					for(int jj = 0; jj < 5; jj++) {
						if(bestLap < currentTrack.scoreTimes[jj]) {
							// insert
							for(int kk = 4; kk > jj; kk--) {
								currentTrack.scoreTimes[kk] = currentTrack.scoreTimes[kk - 1];
								currentTrack.scoreNames[kk] = currentTrack.scoreNames[kk - 1];
							}
							currentTrack.scoreTimes[jj] = bestLap;
							currentTrack.scoreNames[jj] = playerName;
							bestLapRank = jj;
							break;
						}
					}
					for(int jj = 0; jj < 5; jj++) {
						if(totalTime < currentTrack.topScoreTimes[jj]) {
							// insert
							for(int kk = 4; kk > jj; kk--) {
								currentTrack.topScoreTimes[kk] = currentTrack.topScoreTimes[kk - 1];
								currentTrack.topScoreNames[kk] = currentTrack.topScoreNames[kk - 1];
							}
							currentTrack.topScoreTimes[jj] = totalTime;
							currentTrack.topScoreNames[jj] = playerName;
							bestTimeRank = jj;
							break;
						}
					}
					
					// The file is named after the track, such as "jumpy__high_scores.txt", and
					// opened private to the app.
					DataOutputStream out = null;
					FileOutputStream outFile = null;
					
					try {
						String trackFileString = currentTrack.name;
						trackFileString = String.format("%s__high_scores.txt", trackFileString);
						outFile = activity.openFileOutput(trackFileString, Context.MODE_PRIVATE);
						out = new DataOutputStream(outFile);
					} catch (FileNotFoundException e) {
						Log.e("BBRally", "could not open scores file for writing");
						e.printStackTrace();
					}

					try {
						// Each entry is written as an int time, an int name length and the name
						// bytes: five lap entries first, then five total entries.
						for(int jj = 0; jj < 5; jj++) {
							out.writeInt(currentTrack.scoreTimes[jj]);
							out.writeInt(currentTrack.scoreNames[jj].length());
							out.writeBytes(currentTrack.scoreNames[jj]);
						}
						for(int jj = 0; jj < 5; jj++) {
							out.writeInt(currentTrack.topScoreTimes[jj]);
							out.writeInt(currentTrack.topScoreNames[jj].length());
							out.writeBytes(currentTrack.topScoreNames[jj]);
						}
					} catch (IOException e) {
						Log.e("BBRally", "could not write to scores file");
						e.printStackTrace();
					}
					try {
						outFile.close();
					} catch (IOException e) {
						Log.e("BBRally", "could not close scores file");
						e.printStackTrace();
					}
					state = LIST_HIGH_SCORES;
				}
				else {
					// Keys 0 to 37 map to characters of this string by index, and names stop at
					// six characters.
					if(playerName.length() < 6) {
						String key = "1234567890QWERTYUIOPASDFGHJKL.ZXCVBNM .";
						String nextKey = key.substring(ii, ii + 1);
						playerName = playerName.concat(nextKey);
					}
				}
				
				// The handled key is reset so the same release isn't read again next frame.
				letterButtons.regions[ii].setState(0);
				break;
			}
		}												
	}

	/**
	 * Opens the store page named by a market URI through an ACTION_VIEW intent.
	 */
	private void openProMarket() {
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=com.example.bbrallypro"));
		activity.startActivity(intent);
	}

	/**
	 * Saves the player car's pose as the checkpoint resetCar returns to.
	 */
	private void saveCarMatrix() {
		for(int ii = 0; ii < 16; ii++) {
		 	savedCarMatrix[ii] = cars[0].transform[ii];
		}
	}

	/**
	 * Close camera for the Heart modes, with zero zoom and heavy damping.
	 */
	private static Player createHeartCamera() {
		Player newCamera = new Player(0.5f, 0.0f, -5.0f, -20.0f);

		newCamera.minDistance = 0.1f;
		newCamera.pushFactor = 0.9f;
		newCamera.damping = 0.9f;
		newCamera.zoom = 0.0f;
		newCamera.eyeHeight = 0.75f;
		newCamera.turnSpeed = 1.0f;
				
		return newCamera;
	}

	private static Player createTailCamera() {
		Player newCamera = new Player(3.5f, 0.0f, -5.0f, -20.0f);
				
		return newCamera;
	}

	/**
	 * The menu camera turns slowly by itself (autoSpin).
	 */
	private static FrontendCamera createPitCamera() {
		FrontendCamera newCamera = new FrontendCamera(23.0f);
		newCamera.autoSpin = 0.1f;
		return newCamera;
	}

	/**
	 * Writes all usage counters back to the same preferences the constructor reads. Seconds are
	 * stored as int, and commit() writes synchronously.
	 */
	public final void saveCounters() {
		SharedPreferences prefs = activity.getSharedPreferences("local_counters.txt", 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("invocations", invocations);
		editor.putInt("race_starts", raceStarts);
		editor.putInt("total_laps", totalLaps);
		editor.putInt("total_seconds", (int)totalSeconds);
		editor.putInt("invocations_last", invocationsLast);
		editor.putInt("race_starts_last", raceStartsLast);
		editor.putInt("total_laps_last", totalLapsLast);
		editor.putInt("total_seconds_last", (int)totalSecondsLast);
		editor.commit();
	}

	/**
	 * Called when a TrackLoader finishes. It clears the loader and the trackLoading flag and tells
	 * licenseState to pause or resume depending on whether the loaded track is jumpy.
	 */
	public final void onTrackLoaded(Track t) {
		if(activity.isFinishing() == false) {
			if(t == null) {
				Log.e("BBRally", "null track");
				activity.finish();
			}
			trackLoader = null;
			trackLoading = false;
			if(t.name.equalsIgnoreCase("jumpy")) {
				licenseState.onPause();
			}
			else {
				licenseState.onResume();
			}
		}
	}

	/**
	 * Takes the loaded resources into the renderer and finishes setup. Cars, textures and fonts go
	 * into their arrays, buttons and keyboard keys get textures, the player car and ghost wheels
	 * are configured, and the default physics values are saved. The state becomes MENU_STATE, and
	 * the saved layout and camera settings are applied.
	 */
	public final void applyLoadResult(LoadResult result) {
		if(result != null) {
			// loadTracks must run first because it creates the button sets filled below.
			if(state == UNINITIALIZED) {
				loadTracks();
			}
			for(int ii = 0; ii < result.cars.size(); ii++) {
				Car nextCar = result.cars.get(ii);
				nextCar.hapticView = surfaceView;
				if(nextCar == null) {
					Log.e("BBRally", "Null physiObj");
					activity.finish();
				}
				// Cars beyond MAX_PHYSI_OBJS - 1 are logged and dropped.
				if(carCount + 1 < MAX_PHYSI_OBJS) {
					cars[carCount++] = nextCar;
				}
				else {
					Log.e("BBRally", "NO ROOM FOR ANY MORE OBJECTS. INCREASE MAX_PHYSI_OBJS!");
				}
			}
			replayMesh = result.ghostCar;
			for(int ii = 0; ii < result.textures.size(); ii++) {
				Texture nextTexture = result.textures.get(ii);
				if(nextTexture == null) {
					Log.e("BBRally", "Null Texture");
					activity.finish();
				}
				// Too many textures ends the activity; too many fonts are only logged.
				if(textureCount + 1 < MAX_TEXTURES) {
					textures[textureCount++] = nextTexture;
				}
				else {
					Log.e("BBRally", "NO ROOM FOR ANY MORE TEXTURES. INCREASE MAX_TEXTURES!");
					activity.finish();
				}
			}
			for(int ii = 0; ii < result.fonts.size(); ii++) {
				FontRenderer nextFont = result.fonts.get(ii);
				if(nextFont == null) {
					Log.e("BBRally", "Null font");
					activity.finish();
				}
				if(fontCount + 1 < MAX_FONTS) {
					fonts[fontCount++] = nextFont;
				}
				else {
					Log.e("BBRally", "NO ROOM FOR ANY MORE FONTS. INCREASE MAX_FONTS!");
				}
			}
			// Region order matches onDrawFrame: 0 throttle, 1 brake, 2 smoke, 3 reset, 4
			// handbrake.
			gameButtons.regions[0].normalTexture = findTexture("buttons/common/up_normal_texture.dat");
			gameButtons.regions[0].pressedTexture = findTexture("buttons/common/up_active_texture.dat");
			gameButtons.regions[1].normalTexture = findTexture("buttons/common/down_normal_texture.dat");
			gameButtons.regions[1].pressedTexture = findTexture("buttons/common/down_active_texture.dat");
			gameButtons.regions[2].normalTexture = findTexture("buttons/ingame/flip_normal_texture.dat");
			gameButtons.regions[2].pressedTexture = findTexture("buttons/ingame/flip_active_texture.dat");
			gameButtons.regions[3].normalTexture = findTexture("buttons/ingame/flag_normal_texture.dat");
			gameButtons.regions[3].pressedTexture = findTexture("buttons/ingame/flag_active_texture.dat");
			gameButtons.regions[4].normalTexture = findTexture("buttons/ingame/handbrake_normal_texture.dat");
			gameButtons.regions[4].pressedTexture = findTexture("buttons/ingame/handbrake_active_texture.dat");
			difficultyButtons.regions[0].normalTexture = findTexture("buttons/difficulty/easy_normal_texture.dat");
			difficultyButtons.regions[0].pressedTexture = findTexture("buttons/difficulty/easy_active_texture.dat");
			difficultyButtons.regions[1].normalTexture = findTexture("buttons/difficulty/pro_normal_texture.dat");
			difficultyButtons.regions[1].pressedTexture = findTexture("buttons/difficulty/pro_active_texture.dat");
			difficultyButtons.regions[2].normalTexture = findTexture("buttons/difficulty/nuts_normal_texture.dat");
			difficultyButtons.regions[2].pressedTexture = findTexture("buttons/difficulty/nuts_active_texture.dat");
			// Lite screen textures come through licenseState.selectItem, which gets the same
			// texture list.
			liteButtons.regions[0].normalTexture = licenseState.selectItem(textures, textureCount, "lite/rate_normal_texture.dat");
			liteButtons.regions[0].pressedTexture = licenseState.selectItem(textures, textureCount, "lite/rate_active_texture.dat");			
			liteButtons.regions[1].normalTexture = licenseState.selectItem(textures, textureCount, "lite/playlite_normal_texture.dat");
			liteButtons.regions[1].pressedTexture = licenseState.selectItem(textures, textureCount, "lite/playlite_active_texture.dat");
			liteButtons.regions[1].disabledTexture = licenseState.selectItem(textures, textureCount, "lite/playlite_disabled_texture.dat");
			trackButtons.regions[0].normalTexture = findTexture("buttons/common/left_normal_texture.dat");
			trackButtons.regions[0].pressedTexture = findTexture("buttons/common/left_active_texture.dat");
			trackButtons.regions[1].normalTexture = findTexture("buttons/common/right_normal_texture.dat");
			trackButtons.regions[1].pressedTexture = findTexture("buttons/common/right_active_texture.dat");
			trackButtons.regions[2].normalTexture = findTexture("buttons/track_select/select_normal_texture.dat");
			trackButtons.regions[2].pressedTexture = findTexture("buttons/track_select/select_active_texture.dat");
			titleButtons.regions[0].normalTexture = findTexture("title_screen/play_normal_texture.dat");
			titleButtons.regions[0].pressedTexture = findTexture("title_screen/play_active_texture.dat");
			titleButtons.regions[1].normalTexture = findTexture("title_screen/high_scores_normal_texture.dat");
			titleButtons.regions[1].pressedTexture = findTexture("title_screen/high_scores_active_texture.dat");
			titleButtons.regions[2].normalTexture = findTexture("title_screen/credits_normal_texture.dat");
			titleButtons.regions[2].pressedTexture = findTexture("title_screen/credits_active_texture.dat");
			int ii;		
			// Key images are glyphs of the fonts, with fonts[0] for normal and fonts[1] for
			// pressed. Keys 20 to 28 take A to L, and 30 to 37 take Z to M and space.
			for(ii = 0; ii < 10; ii++) {
				letterButtons.regions[ii].normalTexture = fonts[0].glyphs["1234567890".charAt(ii)];
				letterButtons.regions[ii].pressedTexture = fonts[1].glyphs["1234567890".charAt(ii)];
			}
			for(ii = 0; ii < 10; ii++) {
				letterButtons.regions[ii + 10].normalTexture = fonts[0].glyphs["QWERTYUIOP".charAt(ii)];
				letterButtons.regions[ii + 10].pressedTexture = fonts[1].glyphs["QWERTYUIOP".charAt(ii)];
			}		
			for(ii = 0; ii < 9; ii++) {
				letterButtons.regions[ii + 20].normalTexture = fonts[0].glyphs["ASDFGHJKL.".charAt(ii)];
				letterButtons.regions[ii + 20].pressedTexture = fonts[1].glyphs["ASDFGHJKL.".charAt(ii)];
			}
			// Delete and end keys use glyph slots 256 and 257, past the character codes.
			letterButtons.regions[29].normalTexture = fonts[0].glyphs[256];
			letterButtons.regions[29].pressedTexture = fonts[1].glyphs[256];
			for(ii = 0; ii < 8; ii++) {
				letterButtons.regions[ii + 30].normalTexture = fonts[0].glyphs["ZXCVBNM .".charAt(ii)];
				letterButtons.regions[ii + 30].pressedTexture = fonts[1].glyphs["ZXCVBNM .".charAt(ii)];
			}
			letterButtons.regions[38].normalTexture = fonts[0].glyphs[257];
			letterButtons.regions[38].pressedTexture = fonts[1].glyphs[257];
		
			// score lists need back, forward buttons
			arrowButtons.regions[0].normalTexture = findTexture("buttons/common/left_normal_texture.dat");
			arrowButtons.regions[0].pressedTexture = findTexture("buttons/common/left_active_texture.dat");
			arrowButtons.regions[1].normalTexture = findTexture("buttons/common/right_normal_texture.dat");
			arrowButtons.regions[1].pressedTexture = findTexture("buttons/common/right_active_texture.dat");
			exitButtons.regions[0].normalTexture = findTexture("buttons/common/yes_normal_texture.dat");
			exitButtons.regions[0].pressedTexture = findTexture("buttons/common/yes_active_texture.dat");
			exitButtons.regions[1].normalTexture = findTexture("buttons/common/no_normal_texture.dat");
			exitButtons.regions[1].pressedTexture = findTexture("buttons/common/no_active_texture.dat");
			quitButtons.regions[0].normalTexture = findTexture("buttons/common/yes_normal_texture.dat");
			quitButtons.regions[0].pressedTexture = findTexture("buttons/common/yes_active_texture.dat");
			quitButtons.regions[1].normalTexture = findTexture("buttons/common/no_normal_texture.dat");
			quitButtons.regions[1].pressedTexture = findTexture("buttons/common/no_active_texture.dat");
		

			cars[0].skidEmitter.texture = findTexture("puff_texture.dat");
			cars[0].dustEmitter.texture = findTexture("puff_texture.dat");

			// physics params
			PhysicsParams params = new PhysicsParams();
			params.friction = 0.8f;
			params.suspensionStiffness = 1000.0f;
			params.driveMode = 0;
			params.springStiffness = 20000.0f;
			params.springDamping = 400000.0f;
			params.wheelRadius = 0.3115f;
			params.wheelX = 0.7f;
			params.wheelY = 0.2f;
			params.wheelFrontZ = 0.98f;
			params.wheelRearZ = -1.24f;
			params.axleX = 0.4f;
			params.axleY = -0.8f;
			params.axleZ = 0.1f;
			params.axleScale = 0.5f;
			params.tireStiffness = 65000.0f;
			params.tireDamping = 2.5f;
			params.tireExponent = 1.5f;
			params.dragRange[0] = 30.0f;
			params.dragRange[1] = 10.0f;
			params.dragSpeedRange[0] = 5.0f;
			params.dragSpeedRange[1] = 50.0f;
			params.gripRange[0] = 0.100f;
			params.gripRange[1] = 0.090f;
			params.gripSpeedRange[0] = 5.0f;
			params.gripSpeedRange[1] = 50.0f;
			cars[0].configure(params);

			// ghost mesh "car"
			GhostCar ghost = replayMesh;
			VectorMath.set(ghost.mountPoint, -params.wheelX, params.wheelY, params.wheelFrontZ);
			VectorMath.set(ghost.axis, -params.axleX, params.axleY, params.axleZ);
			VectorMath.normalizeTo(ghost.axis, params.axleScale);
			ghost.wheels[0].init(ghost.mountPoint, ghost.axis, params.springStiffness, params.springDamping, params.wheelRadius, params.tireStiffness, params.tireDamping, params.tireExponent);
			VectorMath.set(ghost.mountPoint, params.wheelX, params.wheelY, params.wheelFrontZ);
			VectorMath.set(ghost.axis, params.axleX, params.axleY, params.axleZ);
			VectorMath.normalizeTo(ghost.axis, params.axleScale);
			ghost.wheels[1].init(ghost.mountPoint, ghost.axis, params.springStiffness, params.springDamping, params.wheelRadius, params.tireStiffness, params.tireDamping, params.tireExponent);
			VectorMath.set(ghost.mountPoint, -params.wheelX, params.wheelY, params.wheelRearZ);
			VectorMath.set(ghost.axis, -params.axleX, params.axleY, -params.axleZ);
			VectorMath.normalizeTo(ghost.axis, params.axleScale);
			ghost.wheels[2].init(ghost.mountPoint, ghost.axis, params.springStiffness, params.springDamping, params.wheelRadius, params.tireStiffness, params.tireDamping, params.tireExponent);
			VectorMath.set(ghost.mountPoint, params.wheelX, params.wheelY, params.wheelRearZ);
			VectorMath.set(ghost.axis, params.axleX, params.axleY, -params.axleZ);
			VectorMath.normalizeTo(ghost.axis, params.axleScale);
			ghost.wheels[3].init(ghost.mountPoint, ghost.axis, params.springStiffness, params.springDamping, params.wheelRadius, params.tireStiffness, params.tireDamping, params.tireExponent);
			
			// The camera gets one update while the car has a z spin of 5; the spin is zero again
			// before the menu starts.
			VectorMath.set(cars[0].spinVelocity, 0.0f, 0.0f, 5.0f);
			camera.update(cameraTarget, cars[0]);
			VectorMath.set(cars[0].spinVelocity, 0.0f, 0.0f, 0.0f);
			state = MENU_STATE;
			frontendMesh = result.frontendMesh;
			clouds = result.cloudNode;
			// The player car's configured wheel and body values are stored in
			// "default_settings.txt".
			int mod = (int)cars[0].wheels[0].mOffsetX;
			int damp = (int)cars[0].wheels[0].mOffsetY;
			float len = cars[0].wheels[0].naturalLength;
			float gripScale = cars[0].wheels[0].falloffScale;
			float torqueMod = cars[0].torqueDamping;
			int gravity = (int)cars[0].gravityScale;

			// store the default physics parameters
			SharedPreferences defaults = activity.getSharedPreferences("default_settings.txt", 0);
			SharedPreferences.Editor editor = defaults.edit();
			editor.putInt("mod", mod);
			editor.putInt("damp", damp);
			editor.putFloat("len", len);
			editor.putFloat("grip_scale", gripScale);
			editor.putFloat("torque_mod", torqueMod);
			editor.putInt("gravity", gravity);
			editor.commit();
			
			// also load user settings
			SharedPreferences settings = activity.getSharedPreferences("display_settings.txt", 0);
			// Layout and camera come from the "display_settings.txt" preferences, defaulting to
			// "Left Reversed" and "Tail".
			setLayout(settings.getString("layout", "Left Reversed"));

			setCamera(settings.getString("camera", "Tail"), true);
		}
	}

	/**
	 * Posts a LongToastRunnable to uiHandler, so callers on the GL thread never touch the UI
	 * directly.
	 */
	public final void showToast(String text) {
		LongToastRunnable toaster = new LongToastRunnable(this, text);
		uiHandler.post(toaster);
	}

	/**
	 * Any name containing "Heart" selects the heart camera and "Tail" selects the tail camera;
	 * unknown names are logged and change nothing. When newConfig is true, the chosen camera is
	 * built again.
	 */
	public final void setCamera(String viewMode, boolean newConfig) {
		if(viewMode.contains("Heart")) {
			cameraMode = viewMode;
			if(newConfig) {
				heartCamera = createHeartCamera();
			}
			followCamera = heartCamera;
		}
		else if(viewMode.equalsIgnoreCase("Tail")) {
			cameraMode = viewMode;
			if(newConfig) {
				tailCamera = createTailCamera();
			}
			followCamera = tailCamera;
		}
		else {
			Log.e("BBRally", String.format("Unknown camera type %s", viewMode));
		}
	}
	
	/**
	 * Presses every region under the touch and records the finger that pressed it. In a race, a
	 * touch that hits no region opens the store page when licenseState.isPro() is true.
	 */
	public final void handleTaps(ScreenButton[] regions, int fingerIndex, float mx, float my) {
		if(regions != null) {
			// Touch y runs down from the top while the HUD projection runs up from the bottom, so
			// y is flipped.
			my = screenHeight - my;
			boolean handled = false;
			for(int ii = 0; ii < regions.length; ii++) {
				if(regions[ii].contains(mx, my) == 1) {
					regions[ii].setState(1);
					regions[ii].index = fingerIndex;
					handled = true;
				}
			}
			
			if(state == IN_RACE && handled == false && licenseState.isPro() == true) {
				openProMarket();
			}
		}
	}
	
	/**
	 * Presses regions the finger moves onto, and releases pressed regions owned by this finger
	 * once it leaves them. A drag that neither hits nor holds a region is passed to the camera as
	 * a kick from the previous position.
	 */
	public final void handleDrag(ScreenButton[] regions, int fingerIndex, float mx, float my, float previousX, float previousY) {
		if(regions != null) {
			my = screenHeight - my;
			boolean missedAll = true;
			for(int ii = 0; ii < regions.length; ii++) {
				if(regions[ii].contains(mx, my) == 1) {
					regions[ii].setState(1);
					regions[ii].index = fingerIndex;
					missedAll = false;
				}
			}
			// A region this finger still holds counts as handled even when the finger has just
			// left it, so the camera isn't kicked.
			for(int ii = 0; ii < regions.length; ii++) {
				if(regions[ii].isPressed() == true && regions[ii].index == fingerIndex) {
					if(regions[ii].contains(mx, my) == 0){
						regions[ii].setState(0);
						regions[ii].index = -1;
					}
					missedAll = false;
				}
			}
			if(missedAll == true) {
				camera.kick(previousX, previousY);
			}
		}
	}

	/**
	 * Starts the span that accumulatePlayTime adds to totalSeconds.
	 */
	public final void markRaceStart() {
		sessionStartMillis = System.currentTimeMillis();
	}
	
	
	/**
	 * Places the five race buttons and the dashboard for a named layout. Reversed variants swap
	 * the throttle and brake regions, and Bottom Reversed swaps throttle and handbrake; Right
	 * layouts move the dashboard to the left edge. Unknown names are logged and change nothing.
	 */
	public final void setLayout(String layoutString) {
		if(layoutString.equalsIgnoreCase("Left Normal")) {
			layout = layoutString;
			gameButtons.regions[1].setBounds(0, 0, scaleX(128), scaleY(128));
			gameButtons.regions[0].setBounds(0, scaleY(302), scaleX(128), scaleY(430));
			gameButtons.regions[2].setBounds(scaleX(700), scaleY(160), scaleX(764), scaleY(224));
			gameButtons.regions[3].setBounds(scaleX(700), scaleY(232), scaleX(764), scaleY(296));
			gameButtons.regions[4].setBounds(0, scaleY(151), scaleX(128), scaleY(279));
			setDashOrigin(scaleX(724), scaleY(80));
		}
		else if(layoutString.equalsIgnoreCase("Left Reversed")) {
			layout = layoutString;
			gameButtons.regions[0].setBounds(0, 0, scaleX(128), scaleY(128));
			gameButtons.regions[1].setBounds(0, scaleY(302), scaleX(128), scaleY(430));
			gameButtons.regions[2].setBounds(scaleX(700), scaleY(160), scaleX(764), scaleY(224));
			gameButtons.regions[3].setBounds(scaleX(700), scaleY(232), scaleX(764), scaleY(296));
			gameButtons.regions[4].setBounds(0, scaleY(151), scaleX(128), scaleY(279));
			setDashOrigin(scaleX(724), scaleY(80));
		}
		else if(layoutString.equalsIgnoreCase("Right Normal")) {
			layout = layoutString;
			gameButtons.regions[1].setBounds(scaleX(666), 0, scaleX(794), scaleY(128));
			gameButtons.regions[0].setBounds(scaleX(666), scaleY(302), scaleX(794), scaleY(430));
			gameButtons.regions[2].setBounds(0, scaleY(160), scaleX(64), scaleY(224));
			gameButtons.regions[3].setBounds(0, scaleY(232), scaleX(64), scaleY(296));
			gameButtons.regions[4].setBounds(scaleX(666), scaleY(151), scaleX(794), scaleY(279));
			setDashOrigin(scaleX(70), scaleY(80));
		}
		else if(layoutString.equalsIgnoreCase("Right Reversed")) {
			layout = layoutString;
			gameButtons.regions[0].setBounds(scaleX(666), 0, scaleX(794), scaleY(128));
			gameButtons.regions[1].setBounds(scaleX(666), scaleY(302), scaleX(794), scaleY(430));
			gameButtons.regions[2].setBounds(0, scaleY(160), scaleX(64), scaleY(224));
			gameButtons.regions[3].setBounds(0, scaleY(232), scaleX(64), scaleY(296));
			gameButtons.regions[4].setBounds(scaleX(666), scaleY(151), scaleX(794), scaleY(279));
			setDashOrigin(scaleX(70), scaleY(80));
		}
		else if(layoutString.equalsIgnoreCase("Bottom Normal")) {
			layout = layoutString;
			gameButtons.regions[0].setBounds(scaleY(450), 0, scaleY(578), scaleY(128));
			gameButtons.regions[1].setBounds(scaleY(225), 0, scaleY(353), scaleY(128));
			gameButtons.regions[2].setBounds(scaleX(700), scaleY(160), scaleX(764), scaleY(224));
			gameButtons.regions[3].setBounds(scaleX(700), scaleY(232), scaleX(764), scaleY(296));
			gameButtons.regions[4].setBounds(0, 0, scaleX(128), scaleY(128));
			setDashOrigin(scaleX(724), scaleY(80));
		}
		else if(layoutString.equalsIgnoreCase("Bottom Reversed")) {
			layout = layoutString;
			gameButtons.regions[4].setBounds(scaleY(450), 0, scaleY(578), scaleY(128));
			gameButtons.regions[1].setBounds(scaleY(225), 0, scaleY(353), scaleY(128));
			gameButtons.regions[2].setBounds(scaleX(700), scaleY(160), scaleX(764), scaleY(224));
			gameButtons.regions[3].setBounds(scaleX(700), scaleY(232), scaleX(764), scaleY(296));
			gameButtons.regions[0].setBounds(0, 0, scaleX(128), scaleY(128));
			setDashOrigin(scaleX(724), scaleY(80));
		}
		else {
			Log.e("BBRally", String.format("Unknown layout %s", layoutString));
		}
		
	}
	
	/**
	 * Adds whole seconds since sessionStartMillis. For example, 95,400 ms adds 95 seconds, and the
	 * 400 ms are dropped.
	 */
	public final void accumulatePlayTime() {
		long now = System.currentTimeMillis();
		totalSeconds += (now - sessionStartMillis) / 1000;
	}

	/**
	 * Counterpart of the lazy registration in updateFrame.
	 */
	public final void unregisterSensor() {
		if(accelerometerSensor != null) {
			sensorManager.unregisterListener(accelerometer, accelerometerSensor);
		}		
	}

	/**
	 * Pauses the menu loop and the engine streams without releasing them, so playback can resume
	 * later.
	 */
	public final void onPause() {
		if(plinkSoundPool != null) {
			if(plinkStreamId != 0) {
				plinkSoundPool.pause(plinkStreamId);
			}
		}
		pauseEngineSounds();
	}

	/**
	 * Releases both sound pools; the next frame loads whichever one its state needs again.
	 */
	public final void silenceAudio() {
		setPlinkSound(false);
		setEngineSounds(false);
	}

	/**
	 * True once the best saved lap on the first track beats that track's built-in top lap. For
	 * example, 1290 ticks against 1300 on jumpy.
	 */
	public final boolean hasBeatenFirstTrack() {
		return tracks.get(0).scoreTimes[0] < tracks.get(0).ghostCount;
	}

	/**
	 * Requires at least three tracks and checks the first three.
	 */
	public final boolean hasBeatenAllTracks() {
		return tracks.get(0).scoreTimes[0] < tracks.get(0).ghostCount
				&& tracks.get(1).scoreTimes[0] < tracks.get(1).ghostCount
				&& tracks.get(2).scoreTimes[0] < tracks.get(2).ghostCount;
	}

	/**
	 * Puts the player car at rest at (0,2,0) and saves that pose as the first checkpoint. It also
	 * restarts lap timing at waypoint 1, builds new cameras, clears the recording, rewinds the
	 * ghost to the start, and counts a race start.
	 */
	public final void resetRace() {
		Car car = cars[0];
		Matrix.setIdentityM(car.transform, 0);
		Matrix.translateM(car.transform, 0, 0.0f, 2.0f, 0.0f);
		car.integrate();
		
		VectorMath.setZero(car.spinVelocity);
		VectorMath.setZero(car.tiltVelocity);	
		saveCarMatrix();
		lapsDone = 0;
		checkpointIndex = 1;
		// One tick counter per scored lap of the current track.
		lapTicks = new int[currentTrack.scoreCount];
		for(int ii = 0; ii < currentTrack.scoreCount; ii++){
			lapTicks[ii] = 0;
		}
		newBestLap = false;				
		pitCamera = createPitCamera();
		setCamera(cameraMode, true);
		recordLength = 0;
		replayPosition = 0;
		replayPaused = false;
		raceStarts += 1;
	}

	/**
	 * Tears everything down: audio, then GL resources through the last stored glContext, then
	 * tracks, the loader, buffers, cameras and buttons. Every reference is nulled, so the renderer
	 * can't be used afterwards.
	 */
	public final void release() {
		setEngineSounds(false);
		setPlinkSound(false);
		for(int ii = 0; ii < textureCount; ii++) {
			textures[ii].release(glContext);
			textures[ii] = null;
		}
		textures = null;
		for(int ii = 0; ii < fontCount; ii++) {
			fonts[ii].release(glContext);
			fonts[ii] = null;
		}
		fonts = null;
		for(int ii = 0; ii < carCount; ii++) {
			cars[ii].releaseMesh(glContext);
			cars[ii] = null;
		}
		cars = null;
		// Tracks are released and removed from the front until the list is empty.
		while(tracks.isEmpty() == false) {
			tracks.get(0).release(glContext);
			tracks.remove(0);
		}
		tracks = null;
		if(trackLoader != null) {
			trackLoader.release();
			trackLoader = null;
		}
		recordBuffer = null;
		replayBuffer = null;
		lapLabelBuffers = null;
		lapTimeBuffers = null;
		
		camera = null;
		followCamera = null;
		pitCamera = null;
		uiHandler = null;
		
		if(titleButtons != null) {
			titleButtons.clear();
			gameButtons.clear();
			difficultyButtons.clear();
			liteButtons.clear();
			trackButtons.clear();
			letterButtons.clear();
			arrowButtons.clear();
			creditButtons.clear();
			exitButtons.clear();
			quitButtons.clear();
			titleButtons = null;
			gameButtons = null;
			difficultyButtons = null;
			liteButtons = null;
			trackButtons = null;
			letterButtons = null;
			arrowButtons = null;
			creditButtons = null;
			exitButtons = null;
			quitButtons = null;
		}
		
		carPosition = null;
	}

	public final String getCameraMode() {
		return cameraMode;
	}

	public final String getLayout() {
		return layout;
	}

	/**
	 * Entry point for each frame. It stores the GL context, runs loadTracks on the first frame,
	 * loads either the menu sound or the engine pool for the state, then handles the current
	 * state's input and transitions before calling updateFrame. Engine streams are paused in every
	 * state except IN_RACE.
	 */
	@Override
	public void onDrawFrame(GL10 gl) {
		// The latest context is kept for release calls made outside onDrawFrame.
		glContext = gl;
		
		if(state == UNINITIALIZED) {
			Log.e("BBRally", "mState = UNINITIALISED");
			loadTracks();
		}
		
		// Listed states play the menu loop; all others, including ENTER_NAME and LIST_HIGH_SCORES,
		// keep the engine pool loaded instead.
		if(state == MENU_STATE || state == TRACK_SELECT || state == DIFFICULTY_SELECT || state == LIST_BEST_SCORES || state == SCROLL_CREDITS) {
			setEngineSounds(false);
			setPlinkSound(true);
		}
		else {
			setPlinkSound(false);
			setEngineSounds(true);
		}
		
		switch(state) {
			case INITIALIZING: // waiting for resources
			break;
			case LOADING_TRACK:
				drawStatusLines(gl);
				// The race starts only after onTrackLoaded has cleared trackLoading.
				if(trackLoading == false) { // track loader has finished
					state = IN_RACE;
					resetRace();
				}
			break;
			case MENU_STATE:
				camera = pitCamera;
				
				// Only one title button is handled per frame, and each is reset to state 0 after
				// its release is read.
				if(titleButtons.regions[0].isReleased()) {
					state = TRACK_SELECT;

					if(licenseState.isSupported() == true) {
						accumulatePlayTime();
						sessionStartMillis = System.currentTimeMillis();
						// When licenseState.isSupported() is true and 1800 seconds have passed
						// since the last reminder, the reminder screen comes before track select.
						// For example, 1900 s against 0 shows "31 MINUTES", and the next reminder
						// comes at 3700 s.
						if(totalSeconds >= totalSecondsLast + reminderIntervalSeconds) {
							state = OFFER_LITE_FEATURES;
							reminderText = String.format("THE GAME HAS RUN FOR %d MINUTES.", Long.valueOf(totalSeconds / 60));
							totalSecondsLast = totalSeconds;
							reminderFrames = 80;
						}
					}
					titleButtons.regions[0].setState(0);
				}
				else if(titleButtons.regions[1].isReleased()) {
					state = LIST_BEST_SCORES;
					titleButtons.regions[1].setState(0);
				}
				else if(titleButtons.regions[2].isReleased()) {
					state = SCROLL_CREDITS;
					titleButtons.regions[2].setState(0);
				}
				else if(backPressed == true) {
					state = CONFIRM_EXIT;
					backPressed = false;
				}
				
				updateFrame(gl);
			break;
			case TRACK_SELECT:
				camera = pitCamera;
				
				if(trackButtons.regions[0].isReleased()) {
					trackIndex -= 1;
					// Track selection wraps around at both ends.
					if(trackIndex < 0) {
						trackIndex = tracks.size() - 1;
					}
					trackButtons.regions[0].setState(0);
				}
				else if(trackButtons.regions[1].isReleased()) {
					trackIndex += 1;
					if(trackIndex >= tracks.size()) {
						trackIndex = 0;
					}
					trackButtons.regions[1].setState(0);
				}
				else if(trackButtons.regions[2].isReleased()) {
					trackButtons.regions[2].setState(0);
					// When licenseState.isSupported() is true, tracks other than jumpy open the
					// store page instead of loading.
					if(licenseState.isSupported() == true && ((Track)(tracks.get(trackIndex))).name.equalsIgnoreCase("jumpy") == false) { 
						openProMarket();
					}
					else {
						switchTrack(trackIndex);
						state = DIFFICULTY_SELECT;
						selectedTrackIndex = trackIndex;
					}
				}
				// check back button
				else if(backPressed == true) {
					backPressed = false;
					state = MENU_STATE;
				}
				
				updateFrame(gl);
			break;
			case DIFFICULTY_SELECT:
				camera = pitCamera;
				// This state runs updateFrame before reading its buttons, unlike the other states.
				updateFrame(gl);
				
				boolean difficultyChanged = false;
				// Buttons 0, 1 and 2 set driveType to 0, 2 and 1 respectively.
				if(difficultyButtons.regions[0].isReleased()) {
					cars[0].driveType = 0;
					difficultyButtons.regions[0].setState(0);
					difficultyChanged = true;
				}
				else if(difficultyButtons.regions[1].isReleased()) {
					cars[0].driveType = 2;
					difficultyButtons.regions[1].setState(0);
					difficultyChanged = true;
				}
				else if(difficultyButtons.regions[2].isReleased()) {
					cars[0].driveType = 1;
					difficultyButtons.regions[2].setState(0);
					difficultyChanged = true;
				}
				// check back button
				else if(backPressed == true) {
					backPressed = false;
					state = TRACK_SELECT;
					// Backing out cancels any running loader, frees the track it was loading and
					// asks the runtime for a garbage collection.
					if(trackLoader != null) {
						if(trackLoader.cancel(true) == false) {
							Log.e("BBRally", "Could not cancel track loader");
						}
						trackLoader.track.release(glContext);
						trackLoader = null;
						trackLoading = false;
						Runtime.getRuntime().gc();
					}
				}
				
				// Choosing a difficulty frees the menu textures and waits in LOADING_TRACK for the
				// track.
				if(difficultyChanged) {
					state = LOADING_TRACK;
					releaseTextures();
				}
				
			break;
			case IN_RACE:
				camera = followCamera;
				if(cameraMode.contains("Heart")) { // use the tail camera when the car is tipped over
					// transform[5] is the y component of the car's local y axis in the
					// column-major matrix. Below 0.5 means the car is tilted more than 60 degrees
					// from upright, and the tail camera then replaces the heart camera for this
					// frame.
					if(cars[0].transform[5] < 0.5f) {
						camera = tailCamera;
					}
				}
				// Speed factors are updated before this frame's button input is applied. Throttle
				// wins over brake when both are held.
				cars[0].updateSpeedFactors();
				
				// update physics
				if(gameButtons.regions[0].isPressed()) {
					cars[0].pressThrottle();
					cars[0].releaseBrake();
				}
				else if(gameButtons.regions[1].isPressed()) {
					cars[0].pressBrake();
					cars[0].releaseThrottle();
				}
				else {
					cars[0].releaseThrottle();
					cars[0].releaseBrake();
				}
				if(gameButtons.regions[2].isPressed() == true) {
					cars[0].triggerSmoke();
				}
				// Holding the flag button puts the car back at the checkpoint every frame and
				// pauses the race; releasing it resumes.
				if(gameButtons.regions[3].isPressed() == true) {
					resetCar();
					replayPaused = true;
				}
				else if(gameButtons.regions[3].isReleased() == true) {
					replayPaused = false;
					gameButtons.regions[3].setState(0);
				}
				// check back button
				if(backPressed == true) {
					backPressed = false;
					state = CONFIRM_QUIT;
				}				
				// When licenseState.isSupported() is true, holding the handbrake posts a notice
				// instead; the cooldown limits it to one toast per 101 held frames.
				if(gameButtons.regions[4].isPressed() == true) {
					if(licenseState.isSupported() == false) {
						cars[0].handbrake = true;
					}
					else { // in this mode it's an advert for the PRO version
						if(proNoticeCooldown == 0) {
							ToastRunnable toaster = new ToastRunnable(this, "Handbrake is available in Pro version");
							uiHandler.post(toaster);
							proNoticeCooldown = 100;
						}
						else {
							proNoticeCooldown -= 1;
						}
					}
				}
				else {
					cars[0].handbrake = false;
				}
				
				updateFrame(gl);
			break;
			case ENTER_NAME:						
				camera = followCamera;

				handleNameInput();
				updateFrame(gl);
			break;
			case LIST_HIGH_SCORES:
			case LIST_BEST_SCORES:
				camera = pitCamera;
				
				// Paging to another track clears the highlight ranks.
				if(arrowButtons.regions[0].isReleased()) {
					selectedTrackIndex -= 1;
					if(selectedTrackIndex < 0) {
						selectedTrackIndex = tracks.size() - 1;
					}
					bestLapRank = -1;
					bestTimeRank = -1;
					arrowButtons.regions[0].setState(0);
				}
				else if(arrowButtons.regions[1].isReleased()) {
					selectedTrackIndex += 1;
					if(selectedTrackIndex >= tracks.size()) {
						selectedTrackIndex = 0;
					}
					bestLapRank = -1;
					bestTimeRank = -1;
					arrowButtons.regions[1].setState(0);
				}
				else if(backPressed == true) {
					state = MENU_STATE;
					pitCamera = createPitCamera();
					resetRace();
					bestLapRank = -1;
					bestTimeRank = -1;
					backPressed = false;
				}
				updateFrame(gl);
				
			break;
			case CONFIRM_EXIT:
				camera = pitCamera;
				
				// Confirming exit stops any method trace and ends the activity.
				if(exitButtons.regions[0].isReleased() == true) {
					exitButtons.regions[0].setState(0);
					Debug.stopMethodTracing();
					activity.finish();
				}
				else if(exitButtons.regions[1].isReleased() == true) {
					state = MENU_STATE;
					exitButtons.regions[1].setState(0);
				}
				updateFrame(gl);
			break;
			case CONFIRM_QUIT:
				camera = followCamera;
			
				// Quitting frees the race textures and returns to the menu; declining goes back to
				// the race.
				if(quitButtons.regions[0].isReleased() == true) {
					quitButtons.regions[0].setState(0);
					releaseTextures();
					state = MENU_STATE;
				}
				else if(quitButtons.regions[1].isReleased() == true) {
					quitButtons.regions[1].setState(0);
					state = IN_RACE;
				}
				updateFrame(gl);
			break;
			case SCROLL_CREDITS:
				camera = pitCamera;

				// check back button
				if(backPressed == true) {
					state = MENU_STATE;
					backPressed = false;
				}
				updateFrame(gl);
			break;
			case OFFER_LITE_FEATURES:
				camera = pitCamera;
				
				// The second button works only after the reminder countdown reaches zero; back is
				// consumed and does nothing else.
				if(liteButtons.regions[0].isReleased() == true) {
					liteButtons.regions[0].setState(0);
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=com.example.bbrallylite"));
					activity.startActivity(intent);
				}
				else if(liteButtons.regions[1].isReleased() == true) {
					liteButtons.regions[1].setState(0);
					if(reminderFrames == 0) {
						state = TRACK_SELECT;
					}					
				}
				// check back button
				else if(backPressed == true) {
					backPressed = false;
				}
				updateFrame(gl);
			break;
			// Unknown states are logged; the assert fires only when assertions are enabled.
			default:
				Log.e("BBRally", "BBRallyRenderer.onDrawFrame");
				Log.e("BBRally", "    ERROR, UNKNOWN STATE!!!");
				assert(false);
			}
			if(state != IN_RACE) {
				pauseEngineSounds();
			}
	}
	
	/**
	 * Stores the new size, derives the scale factors and rebuilds the GL state and texture
	 * handles. Then every layout and button bound follows from them. Fonts must already be loaded,
	 * because their scales are set and the lap buffers are built here.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {		
		if(activity.isFinishing() == false) {
			gl.glViewport(0, 0, width, height);
			screenWidth = width;
			screenHeight = height;
			// licenseState receives the screen width and height in its mode and status fields.
			licenseState.mode = screenWidth;
			licenseState.status = screenHeight;
			// Reference layout is 800 by 442. For example, 1280 by 720 gives scaleX 1.6 and scaleY
			// about 1.63.
			scaleX = screenWidth / 800.0f;
			scaleY = screenHeight / 442.0f;
		
			setProjection(gl);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glDisable(GL10.GL_BLEND);
		
			// reload textures for the new surface
			int tt = 0;
			// Texture handles from the old surface are deleted; fonts reload here.
			for(tt = 0; tt < textureCount; tt++) {
				textures[tt].delete(gl);
			}
			for(tt = 0; tt < fontCount; tt++) {
				fonts[tt].reload(gl);
			}
			if(currentTrack != null) {
				for(tt = 0; tt < currentTrack.textures.size(); tt++) {
					currentTrack.textures.get(tt).delete(gl);
				}
			}
			for(tt = 0; tt < tracks.size(); tt++) {
				tracks.get(tt).defaultTexture.delete(gl);
			}
			for(tt = 0; tt < fontCount; tt++) {
				fonts[tt].scaleX = scaleX;
				fonts[tt].scaleY = scaleY;
			}
			
			needleHalfWidth = scaleX(64);
			gaugeWidth = scaleX(128);
			rpmOffsetY = scaleY(32);
			needleLength = scaleY(64);
			gaugeHeight = scaleY(128);
			setDashOrigin(scaleX(724), scaleY(80));

			// 7.7 percent of the width: 61 pixels at a width of 800.
			creditLineHeight = (short)(screenWidth * 0.077f);
			
			// Applies the current layout again, because its bounds depend on the new scale
			// factors.
			setLayout(layout);
			
			titleButtons.regions[0].setBounds(scaleX(16), scaleY(30), scaleX(272), scaleY(62));
			titleButtons.regions[1].setBounds(scaleX(256), scaleY(30), scaleX(512), scaleY(94));
			titleButtons.regions[2].setBounds(scaleX(534), scaleY(30), scaleX(790), scaleY(62));
			difficultyButtons.regions[0].setBounds(scaleX(144), scaleY(280), scaleX(656), scaleY(408));
			difficultyButtons.regions[1].setBounds(scaleX(144), scaleY(148), scaleX(656), scaleY(276));
			difficultyButtons.regions[2].setBounds(scaleX(144), scaleY(16), scaleX(656), scaleY(144));
			liteButtons.regions[0].setBounds(scaleX(64), scaleY(64), scaleX(320), scaleY(196));
			liteButtons.regions[1].setBounds(scaleX(464), scaleY(64), scaleX(720), scaleY(196));
			trackButtons.regions[0].setBounds(scaleX(8), scaleY(146), scaleX(136), scaleY(274));
			trackButtons.regions[1].setBounds(scaleX(664), scaleY(146), scaleX(792), scaleY(274));
			trackButtons.regions[2].setBounds(scaleX(144), scaleY(90), scaleX(656), scaleY(346));
			arrowButtons.regions[0].setBounds(scaleX(10), scaleY(10), scaleX(114), scaleY(62));
			arrowButtons.regions[1].setBounds(scaleX(386), scaleY(10), scaleX(490), scaleY(62));
			exitButtons.regions[0].setBounds(scaleX(160), scaleY(200), scaleX(416), scaleY(232));
			exitButtons.regions[1].setBounds(scaleX(520), scaleY(200), scaleX(648), scaleY(232));
			quitButtons.regions[0].setBounds(scaleX(160), scaleY(200), scaleX(416), scaleY(232));
			quitButtons.regions[1].setBounds(scaleX(520), scaleY(200), scaleX(648), scaleY(232));
			
			// Keys are 32 units square, spaced 64 units apart and starting at x = 100. Rows sit at
			// y = 250, 186, 122 and 58 at scale 1; the third row's tenth key is delete, index 29.
			short letterButtonX = scaleX(100);
			short letterButtonY = scaleY(250);
			short letterButtonWidth = scaleX(32);
			short letterButtonHeight = scaleY(32);
			short bigLetterSpaceX = scaleX(64);
			short bigLetterSpaceY = scaleY(64);
			
			for(int ii = 0; ii < 10; ii++) {
				letterButtons.regions[ii].setBounds(
						ii * bigLetterSpaceX + letterButtonX,
						letterButtonY,
						ii * bigLetterSpaceX + letterButtonX + letterButtonWidth,
						letterButtonY + letterButtonHeight);
			}
			// Each following row sits one key spacing lower than the row above it.
			int bigLetterTopY = letterButtonY - bigLetterSpaceY;
			for(int ii = 0; ii < 10; ii++) {
				letterButtons.regions[ii + 10].setBounds(
						ii * bigLetterSpaceX + letterButtonX,
						bigLetterTopY,
						ii * bigLetterSpaceX + letterButtonX + letterButtonWidth,
						bigLetterTopY + letterButtonHeight);
			}
			int bigLetterBottomY = bigLetterTopY - bigLetterSpaceY;
			for(int ii = 0; ii < 10; ii++) {
				letterButtons.regions[ii + 20].setBounds(
						ii * bigLetterSpaceX + letterButtonX,
						bigLetterBottomY,
						ii * bigLetterSpaceX + letterButtonX + letterButtonWidth,
						bigLetterBottomY + letterButtonHeight);
			}
			int bigLetterSideY = bigLetterBottomY - bigLetterSpaceY;
			for(int ii = 0; ii < 8; ii++) {
				letterButtons.regions[ii + 30].setBounds(
						ii * bigLetterSpaceX + letterButtonX,
						bigLetterSideY,
						ii * bigLetterSpaceX + letterButtonX + letterButtonWidth,
						bigLetterSideY + letterButtonHeight);
			}
			// end key sits after the last row, twice as wide
			letterButtons.regions[38].setBounds(
					8 * bigLetterSpaceX + letterButtonX,
					bigLetterSideY,
					letterButtonX + bigLetterSpaceX * 8 + letterButtonWidth + letterButtonWidth,
					bigLetterSideY + letterButtonHeight);
		
			// Buffers are built from template strings at fixed positions; drawHud refills them
			// with the current lap text.
			lapLabelBuffers = fonts[0].buildBuffers("LAP 3 OF 3", scaleX(586), scaleY(400), FontRenderer.ALIGN_RIGHT);
			lapTimeBuffers  = fonts[0].buildBuffers(lapLabel(0), scaleX(600), scaleY(400), FontRenderer.ALIGN_LEFT);		
		}
	}

	/**
	 * Sets fixed GL state once per surface: fastest hints, no dither, multisampling or lighting,
	 * culling on and counter-clockwise front faces. The vertex array stays enabled for every later
	 * draw.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
		gl.glHint(GL10.GL_POLYGON_SMOOTH_HINT, GL10.GL_FASTEST);
		gl.glDisable(GL10.GL_DITHER);
		gl.glDisable(GL10.GL_MULTISAMPLE);
		gl.glDisable(GL10.GL_LIGHTING);
		gl.glEnable(GL10.GL_CULL_FACE);
		gl.glShadeModel(GL10.GL_SMOOTH);
		// must be enabled again by HUD and world rendering code
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		
		gl.glFrontFace(GL10.GL_CCW);
	}
}
