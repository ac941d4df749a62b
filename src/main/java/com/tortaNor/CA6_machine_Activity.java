/*
 * Drives a portrait control screen that turns touches into text commands sent through
 * CA6_main_Activity.myService, and redraws a layered background to show which control is active.
 * onCreate decodes and scales the images once, composes the idle view, then starts a 500 ms timer.
 * Touches, the timer thread and the main-thread handler share LASER_MODE, LASER_ON_FLAG and
 * LASER_TIMER. The touch handler and the timer hold the activity's lock, and the handler does the
 * writes and redraws the timer asks for. Bottom-row touches replace this screen with the rgb or
 * setting activity, and onDestroy stops the timer, ends any laser run and recycles the bitmaps.
 */
package com.tortaNor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.RelativeLayout;

import java.util.Timer;
import java.util.TimerTask;

public class CA6_machine_Activity extends Activity{
	
	static float screenHeight;
	static float screenWidth;
	/**
	 * Touch coordinates are multiplied by these gains, so every hit test in onTouchEvent works in
	 * a fixed 320 by 480 space whatever the screen size.
	 */
	static float Height_Gain;
	static float Width_Gain;
	
	/**
	 * Background with the case image baked in at (110,160); every redraw starts from it.
	 */
	Bitmap bitmap1;
	/**
	 * Top images drawn at (90,0): index 0 is idle, 1 is shown while a pulse runs, and 2 is laid
	 * over either one when CA6_main_Activity.laser_flag is 0.
	 */
	Bitmap[] bitmap2 = new Bitmap[3];
	Bitmap bitmap3;
	/**
	 * Bottom bars drawn at (0,550), indexed 0 to 3 by the same fob number that show_Background
	 * takes.
	 */
	Bitmap[] bitmap4 = new Bitmap[4];
	/**
	 * Extra panels drawn at (0,220) for fob 1 to 3; slot 0 is never loaded, so show_Background
	 * draws these only for a nonzero fob.
	 */
	Bitmap[] bitmap5 = new Bitmap[4];
	
	/**
	 * Fixed 480 by 800 canvas reused by every show_Background call, matching bitmap1's scaled
	 * size.
	 */
	Bitmap newbmp = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888); 
	RelativeLayout layout;
	Drawable draw = null;
	
	BitmapFactory.Options options = new BitmapFactory.Options(); 

	/**
	 * 0 is idle, 1 is a single pulse from the top button and 2 is a blink from the middle button;
	 * a new run starts only from 0.
	 */
	int LASER_MODE = 0;
	int LASER_ON_FLAG = 0;
	int LASER_TIMER = 0;
	Timer timer01;
	
	// Ticks every 500 ms: mode 1 turns the laser off on timeout, mode 2 blinks it until timeout
	private TimerTask task = new TimerTask() {
		// LASER_TIMER counts 500 ms ticks. Mode 1 starts at 10 (5 s), and mode 2 starts at 6 (3 s,
		// with the on/off state flipping every tick). The touch handler changes the same state, so
		// both hold the activity's lock.
		public void run() {			
			synchronized (CA6_machine_Activity.this) {
			Message message = new Message();			
			switch(LASER_MODE){
				case 1:
					if( --LASER_TIMER <= 0)
					{
						LASER_MODE = 0;
						message.what = 1;							
						handler.sendMessage(message);
					}
					break;	
					
				case 2:
					if( --LASER_TIMER <= 0)
					{
						LASER_MODE = 0;
						message.what = 2;							
						handler.sendMessage(message);						
					}
	                else				
	                {
	            		if( LASER_ON_FLAG == 1 ){
	                		message.what = 3;
	                		handler.sendMessage(message);
	                	}
	                	else {
	                		message.what = 4;
	                		handler.sendMessage(message);
	                	}
	                }
					break;
					
				default:
					break;
			}
			}
		}
	};
	
	/**
	 * Runs on the main thread, so it never interleaves with onTouchEvent; it carries out, by
	 * message number, the writes and redraws the timer thread requests.
	 */
	private Handler handler = new Handler() {		
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
				case 1:
	            	// Ends a pulse: the off command is skipped when LASER_ON_FLAG is already
	            	// clear, and the idle view is restored either way.
	            	if( LASER_ON_FLAG != 0 ){
	                    CA6_main_Activity.myService.write("$write_215;0\r\n".getBytes());
	            	}
					show_Background(0,0);
					break;
					
				case 2:
					// A blink that runs out ends with this 212 command; in the normal alternation
					// the last tick before it has already sent the off step.
					CA6_main_Activity.myService.write("$write_212;1\r\n".getBytes());
					show_Background(0,0);
					break;
					
				case 3:
					// Clearing the flag makes the next tick ask for the on step, so the blink
					// alternates as long as each message is handled before the next tick.
					LASER_ON_FLAG = 0;
					CA6_main_Activity.myService.write("$write_215;0\r\n".getBytes());
					break;	

				case 4:
					// An early release may come between posting and handling; the laser then stays off.
					if( LASER_MODE != 2 ) break;
					LASER_ON_FLAG = 1;
					CA6_main_Activity.myService.write("$write_215;1\r\n".getBytes());
					break;	
					
				default:
					break;
			}	
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.control_machine);	
		setResult(Activity.RESULT_CANCELED);	
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm); 
		screenHeight = dm.heightPixels;     
		screenWidth = dm.widthPixels; 
		// Example: on a 480 by 800 screen this gives 480/800 = 0.6 for height and 320/480 = 2/3
		// for width.
		Height_Gain = 480 / screenHeight ; 
		Width_Gain = 320 / screenWidth ;
		
		layout = (RelativeLayout)findViewById(R.id.control_machine_RelativeLayout); 
		
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		// set_Background must run first, because show_Background reads bitmap1, bitmap2, bitmap4
		// and bitmap5.
		set_Background();
		show_Background(0,0);
        
		timer01 = new Timer(); 
		// The first tick runs at once, then one runs every 500 ms on the timer's own thread.
		timer01.schedule(task, 0, 500);
				
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if( keyCode == KeyEvent.KEYCODE_BACK ){
			// Sets the main activity's shared bt_status to its close value before leaving; the key
			// is reported as handled.
			CA6_main_Activity.bt_status = CA6_main_Activity.bt_status_CLOSE;
		   	finish();
		   	result = true;
		}
		else
			result = super.onKeyDown(keyCode, event);
		return result;
	}

	public void set_Background(){
		bitmap1 = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ca6_02_bg, options);
		bitmap1 = Bitmap.createScaledBitmap(bitmap1 , 480, 800, true);         
		
        Canvas cv = new Canvas(bitmap1);

        bitmap2[0] = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ca6_02_kz_a, options);
        bitmap2[0] = Bitmap.createScaledBitmap(bitmap2[0] , 300, 130, true);
        bitmap2[1] = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ca6_02_kz_b, options);
        bitmap2[1] = Bitmap.createScaledBitmap(bitmap2[1] , 300, 130, true);
        bitmap2[2] = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ca6_02_kz_c, options);
        bitmap2[2] = Bitmap.createScaledBitmap(bitmap2[2] , 300, 130, true);
        
        bitmap3 = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ca6_02_case, options);
        bitmap3 = Bitmap.createScaledBitmap(bitmap3 , 260, 340, true);      
        // The case image is drawn into bitmap1 only here, so it is recycled at the end of this
        // method and never drawn again.
        cv.drawBitmap(bitmap3, 110, 160, null);
        
        bitmap4[0] = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ca6_02_fob_a, options);
        bitmap4[0] = Bitmap.createScaledBitmap(bitmap4[0] , 480, 140, true);      
        bitmap4[1] = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ca6_02_fob_b, options);
        bitmap4[1] = Bitmap.createScaledBitmap(bitmap4[1] , 480, 140, true); 
        bitmap4[2] = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ca6_02_fob_c, options);
        bitmap4[2] = Bitmap.createScaledBitmap(bitmap4[2] , 480, 140, true); 
        bitmap4[3] = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ca6_02_fob_d, options);
        bitmap4[3] = Bitmap.createScaledBitmap(bitmap4[3] , 480, 140, true); 
        
        bitmap5[1] = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ca6_02_fob_b1, options);
        bitmap5[1] = Bitmap.createScaledBitmap(bitmap5[1] , 480, 230, true); 
        bitmap5[2] = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ca6_02_fob_c1, options);
        bitmap5[2] = Bitmap.createScaledBitmap(bitmap5[2] , 480, 230, true); 
        bitmap5[3] = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ca6_02_fob_d1, options);
        bitmap5[3] = Bitmap.createScaledBitmap(bitmap5[3] , 480, 230, true); 
        
        cv.save(Canvas.ALL_SAVE_FLAG);
        Drawable draw = new BitmapDrawable(bitmap1);
	    layout.setBackgroundDrawable(draw);      
	    cv.restore(); 
	    
	    bitmap3.recycle();
	}
	
	/**
	 * kz picks the top image (0 to 2) and fob picks the bottom bar and panel (0 to 3). Layers are
	 * painted in order onto newbmp, so later ones cover earlier ones, and the result becomes the
	 * layout background.
	 */
	public void show_Background(int kz, int fob){
		Canvas cv = new Canvas(newbmp);
		
		cv.drawBitmap(bitmap1, 0, 0, null);
		cv.drawBitmap(bitmap2[kz], 90, 0, null);
	    if( CA6_main_Activity.laser_flag == 0 )
	    	cv.drawBitmap(bitmap2[2], 90, 0, null);
		cv.drawBitmap(bitmap4[fob], 0, 550, null);
		if( fob != 0 )
			cv.drawBitmap(bitmap5[fob], 0, 220, null);
        cv.save(Canvas.ALL_SAVE_FLAG);
		draw = new BitmapDrawable(newbmp);     
	    layout.setBackgroundDrawable(draw); 
	    cv.restore();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving ends a running pulse or blink, or a pulse whose end is still queued, as an early
		// release does, and no tick or message is left to draw with the bitmaps recycled below.
		synchronized (this) {
			timer01.cancel();
			if( LASER_MODE != 0 || handler.hasMessages(1) ){
				LASER_MODE = 0;
				CA6_main_Activity.myService.write("$write_215;0\r\n".getBytes());
			}
			handler.removeCallbacksAndMessages(null);
		}
	    bitmap1.recycle();
		bitmap2[0].recycle();
		bitmap2[1].recycle();
		bitmap2[2].recycle();
		bitmap4[0].recycle();
		bitmap4[1].recycle();
		bitmap4[2].recycle();
		bitmap4[3].recycle();
		bitmap5[1].recycle();
		bitmap5[2].recycle();
		bitmap5[3].recycle();
	}
	
	@Override
	public synchronized boolean onTouchEvent(MotionEvent event) {
		
		int action = event.getAction();
		action = action & MotionEvent.ACTION_MASK;
		// Example: on a 480 by 800 screen, a touch at (200, 750) maps to about (133, 450), which
		// is the second tab and opens the rgb screen.
		float x = event.getX() * Width_Gain; 
		float y = event.getY() * Height_Gain;		

		switch (action) {
            case MotionEvent.ACTION_DOWN:
            	// Regions are tested in order, so a shared edge such as x = 100 goes to the
            	// earlier one; the first tab does nothing.
            	if (((x >= 0) && (x <= 100) && (y >= 430) && (y <= 480))) {
            		;
            	} 
            	else if (((x >= 110) && (x <= 210) && (y >= 430) && (y <= 480))) {
					// The new screen replaces this one, and finishing leads to onDestroy, which
					// ends any laser run.
					Intent serverIntent = new Intent(this, CA6_rgb_Activity.class);
					startActivityForResult(serverIntent,1);				
					finish();
            	}           
            	else if (((x >= 220) && (x <= 320) && (y >= 430) && (y <= 480))) {
					Intent serverIntent = new Intent(this, CA6_setting_Activity.class);
					startActivityForResult(serverIntent,1);				
					finish();
            	}   
            	else if (((x >= 20) && (x <= 100) && (y >= 360) && (y <= 420))) {
					// Hold button: the press shows a panel and sends the on command, and the
					// matching release region sends the off command; the 214 button works the same
					// way.
					show_Background(0,1);					
					CA6_main_Activity.myService.write("$write_213;1\r\n".getBytes());
            	}
            	else if (((x >= 100) && (x <= 210) && (y >= 360) && (y <= 420))) {
            		// A blink starts only when idle; the timer task then drives its toggling and
            		// its 3 s end.
            		if( LASER_MODE == 0 ){
            			LASER_MODE = 2;
            			LASER_ON_FLAG = 1;
            			LASER_TIMER = 6;
						CA6_main_Activity.myService.write("$write_215;1\r\n".getBytes());
	            		show_Background(0,2);
            		}
            	}
            	else if (((x >= 210) && (x <= 300) && (y >= 360) && (y <= 420))) {
            		show_Background(0,3);
					CA6_main_Activity.myService.write("$write_214;1\r\n".getBytes());
            	}
            	else if (((x >= 100) && (x <= 220) && (y >= 40) && (y <= 80))) {
            		// The top pulse button works only when laser_flag is nonzero and no run is
            		// active.
            		if( CA6_main_Activity.laser_flag != 0 ){
            			if( LASER_MODE == 0 ){
                			LASER_MODE = 1;
                			LASER_ON_FLAG = 1;
                			LASER_TIMER = 10;
    						CA6_main_Activity.myService.write("$write_215;1\r\n".getBytes());
    	            		show_Background(1,0);
                		}
            		}
            	}
            	break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                // Release regions are matched on where the finger lifts, not where it went down.
                if (((x >= 20) && (x <= 100) && (y >= 360) && (y <= 420))) {
                	show_Background(0,0);					
					CA6_main_Activity.myService.write("$write_213;0\r\n".getBytes());
            	}
            	else if (((x >= 100) && (x <= 210) && (y >= 360) && (y <= 420))) {
            		// LASER_TIMER is 0 once a run has expired or been stopped, so only the view is
            		// reset; otherwise the running pulse or blink is stopped at once.
            		if( LASER_TIMER == 0 ){
            			show_Background(0,0);	 
            		}
            		else {
            			LASER_MODE = 0;
            			LASER_ON_FLAG = 0;
            			LASER_TIMER = 0;
    					CA6_main_Activity.myService.write("$write_215;0\r\n".getBytes());
    					show_Background(0,0);				
            		}
            	}
            	else if (((x >= 210) && (x <= 300) && (y >= 360) && (y <= 420))) {
            		show_Background(0,0);	
					CA6_main_Activity.myService.write("$write_214;0\r\n".getBytes());
            	}
                break;
            default:
                break;
        }
		// Every touch is consumed, including ones outside all regions.
		return true;
	}

}
