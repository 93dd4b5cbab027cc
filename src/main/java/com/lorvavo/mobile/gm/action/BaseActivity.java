/*
 * Common base for the app's activities. onCreate injects dependencies, locks portrait, hides the
 * title bar, goes fullscreen with the screen kept on, and registers the activity with AppContext.
 * onDestroy unregisters it, calls Injector.release, and recycles Bitmap values and releases
 * AsyncWebClient values that ClassUtils.getSpecVal reports for the instance. onResume restarts
 * those same web clients. Helpers cover toast prompts, running work on a background thread, layout
 * inflation, and rendering a text label into a bitmap-backed PictureMarkerSymbol.
 */
package com.lorvavo.mobile.gm.action;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.esri.core.symbol.PictureMarkerSymbol;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.aop.ClassUtils;
import com.lorvavo.mobile.gm.aop.Injector;
import com.lorvavo.mobile.gm.context.AppContext;
import com.lorvavo.mobile.gm.error.RouteException;
import com.lorvavo.mobile.gm.net.AsyncWebClient;
import com.lorvavo.mobile.gm.widget.AsyncExecutor;

import java.util.Collection;
import java.util.List;

public abstract class BaseActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Injector.inject(this);
		this.setFinishOnTouchOutside(false);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// requestWindowFeature only works before content is set, so it must stay ahead of any
		// setContentView a subclass makes after calling super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		AppContext.addView(this);
	}
	
	
	/**
	 * AppContext is cleared first because System.exit ends the process immediately; nothing after
	 * this call runs.
	 */
	public void exit(){
		AppContext.destroy();
		System.exit(0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Each reported AsyncWebClient is restarted. Any exception, including a failed cast,
			// is printed and swallowed so the resume still completes.
			List<?> list = ClassUtils.getSpecVal(this,AsyncWebClient.class);
			if (list != null && list.size() > 0) {
				for (Object object : list) {
					((AsyncWebClient) object).reStart();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	@Override
	protected void onPause() {
		super.onPause();
	}



	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppContext.removeView(this);
		releaseService();
		releaseBitmap();
		releaseNetResource();
	}
	
	private void releaseNetResource(){
		try {
			List<?> list = ClassUtils.getSpecVal(this,AsyncWebClient.class);
			if (list != null && list.size() > 0) {
				for (Object object : list) {
					((AsyncWebClient) object).release();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void releaseBitmap() {
		// A reported value may be a single Bitmap or a Collection of Bitmaps. Errors are swallowed
		// per value, so one bad value does not stop the others, but a failure inside a Collection
		// skips that Collection's remaining elements.
		List<?> list = ClassUtils.getSpecVal(this, Bitmap.class);
		if (list != null) {
			for (Object image : list) {
				try {
					if (image != null) {
						if (image instanceof Bitmap)
							((Bitmap)image).recycle();
						else if(image instanceof Collection) {
							Collection<?> collection = (Collection<?>)image;
							for (Object obj : collection) {
								((Bitmap)obj).recycle();
							}
						}
					}
				} catch (Exception e) {
				}

			}
			// System.gc is only a request to the VM and runs once after the whole recycle pass.
			System.gc();
		}
	}
	/**
	 * Subclasses that need a Handler must override this; the base only throws RouteException.
	 */
	public Handler getHandler(){
		throw new RouteException("Handle Not Implementation");
	}

	private void releaseService() {
		Injector.release(this);
	}
	public void prompt(String message){
		Toast.makeText(this.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Each call starts a new plain thread, with no pooling or cancellation. Executor code must not
	 * touch views directly, because it runs off the UI thread.
	 */
	public void asyncExecute(final AsyncExecutor executor){
		new Thread(new Runnable(){
			@Override
			public void run() {
				executor.execute();
			}
		}).start();
	}
	/**
	 * The layout is inflated without a parent, so the layout_ attributes on its root element are
	 * not applied.
	 */
	public View loadView(int viewId){
		return LayoutInflater.from(this).inflate(viewId, null,false);
	}
	private View getGraphicView(String str) {
		LayoutInflater inflater = getLayoutInflater();
		RelativeLayout view_custom = (RelativeLayout) inflater.inflate(
				R.layout.pop_graphic_view, null);
		// The value is the display density truncated to an int and is used as a pixel multiplier
		// for an 80-unit height. Density 2.0 gives 160 px, while 1.5 truncates to 1 and gives 80
		// px.
		int screenWidth = (int) getResources().getDisplayMetrics().density;
		LayoutParams layoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT,
				screenWidth*80);
		layoutParams.setMargins(0, 0, 0, 0);
		view_custom.setLayoutParams(layoutParams);
		TextView textView = (TextView) view_custom
				.findViewById(R.id.tv_content);
		textView.setText(str);
		return view_custom;
	}
	/**
	 * This uses the same layout and height rule as the private overload and additionally sets text
	 * size ft, in sp by TextView's default unit, and the text color.
	 */
	protected View getGraphicView(int ft, String str, int color) {
		LayoutInflater inflater = getLayoutInflater();
		RelativeLayout view_custom = (RelativeLayout) inflater.inflate(
				R.layout.pop_graphic_view, null);
		int screenWidth = (int) getResources().getDisplayMetrics().density;
		LayoutParams layoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT,
				screenWidth*80);
		layoutParams.setMargins(0, 0, 0, 0);
		view_custom.setLayoutParams(layoutParams);
		TextView textView = (TextView) view_custom
				.findViewById(R.id.tv_content);
		textView.setText(str);
		textView.setTextSize(ft);
		textView.setTextColor(color);
		return view_custom;
	}
	/**
	 * UNSPECIFIED specs let the view take its natural size before it is laid out at the origin.
	 * The old cache is destroyed first so a stale image is not returned, and the bitmap returned
	 * is the view's own drawing cache.
	 */
	public static Bitmap convertViewToBitmap(View view) {
		view.destroyDrawingCache();
		view.measure(View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
				.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.setDrawingCacheEnabled(true);
		return view.getDrawingCache(true);
	}
	/**
	 * The label view is rendered to a bitmap and wrapped in a BitmapDrawable, then in an Esri
	 * PictureMarkerSymbol for placing on the map.
	 */
	protected PictureMarkerSymbol makeTextPictureSymbol(String text) {
		return new PictureMarkerSymbol(this, new BitmapDrawable(null,
				convertViewToBitmap(getGraphicView(text))));
	}
	
	public PictureMarkerSymbol makeTextPictureSymbol(int ft,String text, int color) {
		return new PictureMarkerSymbol(this, new BitmapDrawable(null,
				convertViewToBitmap(getGraphicView(ft, text, color))));
	}
}
