/*
 * Turns on-screen set-top-box remote buttons into key-name strings and sends them through the
 * application-wide MobileControl, and opens a text-entry dialog when the box asks for input.
 * Releasing an image button posts a Bundle holding a "value" string to mSendDataHandler, whose
 * looper thread, started in onCreate, passes it to mobileControl.send. A RemoteReceiveThread,
 * created in each onResume and told to stop in onPause, reads mobileControl.recv and forwards text
 * after an "input:" prefix to simpleRemoteHandler on the UI thread, which shows the dialog; each
 * edit there is sent back as "input:" plus the whole text. ServerThread, started through
 * startServer, copies one file to the first client that connects on TCP port 4567.
 */
package mivero.mobile;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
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
 * Handles its own button touches and gestures, so the same instance is passed as listener to the
 * views and to the GestureDetector.
 */
public class SimpleRemoteActivity extends Activity implements
        View.OnTouchListener, View.OnClickListener, GestureDetector.OnGestureListener

{
	private static final String TAG = "RCU";
	/**
	 * Assigned on the sending thread inside networkTask and used from the UI thread;
	 * sendDataHandlerReady makes the assignment visible before onCreate returns normally.
	 */
	private Handler mSendDataHandler;
	/**
	 * Counted down exactly once, by networkTask, right after mSendDataHandler exists.
	 */
	private final CountDownLatch sendDataHandlerReady = new CountDownLatch(1);
	private MobileControl mobileControl = null;
	private Vibrator vibrator = null;
	/**
	 * Read once in onCreate from the "settings" preferences, defaulting to true; onTouch vibrates
	 * only when it is set.
	 */
	private boolean vibrateFlag = false;
	private boolean fullScreenFlag = false;
	private int verticalMinDistance = 100;
	private int horizontalMinDistance = 30;
	private int minVelocity = 0;
	private GestureDetector mGestureDetector;
	private EditText inputText = null;
	/**
	 * Null or the last dialog built by showInputWndow; the dialog's send button sets it back to
	 * null after dismissing it.
	 */
	private AlertDialog inputDlg = null;
	/**
	 * Replaced on every onResume, because a finished Thread cannot be started again.
	 */
	private RemoteReceiveThread receiveThread = null;
	private boolean simpleRemoteFlag = true;
	/**
	 * Guards startServer against a second ServerThread; ServerThread clears it in its finally
	 * block, whatever way it ends.
	 */
	private boolean serverStartFlag = false;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The theme has to be set before super.onCreate and setContentView, or the views are
		// inflated without it.
		setTheme(R.style.AppRemoteTheme);
		SharedPreferences app_preferences = this.getSharedPreferences(
				"settings", MODE_PRIVATE);
		// Both preferences default to true when the "settings" file has no entry for them.
		fullScreenFlag = app_preferences.getBoolean("fullscreen", true);
		vibrateFlag = app_preferences.getBoolean("vibrate", true);

		// 全屏按键设置
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Window features and flags are set before setContentView, as Android requires feature
		// requests to come before the content is added.
		if (fullScreenFlag)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.simple_remote);

		// This constructor uses the activity as the OnGestureListener, so the onDown to
		// onSingleTapUp callbacks below receive the results.
		mGestureDetector = new GestureDetector(this);
		ScrollView keypadv = (ScrollView) findViewById(R.id.scroll);
		keypadv.setOnTouchListener(this);
		// Long-clickable lets the scroll view take the long-press sequence that the gesture
		// detector looks at.
		keypadv.setLongClickable(true);
		// The cast assumes the application object is a MobileControl; both sending and receiving
		// go through this one shared instance.
		mobileControl = (MobileControl) getApplicationContext();

		setSimpleRemote();

		// The sending looper thread is started last; until it has run Looper.prepare,
		// mSendDataHandler is null, so onCreate waits for it before any key can be released.
		new Thread(networkTask).start();
		try
		{
			sendDataHandlerReady.await();
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt flag; in that case onCreate returns without the guarantee
			// that mSendDataHandler is set.
			Thread.currentThread().interrupt();
		}
	}

	// receiveThread使用的Handler
	private final Handler simpleRemoteHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Log.d(TAG, "simple hand msg...");
			// The receive thread may still post once this activity is finishing.
			if (isFinishing())
			{
				return;
			}

			// The "input" entry holds the text after the first colon of a received message, as put
			// there by RemoteReceiveThread.
			String temp = msg.getData().get("input").toString();
			showInputWndow(temp);
		}
	};

	// 监听屏幕转向状态
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Only logs; no layout or state is rebuilt here.
		Log.d(TAG, "onConfigurationChanged...");
	}

	/**
	 * Every remote image button gets this activity as its touch listener, so all of them are
	 * handled in onTouch; the mode button is wired to onClick instead.
	 */
	private void setSimpleRemote()
	{
		ImageButton tempButton = (ImageButton) findViewById(R.id.power);
		tempButton.setOnTouchListener(this);

		tempButton = (ImageButton) findViewById(R.id.mute);
		tempButton.setOnTouchListener(this);

		tempButton = (ImageButton) findViewById(R.id.info);
		tempButton.setOnTouchListener(this);

		tempButton = (ImageButton) findViewById(R.id.epg);
		tempButton.setOnTouchListener(this);

		tempButton = (ImageButton) findViewById(R.id.up);
		tempButton.setOnTouchListener(this);

		tempButton = (ImageButton) findViewById(R.id.left);
		tempButton.setOnTouchListener(this);

		tempButton = (ImageButton) findViewById(R.id.enter);
		tempButton.setOnTouchListener(this);

		tempButton = (ImageButton) findViewById(R.id.right);
		tempButton.setOnTouchListener(this);

		tempButton = (ImageButton) findViewById(R.id.down);
		tempButton.setOnTouchListener(this);

		tempButton = (ImageButton) findViewById(R.id.menu);
		tempButton.setOnTouchListener(this);

		tempButton = (ImageButton) findViewById(R.id.back);
		tempButton.setOnTouchListener(this);

		tempButton = (ImageButton) findViewById(R.id.volume_up);
		tempButton.setOnTouchListener(this);

		tempButton = (ImageButton) findViewById(R.id.volume_down);
		tempButton.setOnTouchListener(this);

		tempButton = (ImageButton) findViewById(R.id.channel_up);
		tempButton.setOnTouchListener(this);

		tempButton = (ImageButton) findViewById(R.id.channel_down);
		tempButton.setOnTouchListener(this);

		tempButton = (ImageButton) findViewById(R.id.red);
		tempButton.setOnTouchListener(this);

		tempButton = (ImageButton) findViewById(R.id.green);
		tempButton.setOnTouchListener(this);

		tempButton = (ImageButton) findViewById(R.id.yellow);
		tempButton.setOnTouchListener(this);

		tempButton = (ImageButton) findViewById(R.id.blue);
		tempButton.setOnTouchListener(this);

		Button tempButton2 = (Button) findViewById(R.id.mode);
		tempButton2.setOnClickListener(this);
	}

	// 在独立线程中发送按键数据
	Runnable networkTask = new Runnable()
	{

		@Override
		public void run()
		{
			// This thread owns its own looper so mobileControl.send runs off the UI thread; loop()
			// blocks until onDestroy quits the looper.
			Looper.prepare();
			// Created after Looper.prepare, so this Handler belongs to the sending thread's looper
			// and its messages run there, one at a time in posting order.
			mSendDataHandler = new Handler()
			{
				public void handleMessage(Message msg)
				{
					super.handleMessage(msg);
					String req_result = msg.getData().getString("value");

					Log.i("mylog", "请求结果为-->" + req_result);
					// Each key string is handed over exactly as placed under "value", for example
					// "vol+" or "input:ab".
					mobileControl.send(req_result);
				}
			};
			sendDataHandlerReady.countDown();
			Looper.loop();
		}
	};

	@Override
	protected void onResume()
	{
		Log.d(TAG, "Create receive thread...");
		// The thread receives simpleRemoteHandler so it can pass input requests back to the UI
		// thread.
		receiveThread = new RemoteReceiveThread(simpleRemoteHandler);
		receiveThread.start();

		super.onResume();
	}

	@Override
	protected void onPause()
	{
		Log.d(TAG, "simpleRemoteActivity onPause...");
		// Only sets the flag: the loop exits once the current recv returns, so a recv blocked
		// waiting for data keeps the thread alive until data or an error arrives.
		receiveThread.setState(RemoteReceiveThread.STATE_FINISH);
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		Log.d(TAG, "simpleRemoteActivity onStop...");
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		Log.d(TAG, "simpleRemoteActivity onDestroy...");
		// Ends the sending thread's loop, and so the thread.
		mSendDataHandler.getLooper().quit();
		super.onDestroy();
	}

	/**
	 * Image buttons are highlighted on press, restored and sent on release, and the event is
	 * always consumed; any other view, here the scroll view, passes the event to the gesture
	 * detector and returns its result.
	 */
	public boolean onTouch(View v, MotionEvent event)
	{
		// A 4x5 color matrix applied to the button's drawable while the finger is down.
		float[] BT_SELECTED = new float[] { 2.1533394f, -0.71914893f,
				0.12580965f, 0, 34.64f, -0.2557182f, 1.9533503f, -0.13763218f,
				0, 34.64f, -0.4580311f, -0.40806568f, 2.4260967f, 0, 34.64f, 0,
				0, 0, 1, 0 };

		// The identity color matrix, which leaves colors unchanged and so restores the normal
		// look.
		float[] BT_NOT_SELECTED = new float[] { 1, 0, 0, 0, 0, 0, 1, 0, 0, 0,
				0, 0, 1, 0, 0, 0, 0, 0, 1, 0 };

		ImageButton temp;
		boolean result;
		// A new Message and Bundle per call, since one Message can be queued only once.
		Message msg = new Message();
		Bundle data = new Bundle();

		if (v instanceof ImageButton)
		{
			temp = (ImageButton) v;

			vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			Log.d(TAG, "event action: " + event.getAction());

			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				// Marks the button as pressed; nothing is sent on press, only on release.
				temp.getDrawable().setColorFilter(
						new ColorMatrixColorFilter(BT_SELECTED));
				temp.invalidate();
				if (vibrateFlag)// 按键时才产生震动
				{
					Log.d(TAG, "vibrate...");
					// Vibrates for 25 ms, only when the vibrate preference is on.
					vibrator.vibrate(25);
				}

			}
			else if (event.getAction() == MotionEvent.ACTION_UP)
			{

				temp.getDrawable().setColorFilter(
						new ColorMatrixColorFilter(BT_NOT_SELECTED));
				temp.invalidate();

				// Maps the view id to the key string sent to the box; for example releasing
				// volume_up posts "vol+". An id with no case sends nothing.
				switch (v.getId())
				{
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

				case R.id.edit:
					data.putString("value", "text");
					msg.setData(data);
					mSendDataHandler.sendMessage(msg);
					break;
				}
			}
			else
			{

				// Any other action, such as a move or cancel, also restores the normal look, so
				// moving the finger during a press removes the highlight.
				temp.getDrawable().setColorFilter(
						new ColorMatrixColorFilter(BT_NOT_SELECTED));
				temp.invalidate();

				Log.d(TAG, "other action...");
			}
			// Returning true keeps the rest of the gesture, including the release, coming to this
			// listener.
			result = true;
		}
		else
		{
			result = mGestureDetector.onTouchEvent(event);
		}
		return result;
	}

	@Override
	public void onClick(View v)
	{
	}

	/**
	 * Serves one connection and ends; a new thread is needed for each transfer.
	 */
	private class ServerThread extends Thread
	{
		private String fileName = "/data/data/mivero.mobile/files/hello.txt";

		@Override
		public void run()
		{
			ServerSocket serverSocket = null;
			Socket socket = null;
			FileInputStream fis = null;
			try
			{
				// Binds port 4567 and blocks until one client connects.
				serverSocket = new ServerSocket(4567);
				socket = serverSocket.accept();
				OutputStream outputStream = socket.getOutputStream();

				File myfile = new File(fileName);
				// Copies the file in chunks of up to 1024 bytes until read returns -1 at end of
				// file.
				byte[] mybyte = new byte[1024];
				fis = new FileInputStream(myfile);
				int count;
				while ((count = fis.read(mybyte)) != -1)
				{
					outputStream.write(mybyte, 0, count);
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				// Clearing the flag here, on success or on an IOException, lets startServer start
				// a new server later.
				serverStartFlag = false;
				// When the ServerSocket constructor failed, no stream or socket was opened, so
				// there is nothing to close.
				if (serverSocket != null)
				{
					try
					{
						if (fis != null)
						{
							fis.close();
						}
						if (socket != null)
						{
							socket.close();
						}
						serverSocket.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}

	}

	public void startServer()
	{
		// Check then set: a second call while a transfer is pending only logs.
		if (!serverStartFlag)
		{
			serverStartFlag = true;
			Log.d(TAG, "Try to start the Server...");
			ServerThread serverThread = new ServerThread();
			serverThread.start();
		}
		else
		{
			Log.d(TAG, "server is running...");
		}
	}

	// 接收机顶盒消息，收到 "input:" 时弹出输入窗口
	private class RemoteReceiveThread extends Thread
	{
		/**
		 * mState is volatile and starts as STATE_RUNNING, so a setState from the UI thread, even
		 * one before run starts, ends the loop.
		 */
		static final int STATE_FINISH = 0;
		static final int STATE_RUNNING = 1;

		/**
		 * Volatile so the run loop sees a value written from the UI thread on its next check.
		 */
		volatile int mState;
		Handler mHandler;

		public RemoteReceiveThread(Handler h)
		{
			mHandler = h;
			mState = STATE_RUNNING;
		}

		public void run()
		{
			Log.d(TAG,
					"simpleRemoteThread start... " + Thread.currentThread().getId());

			// One 1024-byte buffer reused for every read; only the first len bytes of each read
			// are decoded.
			byte[] temp_buf = new byte[1024];
			while (mState == STATE_RUNNING)
			{
				// recv returns the byte count: above zero is handled, zero just loops again, below
				// zero ends the thread.
				int len = mobileControl.recv(temp_buf);
				if (len > 0)
				{
					// Decoded with the platform default charset.
					String recv_msg = new String(temp_buf, 0, len);
					Log.d(TAG, "Receive: " + recv_msg);

					try
					{
						// With no colon, indexOf gives -1 and substring throws
						// StringIndexOutOfBoundsException, a subclass caught below; messages with
						// any other prefix are ignored.
						if (recv_msg.substring(0, recv_msg.indexOf(":")).equals(
								"input"))
						{
							StringBuffer temp_sb = new StringBuffer(recv_msg);
							// Deletes up to and including the first colon: "input:a:b" leaves
							// "a:b".
							temp_sb.delete(0, temp_sb.indexOf(":") + 1);

							Bundle bundle = new Bundle();
							bundle.putString("input", temp_sb.toString());
							// obtainMessage targets mHandler, so sendMessage delivers the bundle
							// on the UI thread's handler.
							Message msg = mHandler.obtainMessage();
							msg.setData(bundle);
							mHandler.sendMessage(msg);
						}

					}
					catch (IndexOutOfBoundsException e)
					{
						Log.w(TAG, "can't find ':' in the string");
					}
				}
				else if (len < 0)
				{
					Log.e(TAG, "Receive failed, exit the receive thread!");
					break;
				}
			}
			Log.d(TAG,
					"simpleRemoteThread end... " + Thread.currentThread().getId());
		}

		public void setState(int state)
		{
			mState = state;
		}
	}

	// 弹出输入窗口
	public View getDlogView(final String init)
	{
		// Inflates the input layout, pre-fills it with init and wires both the live text sending
		// and the send button to mSendDataHandler.
		View view = null;
		LayoutInflater factory = LayoutInflater.from(this);
		view = factory.inflate(R.layout.input, null);
		// Overwrites the shared inputText field with this dialog's field, which the text listener
		// then reads.
		inputText = (EditText) view.findViewById(R.id.input);

		// 填入传递过来的字符
		inputText.setText(init);

		// The listener is added after setText, so the pre-filled text is not sent back to the box.
		inputText.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void afterTextChanged(Editable arg0)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3)
			{
			}

			@Override
			public void onTextChanged(CharSequence arg0, int start, int before,
					int count)
			{
				// Sends the whole current text on every change, not only the typed character:
				// typing "b" after "a" posts "input:ab".
				String temp_str = inputText.getText().toString();
				Message msg = mSendDataHandler.obtainMessage();
				// Message.getData creates an empty Bundle when the message has none, so putString
				// here fills the message's own data.
				msg.getData().putString("value", "input:" + temp_str);
				mSendDataHandler.sendMessage(msg);
			}

		});

		Button btsend = (Button) view.findViewById(R.id.send);
		btsend.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Acts only while this dialog is still the one referenced and showing; otherwise a
				// tap sends nothing.
				if (inputDlg != null)
				{
					if (inputDlg.isShowing())
					{
						inputDlg.dismiss();
						inputDlg = null;
						// "blue" is sent after the dialog closes, as the same key name the blue
						// button sends, by the sending thread as the edits before it.
						Message msg = mSendDataHandler.obtainMessage();
						msg.getData().putString("value", "blue");
						mSendDataHandler.sendMessage(msg);
					}
				}
			}

		});

		return view;
	}

	public void showInputWndow(String init)
	{
		// 如果当前窗口已经显示就不再进入
		if ((inputDlg == null) || (!inputDlg.isShowing()))
		{
			// Builds a new dialog only when none is referenced or the referenced one is hidden, so
			// a second request while one is open is dropped.
			inputDlg = new AlertDialog.Builder(SimpleRemoteActivity.this)
					.setTitle("input")
					.setIcon(android.R.drawable.ic_menu_edit).create();
			// The view is attached before show, since setView has to come before the dialog is
			// shown.
			inputDlg.setView(getDlogView(init));
			inputDlg.show();
		}
		else
		{
			Log.w(TAG, "The input window is showing....");
		}
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		// Returning false here does not stop dispatch; the button views still receive the event
		// through their own listeners.
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY)
	{
		// Only logs the start and end points; no action follows from a fling.
		Log.d(TAG, "e1.x=" + e1.getX() + ", e2.x=" + e2.getX() + ", e1.y=" + e1.getY()
				+ ", e2.y=" + e2.getY());
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e)
	{
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY)
	{
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0)
	{
	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0)
	{
		return false;
	}

	// 所有触摸事件都先交给手势检测器
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// The detector sees every touch in the window before normal dispatch; its return value is
		// ignored, so it never blocks the views.
		this.mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
}
