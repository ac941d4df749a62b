/*
 * Android control screen that draws a panel of pictures into the layout's background and turns
 * touches into a green level, a strength level and button presses, sent as text commands through
 * the main activity's service. onCreate decodes and scales the images once, set_Background bakes
 * the fixed parts into a 480x800 base, and show_Background repaints a fresh copy with the save
 * badge, two fill bars and, while the main activity's light_flag is 0, a gray cover. Touches are
 * scaled to a 320x480 grid; the sliders redraw on down and move, but commands go out only on
 * release. The slider values are static, so they outlive this activity instance.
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
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

public class CA6_rgb_Activity extends Activity {
	RelativeLayout layout;
	Bitmap		bitmap1;
	Bitmap		bitmap2;
	/**
	 * Two variants of the save badge; show_Background draws index 0 normally and index 1 while
	 * button a is held down.
	 */
	Bitmap[]	bitmap3 = new Bitmap[2];
	Bitmap		bitmap4;	//	bar
	Bitmap		bitmap5;	
	Bitmap		bitmap6;
	Bitmap		bitmap7;
	Bitmap		bitmap8;	//	fuel
	Bitmap		bitmap9;
	Bitmap 		bitmap10;	//	light_off
	Bitmap 		bitmap11;	//	light_on
	/**
	 * Starting slider values; touch input keeps g_bar at 0 or 25..255 and s_bar at 10..100, and
	 * the initial s_bar of 20 is reachable only from this default.
	 */
	static int	r_bar = 0, g_bar = 255, b_bar = 0, s_bar = 20;
	
	
	BitmapFactory.Options	options = new BitmapFactory.Options();

	static	float	screenHeight, screenWidth;
	/**
	 * Multipliers that map raw touch pixels onto the 320x480 grid of the hit boxes; on an
	 * 800-pixel-high screen Height_Gain is 0.6, so a touch at y=500 tests as y=300.
	 */
	static	float	Height_Gain, Width_Gain;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.control_rgb);
		// Stays cancelled unless something sets another result before the screen closes.
		setResult(RESULT_CANCELED);
		layout = (RelativeLayout)findViewById(R.id.control_rgb_RelativeLayout);
		
		options.inJustDecodeBounds = false;
    	options.inSampleSize = 1;
    	
    	set_Background();
    	// Must follow set_Background, since show_Background reads bitmap1, bitmap3, bitmap8,
    	// bitmap9, bitmap10 and bitmap11, which are only loaded there.
    	show_Background(0, r_bar, g_bar, b_bar, s_bar);
    	
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);	//	get screen size
	 	screenHeight = dm.heightPixels;		//	get screen height
	 	screenWidth = dm.widthPixels;		//	get screen width
	 	// The gains are set after the first draw; that draw does not use them, but every touch
	 	// does.
	 	Height_Gain = 480f/screenHeight;
	 	Width_Gain = 320f/screenWidth;
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event){
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	// The Back key is handled here so the main activity's status is set to CLOSE before
	    	// this screen closes.
	    	CA6_main_Activity.bt_status = CA6_main_Activity.bt_status_CLOSE;
	        finish();
	        return true;
	    }else {
	    	return super.onKeyDown(keyCode, event);
	    }
	}
	
	/**
	 * Decodes and scales every image, then draws the colors picture and the four bar pictures onto
	 * bitmap1 at y 0, 260, 350, 440 and 530, so bitmap1 becomes the fixed base for each later
	 * repaint.
	 */
	public void set_Background(){
		bitmap1 = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ca6_03_bg, options);	//	background
      	bitmap1 = Bitmap.createScaledBitmap(bitmap1, 480, 800, true);	//	Size of game background
      	
    	Canvas cv = new Canvas(bitmap1);
    	
      	bitmap2 = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ca6_03_colors, options);	//	RGB color
      	bitmap2 = Bitmap.createScaledBitmap(bitmap2, 480, 250, true);
      	cv.drawBitmap(bitmap2, 0, 0, null );
      	
      	bitmap3[0] = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ca6_03_hex_colorsave_a, options);
      	bitmap3[0] = Bitmap.createScaledBitmap(bitmap3[0], 170, 170, true);
      	bitmap3[1] = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ca6_03_hex_colorsave_b, options);
      	bitmap3[1] = Bitmap.createScaledBitmap(bitmap3[1], 170, 170, true);
      	
      	bitmap4 = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ca6_03_bar_blue, options);
      	bitmap4 = Bitmap.createScaledBitmap(bitmap4, 480, 100, true);
      	cv.drawBitmap(bitmap4, 0, 260, null );
      	
      	bitmap5 = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ca6_03_bar_strength, options);
      	bitmap5 = Bitmap.createScaledBitmap(bitmap5, 480, 100, true);
      	cv.drawBitmap(bitmap5, 0, 350, null );
      	
      	bitmap6 = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ca6_03_bar_red, options);
      	bitmap6 = Bitmap.createScaledBitmap(bitmap6, 480, 100, true);
      	cv.drawBitmap(bitmap6, 0, 440, null );
      	
      	bitmap7 = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ca6_03_bar_green, options);
      	bitmap7 = Bitmap.createScaledBitmap(bitmap7, 480, 100, true);
      	cv.drawBitmap(bitmap7, 0, 530, null );
      	
      	bitmap8 = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ca6_03_fuel_a, options);
      	bitmap8 = Bitmap.createScaledBitmap(bitmap8, 265, 100, true);	//	Size of fuel a
      	
      	bitmap9 = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ca6_03_fuel_b, options);
      	bitmap9 = Bitmap.createScaledBitmap(bitmap9, 265, 100, true);	//	Size of fuel b
      	
      	bitmap10 = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ca6_03_gray_screen, options);
      	bitmap10 = Bitmap.createScaledBitmap(bitmap10, 480, 710, true);
      	
      	bitmap11 = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ca6_03_enable_light, options);
      	bitmap11 = Bitmap.createScaledBitmap(bitmap11, 200, 200, true);
      	
    	cv.save(Canvas.ALL_SAVE_FLAG);
    	Drawable draw = new BitmapDrawable(bitmap1);
    	layout.setBackgroundDrawable(draw);
    	cv.restore();
    	
    	//	release images
    	bitmap2.recycle();
    	// These bar pictures, like bitmap2, are only ever drawn into bitmap1, so they can be freed
    	// now; the bitmaps show_Background still needs are freed in onDestroy.
    	bitmap4.recycle();
    	bitmap5.recycle();
    	bitmap6.recycle();
    	bitmap7.recycle();
	}
	
	/**
	 * Builds a new 480x800 bitmap each call and sets it as the layout background; cs must be 0 or
	 * 1 to index bitmap3.
	 */
	public void show_Background(int cs, int r, int g, int b, int s){
		Bitmap newbmp = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(newbmp);
		cv.drawBitmap(bitmap1, 0, 0, null );				//	background
		cv.drawBitmap(bitmap3[cs], 155, 85, null );		//	color_save
		
		int g_mun;
		// The green bar is 265 wide at x=140: the first g*265/255 pixels come from bitmap8 and the
		// rest from bitmap9. The 0 and 255 cases stand apart because Bitmap.createBitmap rejects a
		// zero width, which the split would ask for at either end. For g=128, 133 pixels of
		// bitmap8 are drawn, then 132 of bitmap9 at x=273.
		if (g == 0){
			g_mun = 0;
        	Bitmap srcb1 = Bitmap.createBitmap(bitmap9, g_mun, 0, bitmap9.getWidth(), 100, null, false);
			cv.drawBitmap(srcb1, 140, 350, null );
		}else if(g == 255){
			g_mun = 265;
			Bitmap srcb1 = Bitmap.createBitmap(bitmap8, 0, 0, g_mun, 100, null, false);
			cv.drawBitmap(srcb1, 140, 350, null );
		}else{
			g_mun = g*265/255;
			Bitmap srcb1 = Bitmap.createBitmap(bitmap8, 0, 0, g_mun, 100, null, false);
			cv.drawBitmap(srcb1, 140, 350, null );
			Bitmap srcb2 = Bitmap.createBitmap(bitmap9, g_mun, 0, bitmap9.getWidth()-g_mun, 100, null, false);
			cv.drawBitmap(srcb2, 140+g_mun, 350, null );
		}
		
		int s_mun;
		// Same split for strength, scaled to 100 and drawn at y=530; the default s=20 gives 53
		// pixels of bitmap8.
		if (s == 0){
			s_mun = 0;
        	Bitmap srcb1 = Bitmap.createBitmap(bitmap9, s_mun, 0, bitmap9.getWidth(), 100, null, false);
			cv.drawBitmap(srcb1, 140, 530, null );
		}else if(s == 100){
			s_mun = 265;
			Bitmap srcb1 = Bitmap.createBitmap(bitmap8, 0, 0, s_mun, 100, null, false);
			cv.drawBitmap(srcb1, 140, 530, null );
		}else{
			s_mun = s*265/100;
			Bitmap srcb1 = Bitmap.createBitmap(bitmap8, 0, 0, s_mun, 100, null, false);
			cv.drawBitmap(srcb1, 140, 530, null );
			Bitmap srcb2 = Bitmap.createBitmap(bitmap9, s_mun, 0, bitmap9.getWidth()-s_mun, 100, null, false);
			cv.drawBitmap(srcb2, 140+s_mun, 530, null );
		}
		
    	// While the light is off, the gray screen covers the whole panel and the light image sits
    	// on top as the only control.
    	if(CA6_main_Activity.light_flag == 0){
    		cv.drawBitmap(bitmap10, 0, 0, null );
    		cv.drawBitmap(bitmap11, 140, 225, null );
    	}
    	
    	cv.save(Canvas.ALL_SAVE_FLAG);
    	Drawable draw = new BitmapDrawable(newbmp);
    	layout.setBackgroundDrawable(draw);
    	cv.restore();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

    	//	release images
		bitmap1.recycle();
		bitmap3[0].recycle();
		bitmap3[1].recycle();
    	bitmap8.recycle();
    	bitmap9.recycle();
    	bitmap10.recycle();
    	bitmap11.recycle();
	}
	
private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
  	    // Choosing any list item simply closes this screen.
  	    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
  	        CA6_rgb_Activity.this.finish();
  	    }
};
	
	
	@Override
	public boolean onTouchEvent(MotionEvent e){
    	float	x, y;
        int action = e.getAction();
        // Masking drops the pointer-index bits so the cases below match the base action codes.
        int value = action & MotionEvent.ACTION_MASK;

    	x = e.getX()*Width_Gain;
    	y = e.getY()*Height_Gain;

        switch(value){
          case MotionEvent.ACTION_DOWN:
        		// While the light is off, presses and drags do nothing; only release, further
        		// down, can turn it on.
        		if(CA6_main_Activity.light_flag != 0 ){
        			if (y >= 235 && y <= 270) {			//	select G
        				if(x <= 100){
        					g_bar = 0;
        				}else if(x > 80 && x < 280){
        					// The x<=100 branch runs first, so this covers 100<x<280. The cast
        					// comes before the integer division: x=180 gives (int)(100*255)=25500,
        					// then 25500/200=127.
        					g_bar = ((int)((x-80)*255))/200;
        				}else if(x >= 280){
        					g_bar = 255;
        				}
            			show_Background(0, r_bar, g_bar, b_bar, s_bar);
        			}else if (y >= 340 && y <= 370) {	//	select S
        				if(x <= 100){
        					// Any touch at or left of 100 sets strength to 10, so a touch can
        					// never take it below 10.
        					s_bar = 10;
        				}else if(x > 100 && x < 280){
        					// For 100<x<280 this yields 10..99; x=180 gives 50.
        					s_bar = ((int)((x-80)*100))/200;
        				}else if(x >= 280){
        					s_bar = 100;
        				}
            			show_Background(0, r_bar, g_bar, b_bar, s_bar);
        			}
            		
            		
                    // Holding button a only shows the pressed badge; the command is sent on
                    // release.
                    if ( x >= 130 && x <= 200) {
                        if (y >= 100 && y <= 150) {	//	button a
                        	show_Background(1, r_bar, g_bar, b_bar, s_bar);
                        }
                    }
            	}
              break;
              
          case MotionEvent.ACTION_MOVE:
        		if(CA6_main_Activity.light_flag != 0 ){
        			if (y >= 235 && y <= 270) {			//	select G
        				if(x <= 100){
        					g_bar = 0;
        				}else if(x > 80 && x < 280){
        					g_bar = ((int)((x-80)*255))/200;
        				}else if(x >= 280){
        					g_bar = 255;
        				}
        			}else if (y >= 340 && y <= 370) {	//	select S
        				if(x <= 100){
        					s_bar = 10;
        				}else if(x > 100 && x < 280){
        					s_bar = ((int)((x-80)*100))/200;
        				}else if(x >= 280){
        					s_bar = 100;
        				}
        			}
        			// Every move event with the light on repaints the full 480x800 image, even
        			// outside both slider rows.
        			show_Background(0, r_bar, g_bar, b_bar, s_bar);
        		}
        		break;
        		
          case MotionEvent.ACTION_UP:
	        // The bottom tab row is tested whether the light is on or off; the machine and setting
	        // tabs open another screen and close this one, and the middle slot does nothing.
	        if ( x >= 0 && x <= 100) {
	            if (y >= 430 && y <= 480) {			//	select machine
	            	Intent serverIntent = new Intent(CA6_rgb_Activity.this, CA6_machine_Activity.class);
	    	        startActivityForResult(serverIntent, 1);
	    	    	finish();
	            }
	        }else if ( x >= 110 && x <= 210) {
	            if (y >= 430 && y <= 480) {			//	None
	            }
	        }else if ( x >= 220 && x <= 320 ) {
	            if (y >= 430 && y <= 480 ) {		//	select setting
	            	Intent serverIntent = new Intent(CA6_rgb_Activity.this, CA6_setting_Activity.class);
	    	        startActivityForResult(serverIntent, 1);
	    	    	finish();
	            }
	        }
	        
	        if(CA6_main_Activity.light_flag != 0 ){
	        	if (y >= 235 && y <= 270) {			//	select G
	        			if(x <= 100){
	        				g_bar = 0;
	        			}else if(x > 80 && x < 280){
	        				g_bar = ((int)((x-80)*255))/200;
	        			}else if(x >= 280){
	        				g_bar = 255;
	        			}
	                    // Green is sent inverted, so g_bar=127 writes "$write_218;128". A drag
	                    // therefore sends one command, at release, not one per move.
	                    CA6_main_Activity.myService.write(("$write_218;" + (255-g_bar) + "\r\n").getBytes());
	            }else if (y >= 340 && y <= 370) {	//	select S
	        			if(x <= 100){
	        				s_bar = 10;
	        			}else if(x > 100 && x < 280){
	        				s_bar = ((int)((x-80)*100))/200;
	        			}else if(x >= 280){
	        				s_bar = 100;
	        			}
	                    // Strength is sent as is, from 10 to 100.
	                    CA6_main_Activity.myService.write(("$write_217;" + s_bar + "\r\n").getBytes());
	            }
	        	
	            if ( x >= 130 && x <= 200) {
	                if (y >= 100 && y <= 150) {	//	button a
	                	// Puts back the unpressed badge before sending the button a command.
	                	show_Background(0, r_bar, g_bar, b_bar, s_bar);
                        CA6_main_Activity.myService.write("$write_1000;999\r\n".getBytes());
	                }
	            }
	        }else{
	        	// With the light off, a release inside this box turns it on, redraws without the
	        	// gray cover and sends the enable command.
	        	if( x >= 80 && x <= 240 && y >= 140 && y <= 280){
    	            CA6_main_Activity.light_flag = 1;
                	show_Background(0, r_bar, g_bar, b_bar, s_bar);
                    CA6_main_Activity.myService.write("$write_703;1\r\n".getBytes());
	        	}
	        }
              break;
        }

		// Every touch is reported as handled, including those outside all regions.
		return true;
	}
}
