/*
 * Drives a camera barcode scanner that files sample tubes into positions of a storage box drawn as
 * a grid. onCreate prepares paths under external storage, a local SQLite database, preferences,
 * the BarcodeView grid and a session id, then restores the bookmarked cell and starts a sending
 * thread. onResume and surfaceCreated open the camera through initCamera, and onPause shuts
 * decoding and the camera down again. Decoded text reaches handleScanResult, which loads a box for
 * codes starting with $, connects to a host for link: or login:, or stores the sample in the
 * current empty cell through native calls that reply with a string starting SUCCESS. Box contents
 * reach the grid through onin_box.txt, which the native box lookup writes and loadBoxFile parses,
 * while touches move the grid cursor, whose cell is bookmarked per label in the database.
 */
package allador.sqsamplesnewin;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.barcode.view.AccelerometerListener;
import app.barcode.view.BarcodeSendThread;
import app.barcode.view.BarcodeView;
import app.barcode.view.BoxEntry;
import app.barcode.view.ButtonClickListener;
import app.barcode.view.MessageReceiver;
import app.barcode.view.RestartOnCompletionListener;
import app.barcode.view.SettingsDatabase;

import model.BoxList;

import compat.ReceiverCompat;

import timer.RepeatTask;

import camera.CameraFocusState;
import camera.CameraManager;
import camera.CameraPreviewState;
import camera.FlashlightUtil;

import scheduler.HeartbeatScheduler;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.concurrent.Future;

import permission.PermissionRequester;
import permission.PermissionState;

import view.ViewfinderView;

import history.CacheEntry;
import history.RecentNodeBuffer;

import decode.CaptureHandler;
import decode.DecodeThread;

import util.IniUtil;

/**
 * Implements SurfaceHolder.Callback to learn when the preview surface exists, and
 * OnItemClickListener for taps on result list entries.
 */
public class MainActivity extends Activity implements SurfaceHolder.Callback, AdapterView.OnItemClickListener
{

	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed; onResume opens the camera at once
	 * only when it is true, otherwise it waits for the callback.
	 */
	public boolean hasSurface;
	/**
	 * Created once in onResume when the ringer mode is normal; it stays null if loading the beep
	 * fails, and handleScanResult then plays nothing.
	 */
	public MediaPlayer beepPlayer;
	public boolean playBeep;
	public boolean vibrateOn;
	public ViewfinderView viewfinderView;
	public ImageButton undoButton;
	public ImageButton redoButton;
	public TextView stateView;
	public TextView messageView;
	public TextView resultView;
	public TextView bottomTitleView;
	public TextView nameView;
	/**
	 * Saved as ViewID in preferences on pause, destroy and exit, and read back in onCreate with a
	 * default of 2.
	 */
	public int viewId = 0;
	public static boolean activityReady;
	public static boolean scanEnabled = true;
	public static boolean resumed = true;
	/**
	 * Taken from allador.ini, else from the HostName preference; replaced by the text after link:
	 * or login: when a connect code succeeds.
	 */
	public static String hostName = "";
	/**
	 * Loaded from sid.ini in onCreate and passed with every native call in this class.
	 */
	public static String sessionId = "";
	public static boolean beepEnabled = true;
	public Handler handler = null;
	public RepeatTask scanTimer = null;
	public HeartbeatScheduler heartbeat;
	public CaptureHandler captureHandler;
	public SharedPreferences prefs = null;
	public SharedPreferences.Editor prefsEditor = null;
	public String configPath = "";
	public String hostFilePath = "";
	public String sqsDir = "";
	public final RestartOnCompletionListener beepCompletionListener;
	/**
	 * History of stored cells, newest last; recordNode appends to it and updateNavButtons reads
	 * its cursor and count to enable undo.
	 */
	public final RecentNodeBuffer recentNodes;
	public final AccelerometerListener accelerometerListener;
	public SensorManager sensorManager;
	public boolean flashOn = false;

	/**
	 * Both are requested together in onCreate when either one is missing.
	 */
	public static final String[] STORAGE_PERMISSIONS = new String[]{
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
	};

	private static final String APP_NAME = "AllaDor";
	/**
	 * Raw list; onItemClick casts the clicked element to String.
	 */
	public final ArrayList resultItems = new ArrayList();

	public BarcodeView boxView = null;
	public String labelName = "";

	/**
	 * Grid size last read from a RowsCols line in onin_box.txt; a number that fails to parse keeps
	 * the old value.
	 */
	public int rowCount,colCount;
	/**
	 * Names parsed from onin_box.txt and copied to boxView at the end of every load.
	 */
	public String containerName,rackName,boxName;
	/**
	 * Holds the SQLite handle opened in onCreate; set to null in onDestroy.
	 */
	public SettingsDatabase dbHelper = new SettingsDatabase(this);
	/**
	 * Last touch point inside the drag area; each move adds the distance from it to the cursor and
	 * then replaces it.
	 */
	public int touchDownX = 0;
	public int touchDownY = 0;
	/**
	 * Node of the cell under the grid cursor as last seen by onTouchEvent; compared with the
	 * view's node to detect a change of cell.
	 */
	public long currentNode = 0;
	public String currentBarcode = "";
	/**
	 * Node of the cell that received the last stored sample.
	 */
	public long lastSavedNode = 0;
	public String sidPath = "";
	/**
	 * Shown in onCreate while the connection to the host is made.
	 */
	public ProgressDialog progressDialog = null;
	public int connectState = 0;
	public boolean connected = false;
	public boolean handlingDecode = false;
	public MessageReceiver msgReceiver = null;

	/**
	 * Creates the 512-slot history buffer empty and sets a default grid of 10 by 10 with empty
	 * container, rack and box names.
	 */
	public MainActivity()
	{
		RecentNodeBuffer buffer = new RecentNodeBuffer();
		buffer.entries = new CacheEntry[512];
		buffer.capacity = 512;
		buffer.cursor = 0;
		buffer.count = 0;
		for (int i = 0; i < buffer.count; i++)
		{
			CacheEntry entry = buffer.entries[i];
			entry.barcode = "";
			entry.node = 0L;
		}
		buffer.count = 0;
		recentNodes = buffer;
		flashOn = false;
		rowCount = 10;
		colCount = 10;
		containerName = "";
		rackName = "";
		boxName = "";
		accelerometerListener = new AccelerometerListener();
		beepCompletionListener = new RestartOnCompletionListener();
	}

	public final void showToast(String msg,boolean longtime)
	{
		Toast t = longtime ? Toast.makeText(this, msg, Toast.LENGTH_LONG) : Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		t.show();
	}

	/**
	 * Runs setup in an order later steps rely on: the database is opened before the bookmark query
	 * and the BoxByRow read, and boxView exists and is sized before setToPosByNode places the
	 * cursor.
	 */
	@Override
	public final void onCreate(Bundle icicle)
	{

		super.onCreate(icicle);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.main);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
				, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The camera request uses request code 1, the same as the storage request;
		// requestPermissions does not block, so setup continues while the dialog is shown.
		if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
		{
			requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
		}
		if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
		||
				checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED )
		{
			String[] permissions = STORAGE_PERMISSIONS;
			int permissionState = PermissionState.state;
			// Notification permission is dropped from the request on older platforms
			HashSet<Integer> skipped = new HashSet<>();
			// Each of the two entries is checked, and an empty one aborts onCreate with
			// IllegalArgumentException.
			for (int i = 0; i < 2; i++)
			{
				if (TextUtils.isEmpty(permissions[i]))
				{
					throw new IllegalArgumentException("Permission request for permissions " + Arrays.toString(permissions)
							+ " must not contain null or empty values");
				}
				if (!IniUtil.isAtLeastT() && TextUtils.equals(permissions[i], "android.permission.POST_NOTIFICATIONS"))
				{
					skipped.add(i);
				}
			}
			int skippedCount = skipped.size();
			// filtered keeps the entries that are not skipped, in order; when both are skipped no
			// request is made at all.
			String[] filtered = skippedCount > 0 ? new String[2 - skippedCount] : permissions;
			if (skippedCount > 0)
			{
				if (skippedCount != 2)
				{
					int index = 0;
					for (int i = 0; i < 2; i++)
					{
						if (!skipped.contains(i))
						{
							filtered[index] = permissions[i];
							index++;
						}
					}
					PermissionRequester.requestPermissions(this, permissions, 1);
				}
			}
			else
			{
				PermissionRequester.requestPermissions(this, permissions, 1);
			}
		}

		// The ONInSet preferences hold flashOn, sLabelName, HostName and ViewID.
		prefs = getSharedPreferences("ONInSet", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		flashOn = prefs.getBoolean("flashOn", false);
		labelName = prefs.getString("sLabelName", "");

		// Everything lives in the AllaDor directory on external storage: allador.ini for the host,
		// host.txt, sid.ini for the session id, and onin_box.txt written by the native box lookup.
		configPath = Environment.getExternalStorageDirectory()+ "/AllaDor";
		File sqsDirPath = new File(configPath);
		if (!sqsDirPath.exists())
			sqsDirPath.mkdirs();
		sqsDir = Environment.getExternalStorageDirectory() + "/AllaDor";
		configPath = Environment.getExternalStorageDirectory()+ "/AllaDor/allador.ini";
		hostFilePath = Environment.getExternalStorageDirectory()+ "/AllaDor/host.txt";
		sidPath = Environment.getExternalStorageDirectory()+ "/AllaDor/sid.ini";

		// host.txt is only created empty here; a failure is printed and setup goes on.
		File hostFile = new File(hostFilePath);
		if (!hostFile.exists())
		{
			try
			{
				hostFile.createNewFile();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		// sqs_oninlabel is queried below for the node bookmarked under a label; sqs_oninset has
		// name and value columns.
		SQLiteDatabase database = openOrCreateDatabase("allador.db", Context.MODE_PRIVATE, null);
		dbHelper.database = database;
		database.execSQL("Create table if not exists sqs_oninlabel(chr_label varchar(128), chr_node varchar(64))");
		dbHelper.database
				.execSQL("Create table if not exists sqs_oninset(chr_name varchar(128), chr_value varchar(128))");
		Application app = this.getApplication();
		// CameraManager is a process-wide singleton built once from the Application, so later
		// instances of this activity reuse it.
		if (CameraManager.instance == null)
		{
			CameraManager.instance = new CameraManager(app);
		}

		// The grid starts as 10 by 10; hLines and vLines are sized rows+1 by cols*2+1, which gives
		// 11 by 21 here, and setGridSize below applies the same size.
		BarcodeView gridView = new BarcodeView(this);
		gridView.viewWidth = 0;
		gridView.viewHeight = 0;
		gridView.rowCount = 10;
		gridView.colCount = 10;
		gridView.dirty = true;
		gridView.table = new BoxList(5);
		gridView.hLines = new int[11][21];
		gridView.vLines = new int[gridView.rowCount + 1][gridView.colCount * 2 + 1];
		gridView.doubleRow = false;
		gridView.reversed = false;
		gridView.shelfType = "";
		gridView.offset = 10;
		gridView.containerName = "";
		gridView.rackName = "";
		gridView.boxName = "";
		gridView.gridX = 0;
		gridView.gridY = 0;
		gridView.gridWidth = 0;
		gridView.gridHeight = 0;
		gridView.dragLeft = 0;
		gridView.dragTop = 0;
		gridView.dragWidth = 0;
		gridView.dragHeight = 0;
		gridView.cursorX = 0;
		gridView.cursorY = 0;
		gridView.row = 0;
		gridView.col = 0;
		gridView.lastRow = 0;
		gridView.lastCol = 0;
		gridView.currentNode = 0L;
		gridView.mode = 0;
		gridView.currentPos = 0;
		gridView.labelX = 10;
		gridView.labelY = 0;
		gridView.textSize = 24;
		gridView.textLineGap = 32;
		gridView.gridLeft = 0;
		gridView.gridTop = 0;
		gridView.topIconX = 0;
		gridView.topIconY = 0;
		gridView.iconWidth = 48;
		gridView.iconHeight = 24;
		gridView.markerWidth = 24;
		gridView.markerHeight = 48;
		gridView.bottomIconX = 0;
		gridView.bottomIconY = 0;
		gridView.byRowBitmap = BitmapFactory.decodeResource(gridView.getResources(), R.drawable.next_tube_byrow);
		gridView.byRowGrayBitmap = BitmapFactory.decodeResource(gridView.getResources(), R.drawable.next_tube_byrow_g);
		gridView.byColBitmap = BitmapFactory.decodeResource(gridView.getResources(), R.drawable.next_tube_bycol);
		gridView.byColGrayBitmap = BitmapFactory.decodeResource(gridView.getResources(), R.drawable.next_tube_bycol_g);
		boxView = gridView;
		gridView.doubleRow = false;
		gridView.setOffset(10);
		boxView.setGridSize(10, 10);
		addContentView(boxView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));

		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width=metrics.widthPixels;
		int height=metrics.heightPixels;
		// The grid is drawn below the action bar, so the bar's height is taken off the screen's.
		TypedValue barSize = new TypedValue();
		if (getTheme().resolveAttribute(android.R.attr.actionBarSize, barSize, true))
			height -= TypedValue.complexToDimensionPixelSize(barSize.data, metrics);
		boxView.viewWidth = width;
		boxView.viewHeight = height;
		// Margins are 1/40 of the screen. With a width of 1080, gridLeft is 27 and labelX is
		// (int)(540*0.9+27) = 513.
		boxView.gridTop = height / 40;
		double margin = boxView.gridLeft = width / 40;
		boxView.labelX = (int) (width / 2 * 0.9 + margin);

		// The host in allador.ini takes precedence. The saved preference is used only when the
		// file gives none.
		hostName = readHostName();
		if (hostName.length() == 0)
		{
			hostName = prefs.getString("HostName", "");
		}
		String runtype = getIntent().getStringExtra("runtype");
		if (runtype != null &&  runtype.compareTo("link") != 0)
		{

		}

		sensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);

		TextView txtLastBarcode = (TextView) findViewById(R.id.txtLastBarcode);
		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		resultView = (TextView) findViewById(R.id.txtResult);
		stateView = (TextView) findViewById(R.id.txtState);
		messageView = (TextView) findViewById(R.id.txtMessage);
		bottomTitleView = (TextView) findViewById(R.id.txtBottomTitle);
		nameView = (TextView) findViewById(R.id.txtName);
		hasSurface = false;
		heartbeat = new HeartbeatScheduler(this);
		scanEnabled = true;
		activityReady = true;
		// ViewID defaults to 2 when it was never saved.
		viewId = prefs.getInt("ViewID", 2);
		// The SID from sid.ini is kept when present. If the file can't be read, storedSid equals
		// defaultSid, and if SID is absent it is null; in either case a new id from the current
		// time in milliseconds is written back, so the same id survives restarts.
		long timeInMillis = System.currentTimeMillis();
		String defaultSid = String.valueOf(timeInMillis);
		Properties properties = new Properties();
		String storedSid;
		try (InputStream in = new BufferedInputStream(new FileInputStream(sidPath)))
		{
			properties.load(in);
			storedSid = properties.getProperty("SID");
		}
		catch (IOException e)
		{
			e.printStackTrace();
			storedSid = defaultSid;
		}
		sessionId = storedSid;
		if (storedSid == null || storedSid.equals(defaultSid))
		{
			sessionId = String.valueOf(timeInMillis);
			IniUtil.writeProperty(sidPath, "SID", sessionId);
		}

		Spinner viewList = (Spinner) findViewById(R.id.spinnerQueyName);
		bottomTitleView.setText("样品扫描条码新位置存入") ;
		bottomTitleView.setTextColor(Color.GREEN);
		stateView.setText("扫描计算机桌面上2D连接标签，连接到计算机");
		stateView.setTextColor(Color.GREEN);
		nameView.setText("书签");
		handler = new Handler();
		scanTimer = new RepeatTask(10, this);
		ImageButton buttonV1 = (ImageButton)findViewById(R.id.buttonV1);
		// All buttons share ButtonClickListener, each with its own index from 0 to 4, and the
		// state text view gets index 5.
		buttonV1.setOnClickListener(new ButtonClickListener(this, 0));
		undoButton = (ImageButton)findViewById(R.id.buttonundo);
		undoButton.setOnClickListener(new ButtonClickListener(this, 1));
		redoButton = (ImageButton)findViewById(R.id.buttonredo);
		redoButton.setOnClickListener(new ButtonClickListener(this, 2));
		ImageButton button_Test1 = (ImageButton)findViewById(R.id.buttonTest);
		button_Test1.setOnClickListener(new ButtonClickListener(this, 3));
		ImageButton button_Test2 = (ImageButton)findViewById(R.id.buttonTest2);
		button_Test2.setOnClickListener(new ButtonClickListener(this, 4));
		stateView.setOnClickListener(new ButtonClickListener(this, 5));

		try
		{
			// The receiver listens for AllaDorNewInMSG, the action broadcastHostName sends; it is
			// registered only on O and later, and any failure is shown as a long toast instead of
			// stopping setup.
			IntentFilter msgfilter = new IntentFilter("AllaDorNewInMSG");
			MessageReceiver msgReceiver = new MessageReceiver(this);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				ReceiverCompat.registerReceiver(this, msgReceiver, msgfilter);
				// Kept so that onDestroy unregisters it.
				this.msgReceiver = msgReceiver;
			}
		}
		catch (Exception e)
		{
			showToast(e.toString(),true);
			e.getStackTrace();
		}

		// Restore the cell last bookmarked for this label
		String curNode;
		// With no saved row for labelName, or no database, the cursor starts at node 0.
		if (dbHelper.database != null)
		{
			String sql = "select chr_node from sqs_oninlabel where chr_label = ?";
			Log.i("setCurNode", sql);
			// labelName is bound as a query parameter rather than joined into the SQL text.
			Cursor cursor = dbHelper.database.rawQuery(sql, new String[]{String.valueOf(labelName)});
			if (cursor.moveToNext())
			{
				curNode = cursor.getString(0);
				cursor.close();
			}
			else
			{
				cursor.close();
				curNode = "0";
			}
		}
		else
		{
			curNode = "0";
		}
		// setToPosByNode places the grid cursor, and currentNode mirrors it so the first touch
		// compares against the restored cell.
		long position = Long.valueOf(curNode);
		boxView.setToPosByNode(position);
		currentNode = position;

		// BoxByRow is the mode onTouchEvent stores; it is set on the view before
		// moveToFirstEmptyCell runs.
		String mode = dbHelper.getString("BoxByRow", "0");
		boxView.mode = Integer.parseInt(mode);
		boxView.moveToFirstEmptyCell();

		updateNavButtons();

		// The indeterminate progress dialog is shown before BarcodeSendThread starts; this method
		// does not dismiss it.
		progressDialog = ProgressDialog.show(MainActivity.this, APP_NAME, "Connect to host ......", true);
		Thread sendThread = new BarcodeSendThread(MainActivity.this);
		sendThread.start();

	}

	/**
	 * Commits the settings staged in onPause, closes the database and the label helper, stops the
	 * heartbeat and unregisters the receiver; super.onDestroy runs last.
	 */
	@Override
	public final void onDestroy()
	{
		prefsEditor.putBoolean("flashOn", flashOn);
		prefsEditor.putString("HostName", hostName);
		prefsEditor.putInt("ViewID", viewId);
		prefsEditor.commit();
		if (dbHelper != null)
		{
			SQLiteDatabase database = dbHelper.database;
			if (database != null)
			{
				database.close();
				dbHelper.database = null;
			}
			dbHelper.labelHelper.close();
			dbHelper = null;
		}

		// cancel(true) interrupts a running heartbeat task, and shutdown then stops the executor
		// from accepting new tasks.
		HeartbeatScheduler scheduler = heartbeat;
		Future future = scheduler.future;
		if (future != null)
		{
			future.cancel(true);
			scheduler.future = null;
		}
		scheduler.executor.shutdown();
		// msgReceiver is set only when registration took place, so a receiver that was never
		// registered is not unregistered.
		if (msgReceiver != null)
		{
			unregisterReceiver(msgReceiver);
		}

		super.onDestroy();
	}

	/**
	 * Item ids are Menu.FIRST, FIRST+1 and FIRST+2, the same values onOptionsItemSelected switches
	 * on.
	 */
	@Override
	public final boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, Menu.FIRST, 0, "FlashOpen");
		menu.add(Menu.NONE, Menu.FIRST+1, 0, "FlashClose");
		menu.add(Menu.NONE, Menu.FIRST+2, 0, "退出");
		return true;
	}


	/**
	 * flashOn is updated in both flash cases, so initCamera applies the torch at the next camera
	 * open and the setting is saved with the others.
	 */
	@Override
	public final boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case Menu.FIRST:
			{
				flashOn = true;
				CameraManager manager = CameraManager.instance;
				// With no open camera the torch is switched on by initCamera when it opens.
				if (manager.camera != null)
				{
					Camera.Parameters parameters = manager.camera.getParameters();
					parameters.setFlashMode("torch");
					manager.camera.setParameters(parameters);
				}
				break;
			}
			case Menu.FIRST+1:
			{
				flashOn = false;
				CameraManager manager = CameraManager.instance;
				Camera camera = manager.camera;
				if (camera != null)
				{
					Camera.Parameters parameters = camera.getParameters();
					parameters.setFlashMode("off");
					manager.camera.setParameters(parameters);
				}
				break;
			}
			case Menu.FIRST+2:
				// onPause and onDestroy do not run once the process is killed, so the settings are
				// committed here.
				prefsEditor.putBoolean("flashOn", flashOn);
				prefsEditor.putString("HostName", hostName);
				prefsEditor.putInt("ViewID", viewId);
				prefsEditor.commit();
				finish();
				android.os.Process.killProcess(android.os.Process.myPid());
			default:
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows the clicked entry of resultItems as a short toast; pos must be a valid index into that
	 * list.
	 */
	@Override
	public final void onItemClick(AdapterView arg0, View arg1, int pos, long id)
	{
		String msg = String.valueOf(pos);
		msg = (String) resultItems.get(pos);
		showToast(msg,false);
	}

	/**
	 * Stops in reverse of setup: the sensor listener, then decoding, then the camera. The three
	 * settings are only put into the editor here and reach storage at the next commit, in
	 * onDestroy or the exit menu item.
	 */
	@Override
	public final void onPause()
	{
		sensorManager.unregisterListener(accelerometerListener);
		prefsEditor.putBoolean("flashOn", flashOn);
		prefsEditor.putString("HostName", hostName);
		prefsEditor.putInt("ViewID", viewId);
		CaptureHandler capture = captureHandler;
		if (capture != null)
		{
			capture.state = 3;
			// Stop the camera preview and detach its callbacks
			CameraManager manager = CameraManager.instance;
			Camera camera = manager.camera;
			if (camera != null && manager.previewing)
			{
				if (!manager.useOneShotPreviewCallback)
				{
					camera.setPreviewCallback(null);
				}
				manager.camera.stopPreview();
				// Clearing handler and message in both callback holders detaches them from the
				// CaptureHandler being stopped.
				CameraPreviewState previewState = manager.previewCallback;
				previewState.handler = null;
				previewState.message = 0;
				CameraFocusState focusState = manager.autoFocusCallback;
				focusState.handler = null;
				focusState.message = 0;
				manager.previewing = false;
			}
			// Ask the decode thread to quit and wait for it
			DecodeThread decodeThread = capture.decodeThread;
			try
			{
				// Waiting on handlerInitLatch first means decodeThread.handler is read only after
				// the latch has counted down; an interruption is ignored and the shutdown goes on.
				decodeThread.handlerInitLatch.await();
			}
			catch (InterruptedException e)
			{
			}
			// The quit message goes to the decode thread's own handler, and join then blocks until
			// that thread has ended.
			Message.obtain(decodeThread.handler, R.id.quit).sendToTarget();
			try
			{
				decodeThread.join();
			}
			catch (InterruptedException e)
			{
			}
			// Pending decode_succeeded and decode_failed messages are removed so none is handled
			// after captureHandler is cleared.
			capture.removeMessages(R.id.decode_succeeded);
			capture.removeMessages(R.id.decode_failed);
			// With the field null, initCamera builds a fresh CaptureHandler on the next resume.
			captureHandler = null;
		}
		CameraManager manager = CameraManager.instance;
		if (manager.camera != null)
		{
			// Switch the flashlight off before releasing the camera
			Object flashlightService = FlashlightUtil.hardwareService;
			if (flashlightService != null)
			{
				Object[] args = {Boolean.FALSE};
				FlashlightUtil.invoke(FlashlightUtil.setFlashlightMethod, flashlightService, args);
			}
			// Releasing and nulling camera lets the menu handlers and the next openDriver see that
			// no camera is open.
			manager.camera.release();
			manager.camera = null;
		}
		super.onPause();
	}

	/**
	 * Registers the accelerometer with SENSOR_DELAY_UI and reopens the camera, at once if the
	 * surface exists, otherwise from surfaceCreated.
	 */
	@Override
	public final void onResume()
	{
		super.onResume();

		sensorManager.registerListener(accelerometerListener, SensorManager.SENSOR_ACCELEROMETER, SensorManager.SENSOR_DELAY_UI);
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		if (hasSurface)
		{
			this.initCamera(surfaceHolder);
		} else
		{
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		playBeep = true;
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Beeping is off in silent or vibrate mode; the player is then not created, and an
		// existing one is kept but not played.
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
		{
			playBeep = false;
		}
		if (playBeep && beepPlayer == null)
		{
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			beepPlayer = new MediaPlayer();
			beepPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			beepPlayer.setOnCompletionListener(beepCompletionListener);
			// The raw beep resource is played from its file descriptor range at 10 percent volume
			// on both channels; a failure leaves beepPlayer null.
			AssetFileDescriptor file = getResources().openRawResourceFd(
					R.raw.beep);
			try {
				beepPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				file.close();
				beepPlayer.setVolume(0.10f, 0.10f);
				beepPlayer.prepare();
			} catch (IOException e) {
				beepPlayer = null;
			}
		}
		vibrateOn = true;
		resumed = true;
	}

	/**
	 * Opens the camera driver on the given surface and, when flashOn is set, switches to torch
	 * mode. On an IOException or RuntimeException it returns before any CaptureHandler exists, so
	 * no decoding starts; a CaptureHandler is created only when none exists, so a second call
	 * keeps the current one.
	 */
	public final void initCamera(SurfaceHolder surfaceHolder)
	{
		// CameraManager.activity is static and is pointed at this instance before openDriver runs.
		CameraManager.activity = this;
		try
		{
			CameraManager.instance.openDriver(surfaceHolder);
			if(flashOn)
			{
				CameraManager manager = CameraManager.instance;
				Camera.Parameters parameters = manager.camera.getParameters();
				parameters.setFlashMode("torch");
				manager.camera.setParameters(parameters);
			}
		} catch (IOException ioe)
		{
			return;
		} catch (RuntimeException e)
		{
			return;
		}
		if (captureHandler == null)
		{
			captureHandler = new CaptureHandler(this, null, null);
		}
	}

	/**
	 * Only the first callback after the surface appears opens the camera; surfaceDestroyed clears
	 * hasSurface so the next creation opens it again.
	 */
	@Override
	public final void surfaceCreated(SurfaceHolder holder)
	{
		if (!hasSurface)
		{
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder holder)
	{
		hasSurface = false;
	}

	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

	/**
	 * Dispatches on the decoded text: a leading $ marks a box label, link: or login: connects to a
	 * host, and anything else is a sample barcode stored in the current cell. Beep and a 200 ms
	 * vibration come first, and the undo and redo buttons are refreshed at the end in every case.
	 */
	public final void handleScanResult(String code, String barcodeFormat)
	{
		if (playBeep && beepPlayer != null)
		{
			beepPlayer.start();
		}
		if (vibrateOn)
		{
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(200);
		}
		resultView.setText(barcodeFormat+":"+code);
		// For a box label that the native lookup accepts, the code is saved as BoxBarcode and the
		// grid is reloaded from onin_box.txt; on failure lookupBoxByLabel has already shown the
		// error.
		if (code.startsWith("$"))
		{
			int iret;
			iret = lookupBoxByLabel(code);
			if(iret == 0)
			{
				dbHelper.putString("BoxBarcode",code);
				loadBoxFile();
			}
		}
		else if (code.startsWith("link:")||code.startsWith("login:"))
		{
			stateView.setText(code+" SUCCESS");
			stateView.setTextColor(Color.GREEN);

			// The whole code goes to the native side with the session id, and the host changes
			// only on SUCCESS. With link:myhost the host becomes myhost, the text after the
			// 5-character prefix; login: strips 6 characters.
			String result = jniUtils.sqs_send_barcode(Environment.getExternalStorageDirectory() + "/AllaDor", code, sessionId,"Decode");
			if(result.startsWith("SUCCESS"))
			{
				messageView.setText("SUCCESS");
				messageView.setTextColor(Color.GREEN);
				int codelen;
				if (code.startsWith("link:"))
				{
					codelen = 5;
					String hostport = code.substring(codelen);
					hostName = hostport;
					broadcastHostName();
				}
				else if (code.startsWith("login:"))
				{
					codelen = 6;
					String hostport = code.substring(codelen);
					hostName = hostport;
					broadcastHostName();
				}
			}
			else
			{
				messageView.setText(result);
				messageView.setTextColor(Color.RED);
			}
		}
		else
		{
			// A node of 0 means no cell is selected. A cell whose barcode is anything other than
			// an empty string or a single space counts as occupied and the store is refused.
			long pos = boxView.getCurrentNode();
			String oldbc = boxView.getCurrentBarcode();
			if(pos == 0)
			{
				String msg = "请连接到服务器，扫描盒子条码，获得盒子信息!";
				showToast(msg, false);
			}
			else if(oldbc.length()>0 && oldbc.compareTo(" ")!=0)
			{
				String msg = "请选择空位(当前Barcode = "+ oldbc + ")!";
				showToast(msg, false);
			}
			else
			{
				// Barcode and position are sent tab-terminated, with a message that is a single
				// tab encoded in GB2312.
				String barcode = code + "\t";
				String position = String.valueOf(pos)+ "\t";
				String msg = "\t";
				try
				{
					byte[] msgbyte = msg.getBytes("GB2312");
					String result = jniUtils.sqs_in(Environment.getExternalStorageDirectory() + "/AllaDor", barcode, position, msgbyte,sessionId);
					if(result.startsWith("SUCCESS"))
					{
						messageView.setText("SUCCESS");
						messageView.setTextColor(Color.GREEN);
						resultView.setText(code+"存入成功");
						// On success the store is recorded for undo, the cursor moves to the next
						// empty cell, and the box is reloaded by node from the native side.
						// moveToPreviousNode then gets the node chosen before the reload, since
						// loadBoxFile itself ends with a call to moveToFirstEmptyCell.
						recordNode(pos,code);
						int iret = boxView.moveToNextEmptyCell();
						// A negative result means no next empty cell was found, and the toast asks
						// the user to tap a new position by hand.
						if( iret < 0)
						{
							String smsg ="获得位置失败，请手工点下新的位置";
							showToast(smsg,false);
						}
						long nextposition = boxView.getCurrentNode();
						String id = String.valueOf(pos);
						loadBoxByNode(id);
						lastSavedNode = pos;
						boxView.moveToPreviousNode(nextposition);
						boxView.refreshCurrentCell();
					}
					else
					{
						showToast(result, false);
						messageView.setText(result);
						messageView.setTextColor(Color.RED);
					}
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
			}
		}
		updateNavButtons();
	}

	/**
	 * Appends a stored cell to the history and sets cursor equal to count, the position after the
	 * newest entry. When the append fills all 512 slots the oldest entry is dropped: with count
	 * 511 the new entry lands in slot 511, count reaches 512, every entry shifts down one, and
	 * count returns to 511, so count is at most 511 after any call.
	 */
	public final void recordNode(long position,String goodname)
	{
		RecentNodeBuffer buffer = recentNodes;
		CacheEntry entry = new CacheEntry(position, goodname);
		CacheEntry[] entries = buffer.entries;
		int count = buffer.count;
		entries[count] = entry;
		// When the buffer is full, shift the history left and clear the last slot
		if ((buffer.count = count + 1) >= buffer.capacity)
		{
			int i = 0;
			int capacity;
			int last;
			while (true)
			{
				capacity = buffer.capacity;
				last = capacity - 1;
				if (i >= last)
				{
					break;
				}
				CacheEntry[] items = buffer.entries;
				int next = i + 1;
				items[i] = items[next];
				i = next;
			}
			buffer.count--;
			if (last < capacity && last >= 0)
			{
				CacheEntry tail = buffer.entries[last];
				if (tail != null)
				{
					// Slot 511 still holds the entry moved down to 510: it is emptied, not changed.
					buffer.entries[last] = null;
				}
			}
		}
		buffer.cursor = buffer.count;
	}

	/**
	 * Undo is enabled only when the history is non-empty and its cursor is not at the start; redo
	 * is enabled when canRedo returns 1. Called at the end of onCreate and after every scan.
	 */
	public final void updateNavButtons()
	{
		RecentNodeBuffer buffer = recentNodes;
		boolean preEnabled = buffer.cursor != 0 && buffer.count != 0;
		if(preEnabled)
			undoButton.setEnabled(true);
		else
			undoButton.setEnabled(false);
		int iret = recentNodes.canRedo();
		if(iret==1)
			redoButton.setEnabled(true);
		else
			redoButton.setEnabled(false);
	}

	/**
	 * Rebuilds the box table from onin_box.txt, whose lines have the form Name:value. The table is
	 * cleared first, so a missing file leaves an empty grid that keeps the previous names.
	 * ContainerName, RackName, BoxName and NodeTypeName use the first comma field, RowsCols:8,12
	 * resizes the grid to 8 rows of 12, and each Node line appends one entry in file order. At the
	 * end the names go to the view, the view is redrawn and the cursor goes to the first empty
	 * cell.
	 */
	public final void loadBoxFile()
	{
		String filePath = sqsDir + "/onin_box.txt";
		BoxList table = boxView.table;
		for (int i = 0; i < table.count; i++)
		{
			BoxEntry entry = table.items[i];
			entry.barcode = "";
			entry.node = 0L;
			entry.color = 0;
		}
		table.count = 0;
		try {
			BufferedReader bf = new BufferedReader(new InputStreamReader(new FileInputStream(
					filePath), StandardCharsets.UTF_8));
			String str = "";
			String strLine = "";
			String message;
			int nodecnt = 512;
			try {
				while((strLine = bf.readLine()) != null)
				{
					str = strLine;
					// The line is split on every colon and only the first two parts are used, so
					// text after a second colon in a value is ignored.
					String[] s = str.split(":");
					if (s.length>1)
					{
						String[] ss;
						String strcode = s[1];
						String strname = s[0];
						if ( strname.equals("ContainerName"))
						{
							ss = strcode.split(",",2);
							containerName = ss[0].trim();
						}
						else if ( strname.equals("RackName"))
						{
							ss = strcode.split(",",2);
							rackName = ss[0].trim();
						}
						else if ( strname.equals("BoxName"))
						{
							ss = strcode.split(",",2);
							boxName = ss[0].trim();
						}
						else if ( strname.equals("RowsCols"))
						{
							ss = strcode.split(",",2);
							if (ss.length >= 2)
							{
								// A number that fails to parse keeps the previous row or column
								// count and shows the line as a toast; the grid is still resized
								// with the resulting values.
								try
								{
									rowCount = Integer.parseInt(ss[0].trim());
								}
								catch (Exception err)
								{
									message = str;
									showToast(message,false);
								}
								try
								{
									colCount = Integer.parseInt(ss[1].trim());
								}
								catch (Exception err)
								{
									message = str;
									showToast(message,false);
								}
								int cellCount = rowCount * colCount;
								if (nodecnt > cellCount)
									nodecnt = cellCount;
								boxView.setGridSize(rowCount, colCount);
							}
						}
						else if ( strname.equals("Barcode"))
						{
							ss = strcode.split(",",2);
							String strBarcode = ss[0];
						}
						else if ( strname.equals("NodeTypeName"))
						{
							ss = strcode.split(",",2);
							String sRackType = ss[0].trim();
							boxView.setShelfType(sRackType);
						}
						else if ( strname.equals("Node"))
						{
							// A Node value has six comma fields: the first is parsed as an int,
							// then barcode, red, green, blue and node id. A colour or id that
							// fails to parse becomes 0 with a toast. Example:
							// Node:3,ABC,255,0,0,1001 appends barcode ABC with node 1001 and
							// colour 255,0,0.
							String[] sValues = strcode.split(",");
							if (sValues.length >= 6)
							{
								int node = Integer.parseInt(sValues[0].trim());
								int r = 0;
								try
								{
									r = Integer.parseInt(sValues[2].trim());
								}
								catch (Exception err)
								{
									message = "返回文件行=["+str+"]格式错误，颜色R["+sValues[2].trim()+"] is not Integer!";
									showToast(message,false);
								}
								int g = 0;
								try
								{
									g = Integer.parseInt(sValues[3].trim());
								}
								catch (Exception err)
								{
									message = "返回文件行=["+str+"]格式错误，颜色G["+sValues[3].trim()+"] is not Integer!";
									showToast(message,false);
								}
								int b = 0;
								try
								{
									b = Integer.parseInt(sValues[4].trim());
								}
								catch (Exception err)
								{
									message = "返回文件行=["+str+"]格式错误，颜色B["+sValues[4].trim()+"] is not Integer!";
									showToast(message,false);
								}
								long nodeid = 0;
								try
								{
									nodeid = Long.parseLong(sValues[5].trim());
								}
								catch (Exception err)
								{
									message = "返回文件行=["+str+"]格式错误，Node["+sValues[5].trim()+"] is not long!";
									showToast(message,false);
								}
								BoxEntry item = new BoxEntry(sValues[1],nodeid,r,g,b);
								BoxList nodeTable = boxView.table;
								BoxEntry[] items = nodeTable.items;
								int count = nodeTable.count;
								items[count] = item;
								count ++;
								nodeTable.count = count;
							}
							else
							{
								BoxEntry item = new BoxEntry("",0,255,255,255);
								BoxList nodeTable = boxView.table;
								BoxEntry[] items = nodeTable.items;
								int count = nodeTable.count;
								items[count] = item;
								count ++;
								nodeTable.count = count;
							}
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			bf.close();
		}  catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		boxView.containerName = containerName;
		boxView.rackName = rackName;
		boxView.boxName = boxName;
		boxView.invalidate();
		boxView.moveToFirstEmptyCell();
	}

	/**
	 * Returns -1 after showing the reply when the native reply does not start with SUCCESS.
	 * Otherwise it returns 0, also when GB2312 is unsupported and the native call never ran.
	 */
	public final int lookupBoxByLabel(String strBarcode)
	{
		// The barcode is passed to the native call with a tab appended. The reply is written to
		// onin_box.txt, the file loadBoxFile reads from the same directory.
		String s = strBarcode + "\t";
		try
		{
			byte[] msg = "\t".getBytes("GB2312");
			String result = jniUtils.sqs_getboxbylabel(Environment.getExternalStorageDirectory() + "/AllaDor", msg, s,"onin_box.txt",sessionId);
			if(result.startsWith("SUCCESS"))
			{
				messageView.setText("SUCCESS");
				messageView.setTextColor(Color.GREEN);
			}
			else
			{
				showToast(result,false);
				messageView.setText(result);
				return -1;
			}
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Reads the hostname key from allador.ini as a Java properties file; a missing file, a read
	 * error or an absent key all yield an empty string, never null.
	 */
	public final String readHostName()
	{
		String path = configPath;
		Properties properties = new Properties();
		String hostname = null;
		try (InputStream in = new BufferedInputStream(new FileInputStream(path)))
		{
			properties.load(in);
			hostname = properties.getProperty("hostname");
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		if(hostname == null)
			hostname = "";
		return hostname;
	}


	/**
	 * Saves the host to allador.ini, so it takes precedence over the preference at the next
	 * onCreate. It then sends AllaDorNewInMSG with Type HOSTNAME, restricted to this package, so
	 * this activity's own MessageReceiver can get it when registered. Finally it hands the host to
	 * jniUtils.addHostName with the AllaDor directory.
	 */
	public final void broadcastHostName()
	{
		IniUtil.writeProperty(configPath, "hostname", hostName);
		Intent intent = new Intent("AllaDorNewInMSG");
		intent.setPackage(getPackageName());
		intent.putExtra("Type", "HOSTNAME");
		intent.putExtra("Value", hostName);
		sendBroadcast(intent);
		jniUtils.addHostName(sqsDir,hostName);
	}

	/**
	 * Checks three regions in order: a touch on the grid moves the cursor to that point, the two
	 * mode icons change the mode, and the drag area moves the cursor by finger movement. Only the
	 * first pointer's position is used, and every path returns true, so the event is always
	 * consumed. When the cursor's cell changes and a label name is set, the new node is bookmarked
	 * in the database for that label.
	 */
	@Override
	public final boolean onTouchEvent(MotionEvent motionEvent)
	{
		int pointerCount = motionEvent.getPointerCount();
		// The event comes in window coordinates; the grid is drawn below the action bar.
		int[] origin = new int[2];
		boxView.getLocationInWindow(origin);
		int actionX = (int)motionEvent.getX(0) - origin[0];
		int actionY = (int)motionEvent.getY(0) - origin[1];
		// The first region is the grid, with edges excluded. The cursor is kept as an offset from
		// the grid centre, clamped to half the grid each way. With gridWidth 60, cursorX stays
		// within -30..30.
		if( actionX < boxView.gridX + boxView.gridWidth &&
				actionX > boxView.gridX &&
				actionY < boxView.gridY + boxView.gridHeight &&
				actionY > boxView.gridY)
		{
			int centerX = boxView.gridX + boxView.gridWidth / 2;
			int centerY = boxView.gridY + boxView.gridHeight / 2;
			boxView.cursorX = actionX - centerX;
			boxView.cursorY = actionY - centerY;
			int halfWidth = boxView.gridWidth / 2;
			if (boxView.cursorX > halfWidth)
			{
				boxView.cursorX = halfWidth;
			}
			if (boxView.cursorX < -halfWidth)
			{
				boxView.cursorX = -halfWidth;
			}
			int halfHeight = boxView.gridHeight / 2;
			if (boxView.cursorY > halfHeight)
			{
				boxView.cursorY = halfHeight;
			}
			if (boxView.cursorY < -halfHeight)
			{
				boxView.cursorY = -halfHeight;
			}
			boxView.invalidate();
			// locateCellByCoords runs only when the finger lifts; the node comparison below then
			// sees the new cell.
			if (motionEvent.getAction() == MotionEvent.ACTION_UP)
			{
				boxView.locateCellByCoords();
			}

			if(currentNode != boxView.getCurrentNode())
			{
				currentNode = boxView.getCurrentNode();
				currentBarcode = boxView.getCurrentBarcode();
				if (labelName != null && labelName.length() > 0)
					dbHelper.putLabelNode(labelName, String.valueOf(currentNode));
				long position = currentNode;
				String strBarcode = currentBarcode;
				// The barcode is shown only for an occupied cell: node not 0 and text neither
				// empty nor a single space.
				if(position != 0 && strBarcode != null && strBarcode.length() != 0 && !strBarcode.equals(" "))
				{
					resultView.setText(strBarcode);
				}
			}
			return  true;
		}
		// Both icon hit boxes are centred on the icon position, using the sizes set in onCreate:
		// the bottom one markerWidth by markerHeight, the top one iconWidth by iconHeight.
		int iconX = boxView.bottomIconX;
		int halfIconWidth = boxView.markerWidth / 2;
		if( actionX < iconX + halfIconWidth &&
				actionX > iconX - halfIconWidth &&
				actionY < boxView.bottomIconY + boxView.markerHeight / 2 &&
				actionY > boxView.bottomIconY - boxView.markerHeight / 2)
		{
			// The bottom icon selects mode 0 and the top icon mode 1. Every touch outside the grid
			// stores the mode under BoxByRow, which onCreate reads back.
			boxView.mode = 0;
		}
		iconX = boxView.topIconX;
		halfIconWidth = boxView.iconWidth / 2;
		if( actionX < iconX + halfIconWidth &&
				actionX > iconX - halfIconWidth &&
				actionY < boxView.topIconY + boxView.iconHeight / 2 &&
				actionY > boxView.topIconY - boxView.iconHeight / 2)
		{
			boxView.mode = 1;
		}
		boxView.invalidate();
		dbHelper.putString("BoxByRow", String.valueOf(boxView.mode));
		// The drag area uses inclusive bounds, while the grid and icon checks use strict ones.
		if( actionX <= boxView.dragLeft + boxView.dragWidth &&
				actionX >= boxView.dragLeft &&
				actionY <= boxView.dragTop + boxView.dragHeight &&
				actionY >= boxView.dragTop)
		{
			if (motionEvent.getAction()==MotionEvent.ACTION_DOWN)
			{
				touchDownX = actionX;
				touchDownY = actionY;
				return true;
			}
			if (motionEvent.getAction()==MotionEvent.ACTION_UP)
			{
				boxView.locateCellByCoords();
				return true;
			}
			// Movement is measured from the last point. A down at (100,200) and a move to
			// (110,195) shift the cursor by 10 and -5, clamped to half the grid, and the move
			// point becomes the new origin, so the next move adds only its own distance.
			int delx = actionX - touchDownX;
			int dely = actionY - touchDownY;
			if (pointerCount == 1)
			{
				boxView.cursorX = boxView.cursorX + delx;
				boxView.cursorY = boxView.cursorY + dely;
				int halfWidth = boxView.gridWidth / 2;
				if (boxView.cursorX > halfWidth)
				{
					boxView.cursorX = halfWidth;
				}
				if (boxView.cursorX < -halfWidth)
				{
					boxView.cursorX = -halfWidth;
				}
				int halfHeight = boxView.gridHeight / 2;
				if (boxView.cursorY > halfHeight)
				{
					boxView.cursorY = halfHeight;
				}
				if (boxView.cursorY < -halfHeight)
				{
					boxView.cursorY = -halfHeight;
				}
				boxView.invalidate();
				touchDownX = actionX;
				touchDownY = actionY;
				if(currentNode != boxView.getCurrentNode())
				{
					currentNode = boxView.getCurrentNode();
					currentBarcode = boxView.getCurrentBarcode();
					if(labelName.length() > 0)
						dbHelper.putLabelNode(labelName, String.valueOf(currentNode));
				}
			}
		}
		return true;
	}

	/**
	 * Asks the native side for the box holding the given node, sent tab-terminated, with the reply
	 * written to onin_box.txt, then reloads the grid from that file. A reply that does not start
	 * with SUCCESS is shown and the current grid is kept; an encoding failure is printed and the
	 * file is still reloaded.
	 */
	public final void loadBoxByNode(String node)
	{
		String LabelNo = node + "\t";
		try
		{
			byte[] msg = "\t".getBytes("GB2312");
			String result = jniUtils.sqs_getboxbylabel(Environment.getExternalStorageDirectory() + "/AllaDor", msg,LabelNo ,"onin_box.txt",sessionId);
			if(result.startsWith("SUCCESS"))
			{
				messageView.setText("SUCCESS");
				messageView.setTextColor(Color.GREEN);
			}
			else
			{
				showToast(result, false);
				messageView.setText(result);
				return;
			}
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		loadBoxFile();
	}
}
