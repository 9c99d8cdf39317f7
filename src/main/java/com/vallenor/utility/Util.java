/*
 * Static Android helpers that measure text width, stamp a numbered badge onto an icon bitmap,
 * build and read rotation matrices, and hex-encode an MD5 digest. The methods share no state. The
 * badge method reads the screen density and two drawables and two dimensions from the given
 * activity, and returns the input drawable untouched when the count is zero.
 */
package com.vallenor.utility;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;

import com.vallenor.picflick.R;

import java.security.MessageDigest;

public class Util {
	/**
	 * Matches one to 256 characters drawn from letters, digits, plus, dot, underscore and hyphen.
	 */
	public final static String EMAIL_ADDR_FORMER_PATTERN="[a-zA-Z0-9\\+\\.\\_\\-]{1,256}";	
	private final static String tag="Util";
	/**
	 * Badge width as a fraction of the density-scaled icon width.
	 */
	private static final float SCALE = 0.6f;
	
	public static int getTextWidth(float textSize, String text){
		Paint p = new Paint();
		p.setTextSize(textSize);
		return (int) p.measureText(text);
	}
	
	public static BitmapDrawable getNumQueueIcon(Activity ctx,BitmapDrawable src,int num){

    	if(0 != num){
            
            DisplayMetrics dm = new DisplayMetrics();
        	ctx.getWindowManager().getDefaultDisplay().getMetrics(dm);

            float scale = dm.density;

            Paint paint = new Paint(Paint.FAKE_BOLD_TEXT_FLAG); 
            paint.setAntiAlias(true);
            paint.setColor(Color.GREEN);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextAlign(Paint.Align.CENTER);

    		// Scales the source by screen density, so a 48 px icon at density 2 becomes 96 px.
    		int src_w = (int)(src.getBitmap().getWidth()*scale);	
    		int src_h = (int)(src.getBitmap().getHeight()*scale);
    		
    		Bitmap dstbitmap = Bitmap.createScaledBitmap(src.getBitmap(),src_w, src_h, true); 
    		Canvas canvas = new Canvas(dstbitmap);    		
    		Drawable dstIconCircle = ctx.getResources().getDrawable(R.drawable.icon_green_circle);
    		Drawable dstIconOval = ctx.getResources().getDrawable(R.drawable.icon_green_oval);
    		
    		int dim = (int) ctx.getResources().getDimension(R.dimen.width_circleview);
    		int dim1 = (int) ctx.getResources().getDimension(R.dimen.height_circleview);
    		
    		int dst_w = (int)(src_w * SCALE);
    		// Badge height keeps the aspect ratio of the two circleview dimensions, and the width
    		// is fixed first, e.g. 96 * 0.6 gives 57.
    		int dst_h = (int) ((dim1*1.0f/dim)*dst_w);    		

    		// Places the badge so its left edge falls near the icon's horizontal middle and its
    		// bottom edge near the vertical middle, which is the upper-right quarter.
    		int x_center = src_w/2+dst_w/2; //右下
            int y_center = src_h/2-dst_h/2; //右上
            int left,top,right,bottom;
            		
			left = x_center-dst_w/2;
			right = x_center+dst_w/2;
			top = y_center-dst_h/2;
			bottom = y_center+dst_h/2;
			
			// A single digit gets a square circle of side dst_w, while larger counts use the oval
			// at dst_w by dst_h.
			if(num<=9){ //个位数调整icon
				int dst_size = dst_w;
				left = x_center-dst_size/2;
				right = x_center+dst_size/2;
    			top = y_center-dst_size/2;
    			bottom = y_center+dst_size/2;
    			
    			// Pulls the badge back inside the bitmap. With src_w 96 and dst_w 57, x_center is
    			// 76 and right is 104, so everything shifts left by 8.
    			if(right>src_w){
    				int delta_x = right-src_w;
    				left -= delta_x;
    				right = src_w;
    				x_center -= delta_x;
    			}
    			
        		dstIconCircle.setBounds(left,top, right, bottom);
        		dstIconCircle.draw(canvas);
			} else {				    			
				if(right>src_w){
    				int delta_x = right-src_w;
    				left -= delta_x;
    				right = src_w;
    				x_center -= delta_x;
    			}
                dstIconOval.setBounds(left,top, right, bottom);
                dstIconOval.draw(canvas);
			}

    		paint.setColor(Color.WHITE); 
    		// The label is two-thirds of the badge height, measured after any square adjustment.
    		paint.setTextSize((bottom-top)*2.0f/3.0f); //文字尺寸
    		
    		
    		// Ascent is negative and descent positive, so shifting by half their sum centres the
    		// glyphs vertically on y_center.
    		int offsetY = (int) (paint.descent()+paint.ascent());
    		y_center -= offsetY/2;
    		canvas.drawText(String.valueOf(num), x_center, y_center, paint);
    		canvas.save(Canvas.ALL_SAVE_FLAG);
    		canvas.restore();    		
    		// Wraps the new bitmap, which leaves the caller's drawable unchanged.
    		BitmapDrawable ret = new BitmapDrawable(dstbitmap);
    		src = ret;
    	}
		return src;
    }

	public static Matrix getRotateMatrix(float degree){
		Matrix m = new Matrix();
		m.setRotate(degree);
		return m;
	}
	
	/**
	 * 在一个matrix里面获取旋转角度degree(只能在限制条件下用 （x,y轴倍数一致时）
	 * @param m-matrix类
	 * @return 返回角度degree
	 */
	public static float getDegree(Matrix m){
		float[] values = new float[9]; 
		// values[0] is the scale-x entry, holding the cosine term, and values[3] is the skew-y
		// entry, holding the sine term.
		m.getValues(values); 
		float degree = 0;
		// asin only yields -90..90 degrees, so the sign of values[0] picks the adjustment. A
		// sine that rounding puts just outside [-1, 1] is taken as a quarter turn.
		float sinV = (float) Math.asin(Math.max(-1, Math.min(1, values[3])));
		if(sinV>0){
			if(values[0]<0){ 
				// With values[3] at 0.5 and values[0] at -0.87, sinV is 30 degrees, so the result
				// is 150.
				degree = 180 - sinV * 180 / (float) Math.PI;
			} else {
				degree = sinV * 180 / (float) Math.PI;
			}
		} else if(sinV<0){
			if(values[0]<0){ 
				degree = -180 - sinV * 180 / (float) Math.PI;
			} else {
				degree = sinV * 180 / (float) Math.PI;
			}
		} else {
			// A zero sine with a negative cosine is a half turn; otherwise the angle stays 0.
			if(values[0]<0){
				degree = 180;
			}
		}
		
		Log.i(tag,"Rotate degree: "+degree);
		
		return degree;
	}
	
	public static String md5(String encrpStr){
		try {
			// getBytes uses the platform default charset, so non-ASCII input can hash differently
			// across devices.
			byte[] plainByte = encrpStr.getBytes();
			MessageDigest alg = MessageDigest.getInstance("MD5");
			alg.update(plainByte);
			byte[] b = alg.digest();  
			StringBuffer buf = new StringBuffer("");      

			for (int offset = 0; offset < b.length; offset++) {              
				int i = b[offset];              
				// Maps the signed byte to 0..255 and pads it to two hex digits, giving 32
				// lowercase characters.
				if(i<0)  
					i+=256;              
				if(i<16)  
					buf.append("0");  
				buf.append(Integer.toHexString(i));            
			}
			return buf.toString();  
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached when any exception is caught, including the one thrown for null input.
		return null;
	}

}
