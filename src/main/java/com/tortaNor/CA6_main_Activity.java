/*
 * Runs the start screen, which connects to a Bluetooth device through MyService and then lets the
 * user slide a logo to open CA6_machine_Activity. Each frame is drawn off screen into one 480x800
 * bitmap and set as the layout background, with status text chosen by the shared static bt_status.
 * MyService reports back through mHandler: a device name starts a chain of read requests (217,
 * 218, 702, 703), and each reply sends the next request until the last one sets CONNECTED. A
 * one-second Timer blinks two text paints and posts to a main-thread handler, which redraws while
 * connected or counts down to exit after Back. Touches are scaled into a 320x480 space before any
 * hit test.
 */
package com.tortaNor;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class CA6_main_Activity extends Activity  {
	private static final String TAG = "CA6_main_Activity";
	private static final int Enable_Bluetooth = 2;
	/**
	 * The gains map raw screen pixels into a 320x480 touch space; for example, on a
	 * 1080-pixel-wide screen Width_Gain is 320/1080 ≈ 0.296, so a touch at x=540 becomes 160.
	 */
	static float screenHeight, screenWidth, Height_Gain, Width_Gain;
	/**
	 * Set from the 702 and 703 replies: 0 stays 0, and any other number becomes 1.
	 */
	static int laser_flag = 1, light_flag = 1;
	/**
	 * Public static, so other activities share these values rather than having one copy per
	 * instance.
	 */
	public static int bt_status = 0, MODE_status = 0;
	
	public static final int bt_status_NONE = 0, bt_status_LISTEN = 1, bt_status_CONNECTING = 2, bt_status_CONNECTED = 3, bt_status_REDATA = 4, bt_status_CLOSE = 5;
	public static final int MODE_status_NONE = 0, MODE_status_MACHINE = 1, MODE_status_RGB = 2, MODE_status_SETTING = 3;
	/**
	 * Used as the Bundle key when reading the device name in mHandler, so the name is found only
	 * if MyService stores it under the same key.
	 */
	public static final String DeviceName = null;
	/**
	 * The what code for the timer's redraw message; the field can share its name with the
	 * android.os.Message type because Java resolves type names and variable names separately.
	 */
	public static final int Message = 1;
	public static MyService myService = null;
	static public String DeviceDATA = null;
	static public int read_ok_flag = 0;
	
	RelativeLayout layout;
	Bitmap bitmap1, bitmap3;
	Bitmap[] bitmap2 = new Bitmap[2];
	/**
	 * Every redraw paints onto this same fixed-size bitmap, whatever the screen size, and the
	 * background drawable stretches it to the layout.
	 */
	Bitmap newbmp = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
	Drawable draw = null;
	BitmapFactory.Options options = new BitmapFactory.Options();
	Paint textPaint_1 = new Paint(Paint.DEV_KERN_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG), textPaint_2 = new Paint(Paint.DEV_KERN_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG), textPaint_3 = new Paint(Paint.DEV_KERN_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG), textPaint_4 = new Paint(Paint.DEV_KERN_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
	
	/**
	 * logo_slide arms a release check, SLIDE_FLAG holds the blink phase, and close_time counts the
	 * shutdown ticks down from 5.
	 */
	int logo_slide = 0, logo_bar = 0, SLIDE_FLAG = 0, close_time = 5;
	private String connectedNameStr = null;
	private BluetoothAdapter btAdapter = null;
	private String ReadDeviceDATA = null;
	private Timer timer01;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
       	requestWindowFeature(Window.FEATURE_NO_TITLE);
     	setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	setContentView(R.layout.activity_main);
    	
    	btAdapter = BluetoothAdapter.getDefaultAdapter();
    	
    	DisplayMetrics dm = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(dm);
    	screenHeight = dm.heightPixels;
    	screenWidth  = dm.widthPixels;
    	Height_Gain = 480/screenHeight;
    	Width_Gain = 320/screenWidth;
    	
    	layout = (RelativeLayout)findViewById(R.id.control_main_RelativeLayout);
    	options.inJustDecodeBounds = false;
    	options.inSampleSize = 1;
    	
    	set_Background();
    	show_Background(0);
    	
    	// If Bluetooth is off, the enable request is sent and the process exits at once; otherwise
    	// the first launch goes to LISTEN and creates the service with mHandler so its callbacks
    	// come back here.
    	if (!btAdapter.isEnabled()) {
    		Intent btintent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
    		startActivityForResult (btintent, Enable_Bluetooth);
    		System.exit(0);
    	}else if(bt_status == bt_status_NONE){
    		bt_status = bt_status_LISTEN;
    		show_Background(0);
    		
        	myService = new MyService(this, mHandler);
        	if (connectedNameStr==null) {
                Intent serverIntent = new Intent(this, MyDeviceListActivity.class);
                startActivityForResult(serverIntent, 1);
            }
        }
    	
    	// Ticks every 1000 ms starting now; run executes on the Timer thread, so it only posts
    	// messages and never draws itself.
    	timer01 = new Timer();
    	timer01.schedule(task, 0, 1000);
   	
    	bt_status = bt_status_NONE; MODE_status = MODE_status_NONE;
    }
 
	@Override
	public void onStart() {
        super.onStart();
        show_Background(0);
    }
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is also used to launch CA6_machine_Activity, so that activity's result
        // arrives here too and is treated as a device pick whenever it is RESULT_OK.
        switch (requestCode) {
        case 1:
            if (resultCode == Activity.RESULT_OK) {
                String address = data.getExtras() .getString(MyDeviceListActivity.EXTRA_DEVICE_ADDR);
                Log.i(TAG, "[onActivityResult] DEVICE_ADDR = "+address);
                BluetoothDevice device = btAdapter.getRemoteDevice(address);
                myService.connect(device);	
                connectedNameStr = device.getName();
                Log.i(TAG, "[onActivityResult] get");
                bt_status = bt_status_CONNECTING;
                show_Background(0);
            }
            break;
        }
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back does not finish the activity; CLOSE makes each timer tick post what=2, so the
    	// service stops on the first tick and the process exits on the fifth, about five seconds
    	// later.
    	if (keyCode == KeyEvent.KEYCODE_BACK){
    		bt_status = bt_status_CLOSE;
    		return true;
    	}
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * The black bar is drawn into bitmap1 once here, so every later frame copied from bitmap1
     * already includes it, and bitmap3 can be recycled straight after.
     */
    public void set_Background() {
    	bitmap1 = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ca6_01_bg, options);
    	bitmap1 = Bitmap.createScaledBitmap(bitmap1, 480, 800, true);
    	Canvas cv = new Canvas(bitmap1);
    	bitmap2[0] = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ca6_01_logo_f, options);
    	bitmap2[0] = Bitmap.createScaledBitmap(bitmap2[0], 270, 240, true);
    	bitmap2[1] = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ca6_01_logo_a, options);
    	bitmap2[1] = Bitmap.createScaledBitmap(bitmap2[1], 270, 240, true);
    	bitmap3 = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ca6_01_blackbar, options);
    	bitmap3 = Bitmap.createScaledBitmap(bitmap3, 480, 100, true);
    	
    	cv.drawBitmap(bitmap3, 0, 520, null);
    	cv.save(Canvas.ALL_SAVE_FLAG);
    	Drawable draw = new BitmapDrawable(bitmap1);
    	layout.setBackgroundDrawable(draw);
    	cv.restore();
    	bitmap3.recycle();
    	
    	textPaint_1.setTextSize(50);
    	textPaint_1.setTypeface(Typeface.DEFAULT_BOLD);
    	textPaint_1.setColor(Color.WHITE);
    	
    	textPaint_2.setTextSize(25);
    	textPaint_2.setTypeface(Typeface.DEFAULT_BOLD);
    	textPaint_2.setColor(Color.WHITE);
    	
    	textPaint_3.setTextSize(25);
    	textPaint_3.setTypeface(Typeface.DEFAULT_BOLD);
    	textPaint_3.setColor(Color.WHITE);
    	
    	textPaint_4.setTextSize(30);
    	textPaint_4.setTypeface(Typeface.DEFAULT_BOLD);
    	textPaint_4.setColor(Color.WHITE);
    }
    
    /**
     * Rebuilds the whole frame each time: it copies the base, adds text for bt_status, then splits
     * the logo at column `logo`, drawing the left part from bitmap2[0] and the rest from
     * bitmap2[1]. For logo=100, columns 0–99 of the first bitmap land at x 105–204 and columns
     * 100–269 of the second start at x 205.
     */
    public void show_Background(int logo) {
    	Canvas cv = new Canvas(newbmp);  
    	cv.drawBitmap(bitmap1, 0, 0, null);
    	
    	switch (bt_status) {
    		case bt_status_CONNECTING:
    			cv.drawText(connectedNameStr, 20, 600, textPaint_1);
    			cv.drawText("Connecting", 330, 600, textPaint_2);
    			break;
    		case bt_status_CONNECTED:
    			cv.drawText(connectedNameStr, 20, 600, textPaint_1);
    			cv.drawText("Connected", 330, 600, textPaint_2);
    			cv.drawText("SLIDE \"IN-WIN\" TO ENTER", 100, 700, textPaint_3);
    			break;
    		case bt_status_CLOSE:
    			cv.drawText("MISSION COMPLETE", 100, 580, textPaint_4);
    			break;
    		case bt_status_NONE:
    			cv.drawText("Search BT", 130, 600, textPaint_1);
    			break;
    		case bt_status_LISTEN:
    			cv.drawText("Listen BT", 130, 600, textPaint_1);
    			break;
    		default:
    			break;
    	}
    	
    	//logo
    	if (logo <= 0) {
    		cv.drawBitmap(Bitmap.createBitmap(bitmap2[1], 0, 0,  270, 240, null, false), 105, 220, null);
    	}else if (logo >= 270) {
    		cv.drawBitmap(Bitmap.createBitmap(bitmap2[0], 0, 0,  270, 240, null, false), 105, 220, null);
    	}else {
    		cv.drawBitmap(Bitmap.createBitmap(bitmap2[0], 0, 0,  logo, 240, null, false), 105, 220, null);
    		cv.drawBitmap(Bitmap.createBitmap(bitmap2[1], logo, 0,  (bitmap2[1].getWidth()-logo), 240, null, false), 105+logo, 220, null);
    	}
    	
    	cv.save(Canvas.ALL_SAVE_FLAG);
    	draw = new BitmapDrawable(newbmp);
    	layout.setBackgroundDrawable(draw);
    	cv.restore();
    }
    
	/**
	 * Flips SLIDE_FLAG on each tick, so paints 3 and 4 swap between white and transparent; the
	 * blink only shows when a redraw happens, which the posts below do each tick while CONNECTED
	 * or CLOSE.
	 */
	private TimerTask task = new TimerTask() {
		@Override
		public void run() {
			if (SLIDE_FLAG == 1) {
				SLIDE_FLAG = 0;
				textPaint_3.setColor(Color.TRANSPARENT);
				textPaint_4.setColor(Color.TRANSPARENT);
			}else {
				SLIDE_FLAG = 1;
				textPaint_3.setColor(Color.WHITE);
				textPaint_4.setColor(Color.WHITE);
			}
			
			// Redrawing has to go through handler because this runs off the main thread.
			if (bt_status == bt_status_CONNECTED) {
				Message message = new Message();
    			message.what = Message;
            	handler.sendMessage(message);
			}
			if (bt_status == bt_status_CLOSE) {
				Message message = new Message();
    			message.what = 2;
            	handler.sendMessage(message);
			}
		}};
	
	private Handler handler = new Handler() {
	    	@Override
	    	public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == Message) {
					show_Background(0);
				}
				if (msg.what == 2) {
					// With close_time starting at 5, the first tick gives 4 and stops the service,
					// and later ticks count down to 0, which ends the process.
					close_time--;
					if (close_time == 0)
						System.exit(0);
					else if (close_time == 4)
						myService.stop();
					show_Background(0);
				}
	    	}};
	    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	timer01.cancel();
    }
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		// Masking strips the pointer-index bits, so multi-touch actions compare like single-touch
		// ones.
		int action = e.getAction() & MotionEvent.ACTION_MASK;
		float touchX = e.getX() * Width_Gain, touchY = e.getY() * Height_Gain;
		
		switch (action) {
			case MotionEvent.ACTION_DOWN: 
				// A full-width band at scaled y 320–380; it restarts the connection only from
				// NONE, the state a connect error returns to.
				if (touchX >= 0 && touchX <= 320 && touchY >= 320 && touchY <= 380) {
					if (bt_status == bt_status_NONE) {
						bt_status = bt_status_LISTEN;
						show_Background(0);
						myService = new MyService(this, mHandler);
						if (connectedNameStr==null) {
			                Intent serverIntent = new Intent(this, MyDeviceListActivity.class);
			                startActivityForResult(serverIntent, 1);
			            }
					}
				}
				break;
	
			case MotionEvent.ACTION_MOVE:
				// Maps scaled x 70–240 onto a logo split of 0–270; for example, touchX=155 gives
				// (85*270)/170 = 135.
				if (touchX > 70 && touchX < 240 && touchY >= 0 && touchY <= 480 && bt_status == bt_status_CONNECTED) {
					if (touchX > 70 && touchX < 240)
						logo_bar = (int) (((touchX - 70)*270)/170);
					else if (touchX >= 240)
						logo_bar = 269;
					show_Background(logo_bar);
					// The release check is armed only if the drag passed the left part of the logo
					// (split below 100), so a release counts only for a slide that began near the
					// start.
					if (logo_bar < 100)
						logo_slide = 1;
				}
				break; 
			    
			case MotionEvent.ACTION_UP: // Event when the touch is released
				if (touchX >= 20 && touchX <= 100 && touchY >= 360 && touchY <= 420) {
					show_Background(logo_bar);
				}
				// On release the split is worked out again; above 200 (touchX past about 196, e.g.
				// 200 → 206) it opens CA6_machine_Activity. Either way the logo snaps back to 0
				// and the check is disarmed.
				if (touchX > 70 && touchY >= 0 && touchY <= 480 && logo_slide == 1 && bt_status == bt_status_CONNECTED) {
					if (touchX > 70 && touchX < 240)
						logo_bar = (int) (((touchX - 70)*270)/170);
					else if (touchX >= 240)
						logo_bar = 269;
					
					if (logo_bar > 200) {
		                Intent serverIntent = new Intent(this, CA6_machine_Activity.class);
		                startActivityForResult(serverIntent, 1);
		            	logo_bar = 0;
					}else
						logo_bar = 0;
					show_Background(logo_bar);
					logo_slide = 0;
				}
				
		       	break;
		}
		return true;
	}

    /**
     * Receives MyService callbacks on the main thread; the fields below keep the parse of the
     * latest reply.
     */
    private final Handler mHandler = new Handler() {
        // MyService hands one whole reply a message, so each message is parsed alone
        int code_mun, data_mun;
        String data_in_code = null, data_in_data = null;
        int S_start, S_end;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            
            switch (msg.what) {
                case Constant.Device_Name: { // device name received
                    connectedNameStr = msg.getData().getString(DeviceName);
                    
                    show_Background(0);
                    // Starts the read chain; REDATA keeps the timer from redrawing as connected
                    // until the 703 reply arrives.
                    myService.write("$read_217;\r\n".getBytes());
	                bt_status = bt_status_REDATA;
                    
                    break;
                }
                case Constant.Device_DATA: { // data read from device
                	ReadDeviceDATA = msg.getData().getString(DeviceDATA);
                	// Cleared first so a malformed reply can't reuse the previous message's parse.
                	data_in_code = null; data_in_data = null;
                	//search code
                	S_start = ReadDeviceDATA.indexOf("_",0);
                	S_end = ReadDeviceDATA.indexOf(";",0);
                	if (S_start > 0 && S_end > 0)
                		data_in_code = ReadDeviceDATA.substring(S_start+1, S_end);
                	
                	//search data
                	S_start = ReadDeviceDATA.indexOf(";",0);
                	S_end = ReadDeviceDATA.indexOf("\r\n",0);
                	if (S_start > 0 && S_end > 0)
                		data_in_data = ReadDeviceDATA.substring(S_start+1, S_end);
                	
                	if (data_in_code != null && data_in_data != null) {
                		// A non-numeric code or data throws NumberFormatException here, and this
                		// handler does not catch it.
                		code_mun = Integer.valueOf(data_in_code);
                		data_mun = Integer.valueOf(data_in_data);
                		// Each reply sends the next request, so the order is fixed at 217, 218,
                		// 702, 703; a code outside that list ends the chain.
                		switch(code_mun) {
                			case 217:
                				if (data_mun >= 0 && data_mun <= 255)
                    				CA6_rgb_Activity.s_bar = data_mun;
                				
        	                	myService.write("$read_218;\r\n".getBytes());
                				break;
                			case 218:
                				if (data_mun >= 0 && data_mun <= 255)
                				   	CA6_rgb_Activity.g_bar = 255 - data_mun;
                				
        	                	myService.write("$read_702;\r\n".getBytes());
                				break;
                			case 702:
                				if(data_mun == 0) laser_flag = 0; else laser_flag = 1;
                				
                				myService.write("$read_703;\r\n".getBytes());
                				break;
                			case 703:
                				if(data_mun == 0) light_flag = 0; else light_flag = 1;
                				
                				// The only place that sets CONNECTED, which enables the slide
                				// gesture and the timer's redraws.
                				bt_status = bt_status_CONNECTED;
                				break;
                		}
                		
                		
                	}
                	break;
                }
                case Constant.test: // connection error
                	ReadDeviceDATA = msg.getData().getString(DeviceDATA);
                	// Only the payload "3" is handled; it drops back to NONE and clears the name
                	// so the touch band can retry.
                	if ("3".equals(ReadDeviceDATA)) {
                		Toast.makeText(getApplicationContext(), "BT Connect Error", Toast.LENGTH_SHORT).show();
                		bt_status = bt_status_NONE;
                		connectedNameStr = null;
                		show_Background(0);
                	}
                	
                	break;
            }
        }
    };
}
