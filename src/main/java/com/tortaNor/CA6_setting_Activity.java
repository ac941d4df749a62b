/*
 * Shows a settings screen whose whole picture is one 480x800 bitmap, composed from decoded images
 * and set as the layout background, and turns touches into image changes, outgoing commands and
 * navigation. onCreate decodes the images through set_Background, draws the first frame with
 * show_Background, then records the screen scaling that onTouchEvent uses. Touch-down and
 * touch-move swap pressed and normal images, while touch-up toggles laser_flag or light_flag in
 * CA6_main_Activity, sends the matching command through its myService, opens other activities or
 * closes the screen. The back key and the disconnect area both set bt_status to bt_status_CLOSE
 * before finishing.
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
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.RelativeLayout;

public class CA6_setting_Activity extends Activity {


	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS );//需放在setcontentview上面
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//強制螢幕為直立
      
        setContentView(R.layout.control_setting);
        // Nothing else here sets a result, so a caller that started this screen for a result
        // receives RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);
        
        // layout must be found before set_Background and show_Background run, since both set its
        // background.
        layout=(RelativeLayout)findViewById(R.id.control_setting_RelativeLayout);
        
        // These options apply to every decode in set_Background, giving full pixel data at full
        // resolution before each image is rescaled to a fixed size.
        options.inJustDecodeBounds = false;
		options.inSampleSize = 1;	
		
		set_Background();	
		
		// This must come after decoding because show_Background reads every bitmap array; index 0
		// of the about and disconnect pairs gives the unpressed images.
		show_Background(0,0,0);
		
		   /*****螢幕解析度*****/  
	    DisplayMetrics dm = new DisplayMetrics(); 
	    getWindowManager().getDefaultDisplay().getMetrics(dm); 
	    screenHeight = dm.heightPixels; 
	    screenWidth = dm.widthPixels; 	    
	    // Float division maps the screen onto a 320x480 touch grid, e.g. an 800-pixel-high screen
	    // gives 480/800 = 0.6 and a 480-pixel-wide one gives 320/480, about 0.667.
	    Height_Gain=480/screenHeight;
		Width_Gain=320/screenWidth;
		/*****螢幕解析度******/
		  
    }
    


	
	public boolean onKeyDown(int keyCode, KeyEvent event){
        // Returning true consumes the key so the default back handling does not also run.
        if( keyCode == KeyEvent.KEYCODE_BACK ) {//按退回鍵
        			CA6_main_Activity.bt_status=CA6_main_Activity.bt_status_CLOSE;
        			finish();
                    return true;
        }
        return super.onKeyDown(keyCode, event);
    }
	
	 /**
	  * Each array below holds a two-state pair at index 0 and 1, picked by show_Background's
	  * arguments or by the 0/1 flags in CA6_main_Activity.
	  */
	 Bitmap bitmap1;
	    Bitmap[] bitmap2 = new Bitmap[2];

		Bitmap[] bitmap4 = new Bitmap[2];
		Bitmap[] bitmap5 = new Bitmap[2];
		Bitmap[] bitmap6 = new Bitmap[2];
		Bitmap[] bitmap7 = new Bitmap[2];


		
	    RelativeLayout layout;
	    
		
		/**
		 * Fixed-size target that every frame composed by show_Background is drawn onto and reused.
		 */
		Bitmap newbmp = Bitmap.createBitmap(480,800, Bitmap.Config.ARGB_8888);
		Drawable draw = null;
		
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		
		private MyService myService = null;
		
	    /**
	     * Decodes each image and scales it to the fixed pixel size it is drawn at; the layout
	     * shows the plain background until show_Background replaces it.
	     */
	    public void set_Background(){
			bitmap1 = BitmapFactory.decodeResource(this.getApplicationContext().getResources(),R.drawable.ca6_04_bg,options);		   
			bitmap1= Bitmap.createScaledBitmap(bitmap1, 480, 800, true);			
			
		    Canvas cv = new Canvas(bitmap1);	    
			
			bitmap2[0] = BitmapFactory.decodeResource(this.getApplicationContext().getResources(),R.drawable.ca6_04_about_a, options); 
			bitmap2[0]= Bitmap.createScaledBitmap(bitmap2[0], 150, 150, true);
			bitmap2[1] = BitmapFactory.decodeResource(this.getApplicationContext().getResources(),R.drawable.ca6_04_about_b, options);
			bitmap2[1]= Bitmap.createScaledBitmap(bitmap2[1], 150, 150, true);
			
			bitmap4[0] = BitmapFactory.decodeResource(this.getApplicationContext().getResources(),R.drawable.ca6_04_laser_off, options);
			bitmap4[0]= Bitmap.createScaledBitmap(bitmap4[0], 120, 120, true);
			bitmap4[1] = BitmapFactory.decodeResource(this.getApplicationContext().getResources(),R.drawable.ca6_04_laser_on, options);
			bitmap4[1]= Bitmap.createScaledBitmap(bitmap4[1], 120, 120, true);
						
			bitmap5[0] = BitmapFactory.decodeResource(this.getApplicationContext().getResources(),R.drawable.ca6_04_light_off, options);
			bitmap5[0]= Bitmap.createScaledBitmap(bitmap5[0], 120, 120, true);
			bitmap5[1] = BitmapFactory.decodeResource(this.getApplicationContext().getResources(),R.drawable.ca6_04_light_on, options);
			bitmap5[1]= Bitmap.createScaledBitmap(bitmap5[1], 120, 120, true);
			
			bitmap6[0] = BitmapFactory.decodeResource(this.getApplicationContext().getResources(),R.drawable.ca6_04_bar_b, options);
			bitmap6[0]= Bitmap.createScaledBitmap(bitmap6[0], 260, 60, true);
			bitmap6[1] = BitmapFactory.decodeResource(this.getApplicationContext().getResources(),R.drawable.ca6_04_bar_a, options);
			bitmap6[1]= Bitmap.createScaledBitmap(bitmap6[1], 260, 60, true);
			
			bitmap7[0] = BitmapFactory.decodeResource(this.getApplicationContext().getResources(),R.drawable.ca6_04_disconnect_a, options);
			bitmap7[0]= Bitmap.createScaledBitmap(bitmap7[0], 260, 100, true);
			bitmap7[1] = BitmapFactory.decodeResource(this.getApplicationContext().getResources(),R.drawable.ca6_04_disconnect_b, options);
			bitmap7[1]= Bitmap.createScaledBitmap(bitmap7[1], 260, 100, true);
			
			cv.save(Canvas.ALL_SAVE_FLAG);		
		    Drawable draw = new BitmapDrawable(bitmap1);    
		    layout.setBackgroundDrawable(draw);//設定視窗背景圖
		    cv.restore();	
	    }
	    
		/**
		 * Paints the full background first and then the overlays at fixed positions, so each call
		 * redraws the whole frame; ab and di pick the 0 or 1 image of the about and disconnect
		 * pairs, and laser_flag and light_flag must also be 0 or 1 because they index the arrays
		 * directly.
		 */
		public void show_Background(int ab,int he, int di){
			Canvas cv = new Canvas(newbmp);	    
		    cv.drawBitmap(bitmap1, 0, 0, null); //顯示背景圖
		    cv.drawBitmap(bitmap2[ab], 165, 340, null);//button
		    cv.drawBitmap(bitmap4[CA6_main_Activity.laser_flag], 60, 60, null);
		    cv.drawBitmap(bitmap5[CA6_main_Activity.light_flag], 60, 200, null);
		    // One bar pair serves both rows, one row indexed by the laser flag and the other by
		    // the light flag.
		    cv.drawBitmap(bitmap6[CA6_main_Activity.laser_flag], 190, 110, null);
		    cv.drawBitmap(bitmap6[CA6_main_Activity.light_flag], 190, 250, null);
		    cv.drawBitmap(bitmap7[di], 110, 520, null);
		    cv.save(Canvas.ALL_SAVE_FLAG);		
		    
		    draw = new BitmapDrawable(newbmp);    
		    layout.setBackgroundDrawable(draw);//設定視窗背景圖
		    
		    cv.restore();
		}
		
		protected void onDestroy(){
	        super.onDestroy();
	        // Every decoded image is recycled here, so show_Background must not run after this
	        // point.
	        bitmap1.recycle();
	        bitmap2[0].recycle();
	        bitmap2[1].recycle();
	        bitmap4[0].recycle();
	        bitmap4[1].recycle();
	        bitmap5[0].recycle();
	        bitmap5[1].recycle();
	        bitmap6[0].recycle();
	        bitmap6[1].recycle();
	        bitmap7[0].recycle();
	        bitmap7[1].recycle();
	    }
		
		public boolean onTouchEvent (MotionEvent e) 
		{     	
			
			Uri uri;
			Intent i; 
			
	        // Masking drops the pointer index bits so only the action code is compared.
	        int action = e.getAction()&MotionEvent.ACTION_MASK;//取得目前觸控狀態
	        // Scaled into the 320x480 grid, e.g. a touch at (240, 450) on a 480x800 screen becomes
	        // about (160, 270), which falls inside the logo area.
	        float x = e.getX()*Width_Gain;
	        float y = e.getY()*Height_Gain;
	                                    
	        switch(action)//判斷目前觸控的狀態
	        {
	        case MotionEvent.ACTION_DOWN://第一點觸碰螢幕    
	        	
	    		// A press shows the pressed image of the logo or disconnect button until the
	    		// finger moves or lifts.
	    		if(x>=130&&x<=190&&y>=250&&y<=300)//logo			
	    		{
	    			show_Background(1,0,0);
	    		}	    	
	    		else if(x>=100&&x<=220&&y>=330&&y<=370)//set disconnect
	    		{	    			
	    			show_Background(0,0,1);
	    			
	    		} 	    		
	    		
	        break;
	        case MotionEvent.ACTION_MOVE://在螢幕上移動
	        		// Any movement reverts to the unpressed images, so dragging off a button drops
	        		// its pressed look.
	        		show_Background(0,0,0);
	        break;    
	        case MotionEvent.ACTION_UP://離開螢幕
	        		
            	// The bottom strip from y 430 to 480 is split into three tabs; the first two open
            	// another screen and finish this one, and the third does nothing.
            	if(x>=0&&x<=100&&y>=430&&y<=480)
            	{
            		Intent serverIntent1 = new Intent(this, CA6_machine_Activity.class);
            		startActivityForResult(serverIntent1, 1);
            		finish();
            	}
            	
            	else if(x>=110&&x<=210&&y>=430&&y<=480)
            	{
            		Intent serverIntent1 = new Intent(this, CA6_rgb_Activity.class);
            		startActivityForResult(serverIntent1, 1);
            		finish();
            	}
            	else if(x>=220&&x<=320&&y>=430&&y<=480)
            	{
            		//無動作
            	} 
	    		else if(x>=130&&x<=190&&y>=250&&y<=300)//logo			
	    		{
	    			show_Background(0,0,0);
	    			
	    			// Lifting on the logo resets its pressed image and opens a web page in a
	    			// viewing activity.
	    			uri = Uri.parse("http://www.product-site.example/tw/");
		    		i = new Intent(Intent.ACTION_VIEW, uri);
		    		startActivity(i);
					
	    		}	 	    		
	    		else if(x>=50&&x<=110&&y>=70&&y<=120)
	    		{
	    			show_Background(0,0,0);
	    		}    	
	    		else if(x>=50&&x<=110&&y>=150&&y<=200)
	    		{
	    			show_Background(0,0,0);
	    		}
	    		else if(x>=100&&x<=220&&y>=330&&y<=370)//disconnect
	    		{	    			
	    			show_Background(0,0,0);

	    			CA6_main_Activity.bt_status=CA6_main_Activity.bt_status_CLOSE;
	    			
	    			finish();
	    			
	    		} 
	    		else if(x>=190&&x<=250&&y>=80&&y<=110)//雷射
	    		{
	    			// Each tap flips laser_flag between 0 and 1, sends "$write_702;" with the new
	    			// value and a CR LF ending, then redraws so the icon and bar match the flag.
	    			if(CA6_main_Activity.laser_flag==0){
	    				CA6_main_Activity.laser_flag=1;
	    				 CA6_main_Activity.myService.write("$write_702;1\r\n".getBytes());
	    			}
	    			else{
	    				CA6_main_Activity.laser_flag=0;
	    				CA6_main_Activity.myService.write("$write_702;0\r\n".getBytes());
	    			}
	    			
	    			show_Background(0,0,0);	    			
	    		} 
	    		else if(x>=190&&x<=250&&y>=160&&y<=190)//照明
	    		{
	    			// Same toggle for light_flag, sending "$write_703;" with the new value.
	    			if(CA6_main_Activity.light_flag==0){
	    				CA6_main_Activity.light_flag=1;
	    				 CA6_main_Activity.myService.write("$write_703;1\r\n".getBytes());
	    			}
	    			else{
	    				CA6_main_Activity.light_flag=0;
	    				CA6_main_Activity.myService.write("$write_703;0\r\n".getBytes());
	    			}
	    			
	    			show_Background(0,0,0);	    			
	    		} 
	    	   				    		
                break;            
	        }
	        // Every event is reported as handled, including touches outside all areas.
	        return true;
		}
		
		/**
		 * These fields are static, so the values set in onCreate are shared by every instance and
		 * outlive it.
		 */
		static float Height_Gain;
		static float Width_Gain;
		static float screenWidth;//螢幕解析度
		static float screenHeight;
}
