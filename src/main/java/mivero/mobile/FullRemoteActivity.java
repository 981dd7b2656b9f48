/*
 * Shows a full set-top-box remote keypad and forwards each released button to the application's
 * MobileControl object as a short text key name. Touches on image buttons tint the button and may
 * vibrate. On release they post a Bundle with key "value" to mSendDataHandler, whose Looper runs
 * on a worker thread started in onCreate, and that thread calls mobileControl.send. A receive
 * thread, started in each onResume and told to stop in onPause, reads replies through
 * mobileControl.recv and posts any "input:" payload to fullRemoteHandler on the main thread, which
 * opens a text dialog whose every edit is sent back. onCreate blocks until the send handler
 * exists, and onDestroy quits its Looper.
 */
package mivero.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;

import com.mivero.stbmobiletool.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;

/**
 * Acts as its own touch, click and gesture listener, so one onTouch method handles both the keypad
 * buttons and the ScrollView background.
 */
public class FullRemoteActivity extends Activity implements OnTouchListener, OnClickListener, OnGestureListener {

	private static final String TAG = "RCU";
	/**
	 * Set in onCreate by casting the application context, so the application object must be a
	 * MobileControl or that cast throws ClassCastException.
	 */
	private MobileControl mobileControl = null; // 用于网络连接的类
	private GestureDetector mGestureDetector; // 手势
	/**
	 * Bound to the send thread's Looper, so handleMessage, and with it every mobileControl.send
	 * call, runs off the main thread, one message at a time in posting order.
	 */
	private Handler mSendDataHandler;
	/**
	 * Besides making onCreate wait, the countDown/await pair makes the send thread's write of
	 * mSendDataHandler visible to the main thread even though the field is not volatile.
	 */
	private final CountDownLatch sendDataHandlerReady = new CountDownLatch(1); // counted down once mSendDataHandler exists
	private Vibrator vibrator = null; // 用于震动需要
	/**
	 * Read from the "settings" preferences in onCreate; it defaults to true when no entry exists,
	 * as does fullScreenFlag.
	 */
	private boolean vibrateFlag = false; // 震动关闭或打开
	private boolean fullScreenFlag = false; // 全屏或非全屏显示
	// 手势中移动距离
	private int verticalMinDistance = 100; // 最小垂直移动距离
	private int horizontalMinDistance = 30; // 最小水平移动距离
	private int minVelocity = 0; // 最小移动速度
	private EditText inputText = null; // 文本输入窗口
	/**
	 * Kept so that showInputWndow can tell whether a dialog is already open; the send button
	 * clears it after dismissing.
	 */
	private AlertDialog inputDlg = null; // 类似对话框的输入窗口
	private RemoteReceiveThread receiveThread = null; // 接收从服务器返回的数据
	private boolean simpleRemoteFlag = false; // 切换为简单遥控器的标志
	/**
	 * Set by startServer and cleared in ServerThread's finally block, so only one server runs at a
	 * time.
	 */
	private boolean serverStartFlag = false; // 服务是否启动,对应服务线程的标志

	// 接收消息的handler,用于与主线程之间处理
    private final Handler fullRemoteHandler = new Handler(){
        // Runs on the main thread, because the no-arg Handler is built while the activity is
        // constructed there, so showing a dialog is allowed here; it expects the Bundle entry
        // "input" that RemoteReceiveThread sets.
        public void handleMessage(Message msg){
            Log.d(TAG, "full hand msg...");
            // The receive thread may still post once this activity is finishing.
            if (isFinishing())
                return;
        	showInputWndow(msg.getData().get("input").toString());
        }
    };	

	// 发送线程，在自己的Looper中把按键值交给mobileControl发送
	Runnable networkTask = new Runnable() {
		@Override
		public void run() {
			// prepare must come before the Handler is created, since the no-arg Handler
			// constructor takes the current thread's Looper and throws if the thread has none.
			Looper.prepare();
			mSendDataHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					String val = msg.getData().getString("value");
					Log.i("mylog", "请求结果为-->" + val);
					// Each message carries one key name such as "vol+" or "input:abc", and the
					// sends run in the order they were posted.
					mobileControl.send(val);
				}
			};
			// Counted down only after the field is assigned, so onCreate resumes with a non-null
			// handler; loop() then holds this thread until onDestroy quits the Looper.
			sendDataHandlerReady.countDown();
			Looper.loop();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Set to the FullScreen and remove the title bars
		setTheme(R.style.AppRemoteTheme);
		
		SharedPreferences appPrefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
		fullScreenFlag = appPrefs.getBoolean("fullscreen", true);
		vibrateFlag = appPrefs.getBoolean("vibrate", true);
		// Window features must be requested before setContentView and the theme set before
		// super.onCreate, which is why these steps come before the layout is inflated.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (fullScreenFlag)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.full_remote);
		mGestureDetector = new GestureDetector(this);
		final ScrollView viewLayout = (ScrollView) findViewById(R.id.scroll);
		// Touches on the scroll background reach onTouch, whose non-button branch hands them to
		// the gesture detector.
		viewLayout.setOnTouchListener(this);
		viewLayout.setLongClickable(true);
		// Cast rule as above: the application object must be a MobileControl.
		mobileControl = (MobileControl) getApplicationContext();
		setFullRemote();
		new Thread(networkTask).start();
		// Keys can be handed to mSendDataHandler only once the send thread has made it
		try {
			// Briefly blocks the main thread until the send thread has built its handler; without
			// this wait, a very early button release could reach a null mSendDataHandler. If the
			// wait is interrupted, the interrupt flag is restored and onCreate continues without
			// that guarantee.
			sendDataHandlerReady.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only logs; the layout is not rebuilt here.
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "onConfigurationChanged...");
	}

	/**
	 * Registers this activity as touch listener on each keypad ImageButton. Every id must exist in
	 * the full_remote layout or setOnTouchListener is called on null. A button sends its key from
	 * onTouch's switch only if it is also registered here.
	 */
	private void setFullRemote() {
		ImageButton button = (ImageButton) findViewById(R.id.f1); // TV/Radio
		button.setOnTouchListener(this);
		button = (ImageButton) findViewById(R.id.f2); // Sat
		button.setOnTouchListener(this);
		button = (ImageButton) findViewById(R.id.f3); // Sleep
		button.setOnTouchListener(this);
		button = (ImageButton) findViewById(R.id.f4); // Media
		button.setOnTouchListener(this);
		button = (ImageButton) findViewById(R.id.power); // Power
		button.setOnTouchListener(this);
		ImageButton btEdit = (ImageButton) findViewById(R.id.edit); // Edit
		btEdit.setOnTouchListener(this);
		ImageButton btMute = (ImageButton) findViewById(R.id.mute); // Mute
		btMute.setOnTouchListener(this);
		ImageButton btUp = (ImageButton) findViewById(R.id.up); // Up
		btUp.setOnTouchListener(this);
		ImageButton btLeft = (ImageButton) findViewById(R.id.left); // Left
		btLeft.setOnTouchListener(this);
		ImageButton btEnter = (ImageButton) findViewById(R.id.enter); // Enter
		btEnter.setOnTouchListener(this);
		ImageButton btRight = (ImageButton) findViewById(R.id.right); // Right
		btRight.setOnTouchListener(this);
		ImageButton btDown = (ImageButton) findViewById(R.id.down);// Down
		btDown.setOnTouchListener(this);
		ImageButton btMenu = (ImageButton) findViewById(R.id.menu); // Menu
		btMenu.setOnTouchListener(this);
		ImageButton btBack = (ImageButton) findViewById(R.id.back); // Back
		btBack.setOnTouchListener(this);

		ImageButton buttonNum = (ImageButton) findViewById(R.id.remote0); // 0
		buttonNum.setOnTouchListener(this);
		buttonNum = (ImageButton) findViewById(R.id.remote1); // 1
		buttonNum.setOnTouchListener(this);
		buttonNum = (ImageButton) findViewById(R.id.remote2); // 2
		buttonNum.setOnTouchListener(this);
		buttonNum = (ImageButton) findViewById(R.id.remote3); // 3
		buttonNum.setOnTouchListener(this);
		buttonNum = (ImageButton) findViewById(R.id.remote4); // 4
		buttonNum.setOnTouchListener(this);
		buttonNum = (ImageButton) findViewById(R.id.remote5); // 5
		buttonNum.setOnTouchListener(this);
		buttonNum = (ImageButton) findViewById(R.id.remote6); // 6
		buttonNum.setOnTouchListener(this);
		buttonNum = (ImageButton) findViewById(R.id.remote7); // 7
		buttonNum.setOnTouchListener(this);
		buttonNum = (ImageButton) findViewById(R.id.remote8); // 8
		buttonNum.setOnTouchListener(this);
		buttonNum = (ImageButton) findViewById(R.id.remote9); // 9
		buttonNum.setOnTouchListener(this);
		ImageButton btVolu = (ImageButton) findViewById(R.id.volume_up); // VolUp->+
		btVolu.setOnTouchListener(this);
		ImageButton btVold = (ImageButton) findViewById(R.id.volume_down); // VolDw->-
		btVold.setOnTouchListener(this);
		ImageButton btChu = (ImageButton) findViewById(R.id.channel_up); // ChUp
		btChu.setOnTouchListener(this);
		ImageButton btChd = (ImageButton) findViewById(R.id.channel_down); // ChDw
		btChd.setOnTouchListener(this);
		ImageButton btInfo = (ImageButton) findViewById(R.id.info); // Info
		btInfo.setOnTouchListener(this);
		ImageButton btEpg = (ImageButton) findViewById(R.id.epg); // Epg
		btEpg.setOnTouchListener(this);
		ImageButton btRed = (ImageButton) findViewById(R.id.red); // Red
		btRed.setOnTouchListener(this);
		ImageButton btGreen = (ImageButton) findViewById(R.id.green); // Green
		btGreen.setOnTouchListener(this);
		ImageButton btYellow = (ImageButton) findViewById(R.id.yellow); // Yellow
		btYellow.setOnTouchListener(this);
		ImageButton btBlue = (ImageButton) findViewById(R.id.blue); // Blue
		btBlue.setOnTouchListener(this);
		// Multi-Media Part
		ImageButton btSlow = (ImageButton) findViewById(R.id.slow); // <<
		btSlow.setOnTouchListener(this);
		ImageButton btPlay = (ImageButton) findViewById(R.id.play); // Play
		btPlay.setOnTouchListener(this);
		ImageButton btPause = (ImageButton) findViewById(R.id.pause); // Pause
		btPause.setOnTouchListener(this);
		ImageButton btFast = (ImageButton) findViewById(R.id.fast);// >>
		btFast.setOnTouchListener(this);
		ImageButton btStop = (ImageButton) findViewById(R.id.stop);// Stop
		btStop.setOnTouchListener(this);
		ImageButton btRec = (ImageButton) findViewById(R.id.record);// Rec
		btRec.setOnTouchListener(this);
		ImageButton btPvr = (ImageButton) findViewById(R.id.pvr); // PVR
		btPvr.setOnTouchListener(this);
		ImageButton btFav = (ImageButton) findViewById(R.id.fav); // Fav
		btFav.setOnTouchListener(this);
		ImageButton btPgd = (ImageButton) findViewById(R.id.page_down); // Page-
		btPgd.setOnTouchListener(this);
		ImageButton btPgu = (ImageButton) findViewById(R.id.page_up); // Page+
		btPgu.setOnTouchListener(this);
		ImageButton btRatio = (ImageButton) findViewById(R.id.ratio);// Ratio
		btRatio.setOnTouchListener(this);
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "Create receive thread...");
		// Builds a new receive thread on every resume, bound to fullRemoteHandler; the previous
		// thread was only asked to stop in onPause.
		receiveThread = new RemoteReceiveThread(fullRemoteHandler);
		receiveThread.start();
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "simpleRemoteActivity onPause...");
		// Only sets the flag. The thread leaves its loop after its current recv call returns, so
		// it can still post one more message after this point.
		receiveThread.setState(RemoteReceiveThread.STATE_FINISH);
		super.onPause();
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "simpleRemoteActivity onStop...");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "simpleRemoteActivity onDestroy...");
		// Quitting ends Looper.loop so the send thread exits; messages still queued are discarded
		// and later sends on this handler are not delivered.
		mSendDataHandler.getLooper().quit();
		super.onDestroy();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean result;
		// 4x5 row-major matrices for ColorMatrixColorFilter: BT_SELECTED tints the pressed button,
		// and BT_NOT_SELECTED is the identity, which restores the drawable's own colors.
		float BT_SELECTED[] = {2.1533394f, -0.71914893f, 0.12580965f, 0, 34.64f,
				-0.2557182f, 1.9533503f, -0.13763218f, 0, 34.64f, -0.4580311f,
				-0.40806568f, 2.4260967f, 0, 34.64f, 0, 0, 0, 1, 0}; // OnTouch
		float BT_NOT_SELECTED[] = {1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0,
				0, 0, 0, 1, 0}; // OnRelease

		// Built on every touch but sent only on ACTION_UP for a listed id; a fresh Message is
		// needed because one that has already been sent cannot be sent again.
		Message msg = new Message();
		Bundle data = new Bundle();
		if (v instanceof ImageButton) {
			ImageButton button = (ImageButton) v;
			// Fetched on each touch; vibrate(25) gives a 25 millisecond pulse.
			vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
			Log.d(TAG, "event action: " + event.getAction());
			// On press the code only tints the button and optionally vibrates; nothing is sent
			// until the button is released.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				button.getDrawable().setColorFilter(
						new ColorMatrixColorFilter(BT_SELECTED));
				button.invalidate();
				if (vibrateFlag) {
					Log.d(TAG, "vibrate...");
					vibrator.vibrate(25);
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				button.getDrawable().setColorFilter(
						new ColorMatrixColorFilter(BT_NOT_SELECTED));
				button.invalidate();
				// id to string, send string to mobileControl
				switch (v.getId()) {
				case R.id.power:
					data.putString("value", "power");
					msg.setData(data);
					mSendDataHandler.sendMessage(msg);
					break;
				case R.id.f1:
					data.putString("value", "tvradio");
					msg.setData(data);
					mSendDataHandler.sendMessage(msg);
					break;
				case R.id.f3:
					data.putString("value", "sleep");
					msg.setData(data);
					mSendDataHandler.sendMessage(msg);
					break;
				case R.id.f2:
					data.putString("value", "sat");
					msg.setData(data);
					mSendDataHandler.sendMessage(msg);
					break;
				case R.id.f4:
					data.putString("value", "media");
					msg.setData(data);
					mSendDataHandler.sendMessage(msg);
					break;
				case R.id.edit:
					data.putString("value", "text");
					msg.setData(data);
					mSendDataHandler.sendMessage(msg);
					break;
				case R.id.remote2:
					data.putString("value", "key2");
					msg.setData(data);
					mSendDataHandler.sendMessage(msg);
					break;
				case R.id.remote1:
					data.putString("value", "key1");
					msg.setData(data);
					mSendDataHandler.sendMessage(msg);
					break;
				case R.id.remote3:
					data.putString("value", "key3");
					msg.setData(data);
					mSendDataHandler.sendMessage(msg);
					break;
				case R.id.remote5:
					data.putString("value", "key5");
					msg.setData(data);
					mSendDataHandler.sendMessage(msg);
					break;
				case R.id.remote4:
					data.putString("value", "key4");
					msg.setData(data);
					mSendDataHandler.sendMessage(msg);
					break;
				case R.id.remote6:
					data.putString("value", "key6");
					msg.setData(data);
					mSendDataHandler.sendMessage(msg);
					break;
				case R.id.remote8:
					data.putString("value", "key8");
					msg.setData(data);
					mSendDataHandler.sendMessage(msg);
					break;
				case R.id.remote7:
					data.putString("value", "key7");
					msg.setData(data);
					mSendDataHandler.sendMessage(msg);
					break;
				case R.id.remote9:
					data.putString("value", "key9");
					msg.setData(data);
					mSendDataHandler.sendMessage(msg);
					break;
				case R.id.remote0:
					data.putString("value", "key0");
					msg.setData(data);
					mSendDataHandler.sendMessage(msg);
					break;
				case R.id.info:
					data.putString("value", "info");
					msg.setData(data);
					mSendDataHandler.sendMessage(msg);
					break;
				case R.id.epg:
					data.putString("value", "epg");
					msg.setData(data);
					mSendDataHandler.sendMessage(msg);
					break;
				case R.id.mute:
					data.putString("value", "mute");
					msg.setData(data);
					mSendDataHandler.sendMessage(msg);
					break;
				case R.id.volume_up:
					data.putString("value", "vol+");
					msg.setData(data);
					mSendDataHandler.sendMessage(msg);
					break;
				case R.id.volume_down:
					data.putString("value", "vol-");
					msg.setData(data);
					mSendDataHandler.sendMessage(msg);
					break;
				case R.id.channel_up:
					data.putString("value", "ch+");
					msg.setData(data);
					mSendDataHandler.sendMessage(msg);
					break;
				case R.id.channel_down:
					data.putString("value", "ch-");
					msg.setData(data);
					mSendDataHandler.sendMessage(msg);
					break;
				case R.id.up:
					data.putString("value", "up");
					msg.setData(data);
					mSendDataHandler.sendMessage(msg);
					break;
				case R.id.enter:
					data.putString("value", "enter");
					msg.setData(data);
					mSendDataHandler.sendMessage(msg);
					break;
				case R.id.left:
					data.putString("value", "left");
					msg.setData(data);
					mSendDataHandler.sendMessage(msg);
					break;
				case R.id.right:
					data.putString("value", "right");
					msg.setData(data);
					mSendDataHandler.sendMessage(msg);
					break;
				case R.id.down:
					data.putString("value", "down");
					msg.setData(data);
					mSendDataHandler.sendMessage(msg);
					break;
				case R.id.menu:
					data.putString("value", "menu");
					msg.setData(data);
					mSendDataHandler.sendMessage(msg);
					break;
				case R.id.back:
					data.putString("value", "back");
					msg.setData(data);
					mSendDataHandler.sendMessage(msg);
					break;
				case R.id.red:
					data.putString("value", "red");
					msg.setData(data);
					mSendDataHandler.sendMessage(msg);
					break;
				case R.id.green:
					data.putString("value", "green");
					msg.setData(data);
					mSendDataHandler.sendMessage(msg);
					break;
				case R.id.yellow:
					data.putString("value", "yellow");
					msg.setData(data);
					mSendDataHandler.sendMessage(msg);
					break;
				case R.id.blue:
					data.putString("value", "blue");
					msg.setData(data);
					mSendDataHandler.sendMessage(msg);
					break;
				case R.id.slow:
					data.putString("value", "slow");
					msg.setData(data);
					mSendDataHandler.sendMessage(msg);
					break;
				case R.id.play:
					data.putString("value", "play");
					msg.setData(data);
					mSendDataHandler.sendMessage(msg);
					break;
				case R.id.pause:
					data.putString("value", "pause");
					msg.setData(data);
					mSendDataHandler.sendMessage(msg);
					break;
				case R.id.fast:
					data.putString("value", "fast");
					msg.setData(data);
					mSendDataHandler.sendMessage(msg);
					break;
				case R.id.stop:
					data.putString("value", "stop");
					msg.setData(data);
					mSendDataHandler.sendMessage(msg);
					break;
				case R.id.record:
					// Record function
					data.putString("value", "rec");
					msg.setData(data);
					mSendDataHandler.sendMessage(msg);
					break;
				case R.id.pvr:
					data.putString("value", "pvr");
					msg.setData(data);
					mSendDataHandler.sendMessage(msg);
					break;
				case R.id.fav:
					data.putString("value", "fav");
					msg.setData(data);
					mSendDataHandler.sendMessage(msg);
					break;
				case R.id.page_down:
					data.putString("value", "page-");
					msg.setData(data);
					mSendDataHandler.sendMessage(msg);
					break;
				case R.id.page_up:
					data.putString("value", "page+");
					msg.setData(data);
					mSendDataHandler.sendMessage(msg);
					break;
				case R.id.ratio:
					data.putString("value", "ratio");
					msg.setData(data);
					mSendDataHandler.sendMessage(msg);
					break;
				default:
					break;
				}
			} else {
				// Any other action, including a move while the button is held or a cancel,
				// restores the colors without sending, so a cancelled press emits no key.
				button.getDrawable().setColorFilter(
						new ColorMatrixColorFilter(BT_NOT_SELECTED));
				button.invalidate();
				Log.d(TAG, "other action...");
			}
			result = true; // when return true, the OnClick will never be
							// processed.
		} else { // else part is used for gesture recognition
			// The only non-button view registered here is the ScrollView, so its touches go to the
			// gesture detector, which has already seen the same event in dispatchTouchEvent.
			result = mGestureDetector.onTouchEvent(event);
		}
		return result;
	}

	/**
	 * Starts at most one ServerThread at a time; a second call while serverStartFlag is true only
	 * logs. The flag is checked and set on the calling thread and cleared by the server thread
	 * when it ends.
	 */
	public void startServer() {
		if (!serverStartFlag) {
			serverStartFlag = true;
			Log.d(TAG, "Try to start the Server...");
			Thread serverThread = new ServerThread();
			serverThread.start();
		} else {
			Log.d(TAG, "server is running...");
		}
	}

	/* Server Thread, send the content of a file to the first client */
	private class ServerThread extends Thread {
		/**
		 * Absolute path under the app's private files directory; the file is opened only after a
		 * client connects.
		 */
		private String fileName = "/data/data/mivero.mobile/files/hello.txt";

		public void run() {
			ServerSocket serverSocket = null;
			Socket socket = null;
			FileInputStream filein = null;
			try {
				// Serves a single client. accept blocks until a connection arrives on TCP port
				// 4567, then the file is streamed in chunks of up to 1024 bytes, writing only the
				// count read so the last chunk is not padded. Example: a 2500-byte file goes out
				// as 1024, 1024 and 452 bytes.
				serverSocket = new ServerSocket(4567);
				socket = serverSocket.accept();
				OutputStream output = socket.getOutputStream();
				File file = new File(fileName);
				byte[] buffer = new byte[1024];
				filein = new FileInputStream(file);
				int count;
				while ((count = filein.read(buffer)) != -1) {
					output.write(buffer, 0, count);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Cleared first so startServer can launch again even if a close below fails.
				// Resources are closed only when the ServerSocket exists, since nothing else can
				// be open without it.
				serverStartFlag = false;
				if (serverSocket != null) {
					try {
						if (filein != null)
							filein.close();
						if (socket != null)
							socket.close();
						serverSocket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/* click the button that has been configured */
	@Override
	public void onClick(View v) {
	}

	public View getDlogView(String init) {
		// Builds the dialog content: a text field filled with init, and a send button.
		View view = LayoutInflater.from(this).inflate(R.layout.input, null);
		inputText = (EditText) view.findViewById(R.id.input);
		// The text is set before the watcher is added, so the initial text is not echoed back.
		inputText.setText(init);
		// Send the whole text to the server on every change
		inputText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				// Sends the whole current text, not just the change: typing "a" then "b" into an
				// empty field sends "input:a" and then "input:ab". Each obtained message returns a
				// fresh, empty Bundle from getData.
				String str = inputText.getText().toString();
				Message msg = mSendDataHandler.obtainMessage();
				msg.getData().putString("value", "input:" + str);
				mSendDataHandler.sendMessage(msg);
			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}
		});
		Button btsend = (Button) view.findViewById(R.id.send);
		// set the button to close the dialog
		btsend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Acts only while the dialog is showing. It dismisses it, clears inputDlg so the
				// next request builds a new dialog, and sends the "blue" key name.
				if (inputDlg != null && inputDlg.isShowing()) {
					inputDlg.dismiss();
					inputDlg = null;
					Message msg = mSendDataHandler.obtainMessage();
					msg.getData().putString("value", "blue");
					mSendDataHandler.sendMessage(msg);
				}
			}
		});

		return view;
	}

	public void showInputWndow(String init) {
		// Allows at most one dialog. While one is showing, further init text from the server is
		// logged and dropped; a dialog closed any other way stops showing, so the next request
		// creates a new one.
		if (inputDlg != null && inputDlg.isShowing()) {
			Log.w(TAG, "The input window is showing....");
		} else {
			inputDlg = new AlertDialog.Builder(this).setTitle("input")
					.setIcon(android.R.drawable.ic_menu_edit).create();
			inputDlg.setView(getDlogView(init));
			inputDlg.show();
		}
	}

	// Called when the touch screen is held, invoked when long-pressed
	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float X, float Y) {
		// Only logs the fling's start and end points; returning false reports the gesture as
		// unhandled, as the other gesture callbacks below also do.
		Log.d(TAG, "e1.x=" + e1.getX() + ", e2.x=" + e2.getX() + ", e1.y="
				+ e1.getY() + ", e2.y=" + e2.getY());
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}

	/* Receives data from the server and passes "input:" messages to the UI handler. */
	private class RemoteReceiveThread extends Thread {
		static final int STATE_FINISH = 0;
		static final int STATE_RUNNING = 1;
		/**
		 * Volatile, so the STATE_FINISH that onPause writes on the main thread is seen by this
		 * thread's loop.
		 */
		volatile int mState;
		Handler mHandler;

		public RemoteReceiveThread(Handler h) {

			mHandler = h;
			mState = STATE_RUNNING;
		}

		public void run() {
			Log.d(TAG, "fullRemoteThread start... " + Thread.currentThread().getId());
			int len;
			byte[] data = new byte[1024];
			while (mState == STATE_RUNNING) {
				// A positive result is a byte count placed in data, a negative one ends the
				// thread, and zero just loops again; the state is checked only between calls.
				len = mobileControl.recv(data);
				if (len > 0) {
					// Decoded with the platform default charset, using only the first len bytes.
					String recStr = new String(data, 0, len);
					Log.d(TAG, "Receive: " + recStr);
					try { // find the ":" separator
						// Example: in "input:hello" the first ':' is at index 5, so the prefix is
						// "input"; deleting through index 6 leaves "hello", posted under "input".
						// Everything after the first colon is kept, so "input:a:b" yields "a:b";
						// other prefixes are ignored.
						if (recStr.substring(0, recStr.indexOf(":")).equals(
								"input")) {
							StringBuffer tmpBuf = new StringBuffer(recStr);
							tmpBuf.delete(0, tmpBuf.indexOf(":") + 1);
							Bundle bundle = new Bundle();
							bundle.putString("input", tmpBuf.toString());
							Message msg = mHandler.obtainMessage();
							msg.setData(bundle);
							mHandler.sendMessage(msg);
						}
					} catch (IndexOutOfBoundsException e) {
						// With no ':', indexOf returns -1 and substring(0, -1) throws
						// StringIndexOutOfBoundsException, a subclass of the caught type, so such
						// replies are logged and skipped.
						Log.w(TAG, "can't find ':' in the string");
					}
				} else if (len < 0) {
					Log.e(TAG, "Receive failed, exit the receive thread!");
					break;
				}
			}
			Log.d(TAG, "fullRemoteThread end... " + Thread.currentThread().getId());
		}

		/**
		 * Any value other than STATE_RUNNING ends the run loop at its next check.
		 */
		public void setState(int state) {
			mState = state;
		}
	}

	// 先交给手势识别，再按默认方式分发
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch in the window is fed to the gesture detector first, whatever it returns, and
		// then dispatched normally; touches that also reach the ScrollView's listener are fed to
		// it again from onTouch.
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

}
