package com.renmenix.findery.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

import com.renmenix.findery.R;

/**
 * Utility class that handles the cropping of bitmaps for displaying on maps
 */
public class ImageCropUtil {

	private static float SMALL_POINTY_HEIGHT_MULTIPLIER = 1.5f;
	private static float SMALL_POINTY_WIDTH_MULTIPLIER = 1.0f;
	private static float LARGE_POINTY_HEIGHT_MULTIPLIER = 2.5f;
	private static float LARGE_POINTY_WIDTH_MULTIPLIER = 2.0f;
	

	/**
	 * Given a square bitmap, crop it into a circle consisting of the center
	 * square, with a pointer drawn below it.
	 * 
	 * @param inputSquare
	 *            Input image. Assumes square bitmap.
	 * @return Cropped image, the input image if the activity is gone, or null if
	 *         the output bitmap could not be allocated
	 */
	public static Bitmap cropToCircle(Activity activity, Bitmap inputSquare, int squareSize) {
		Bitmap bmOut = inputSquare;

		// With no live activity there are no display metrics, so the input is handed back
		// uncropped.
		if (activity == null || activity.isFinishing())
			return bmOut;
	    
	    // Variable Initialisation
	    int borderWidth = (int)(4 * activity.getResources().getDisplayMetrics().density);
	    Paint paint = new Paint();
	    paint.setAntiAlias(true);
	    Paint borderPaint = new Paint();

	    borderPaint.setAntiAlias(true);
	    borderPaint.setColor(Color.WHITE);
	    borderPaint.setShadowLayer(0.5f, 0, 1, Color.BLACK);

	    // The small multipliers apply only when squareSize exactly equals the map_marker_size
	    // dimension in pixels; any other size, including a rounded one, gets the large pointer.
	    float computedTriangleHeight = borderWidth * 
	    		(squareSize == activity.getResources().getDimension(R.dimen.map_marker_size) ? SMALL_POINTY_HEIGHT_MULTIPLIER : LARGE_POINTY_HEIGHT_MULTIPLIER);
	    float computedTriangleWidth = borderWidth * 
	    		(squareSize == activity.getResources().getDimension(R.dimen.map_marker_size) ? SMALL_POINTY_WIDTH_MULTIPLIER : LARGE_POINTY_WIDTH_MULTIPLIER);
	    // Extra rows below the square hold the pointer; the height is truncated to whole pixels,
	    // so at density 2 with the small multiplier 8 * 1.5 = 12 rows are added.
	    int totalHeight = (int)computedTriangleHeight + squareSize;
	    
	    // Creating the bitmap
	    
	    try {
	    	// ARGB_4444 keeps the alpha channel, so the area outside the circle and beside the
	    	// pointer stays transparent.
	    	bmOut = Bitmap.createBitmap(squareSize, totalHeight, Bitmap.Config.ARGB_4444);
	    } catch (OutOfMemoryError e) {
	    	// Bitmap could not be allocated
	    	return null;
	    }
	    

	    // Draw a solid circle mask
	    Canvas canvas = new Canvas(bmOut);
	    Bitmap scaledBitmap = Bitmap.createScaledBitmap(inputSquare, squareSize, squareSize, false);

	    BitmapShader shader = new BitmapShader( scaledBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
	    paint.setShader(shader);

	    // Integer division: squareSize 100 with borderWidth 8 gives radius 42, centre 50, white
	    // disc radius 46 and image disc radius 38.
	    int radius = (squareSize - 2*borderWidth) / 2;
	    canvas.drawCircle(radius + borderWidth, radius + borderWidth, radius+borderWidth-4.0f, borderPaint);
	    canvas.drawCircle(radius + borderWidth, radius + borderWidth, radius-4.0f, paint);
	    // The shader has drawn the scaled bitmap, which can go now.
	    scaledBitmap.recycle();

	    // Draw the triangle at the bottom to serve as a pointer
	    Paint polyPaint = new Paint();
		polyPaint.setColor(Color.WHITE);
		polyPaint.setStyle(Paint.Style.FILL);     
		polyPaint.setAntiAlias(true); 
		polyPaint.setShadowLayer(0.5f, 0, 1, Color.BLACK);

		Path polyPath = new Path();
		polyPath.reset();
		// The pointer starts borderWidth above the bottom of the square so its base overlaps the
		// white ring with no gap.
		polyPath.moveTo(squareSize/2 - computedTriangleWidth, squareSize - borderWidth);
		polyPath.lineTo(squareSize/2, squareSize + computedTriangleHeight);
		polyPath.lineTo(squareSize/2 + computedTriangleWidth, squareSize - borderWidth);

		canvas.drawPath(polyPath, polyPaint);

		return bmOut;
	}
	
	
	

}
