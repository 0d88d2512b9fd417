/*
 * Renders the map on a SurfaceView from a background thread. surfaceCreated starts a loop that
 * checks redrawPending, sleeping 10 ms between checks. When requestRedraw or invalidate has raised
 * the flag, the loop calls renderFrame, which locks the surface canvas, takes a snapshot of the
 * controller and hands it to drawMap. drawMap paints the enabled overlays into an offscreen bitmap
 * owned by the controller. It then scales, rotates and centers that bitmap onto the surface, and
 * each overlay draws clipped extras on top. setController links the controller in both directions,
 * and every touch event is passed to it.
 */
package est.map.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import est.map.source.TileSource;

import java.util.ArrayList;

public class EstMapView extends SurfaceView implements SurfaceHolder.Callback,MapHost
{

	Paint paint=new Paint();
	Rect bounds=new Rect();

	volatile boolean surfaceReady=false;
	/**
	 * Set by requestRedraw and invalidate and cleared by the render loop just before it draws, so
	 * a request made during a frame brings one more frame.
	 */
	boolean redrawPending=false;

	public EstMapView(Activity a,boolean simple){
		super(a.getApplicationContext());
		getHolder().addCallback(this);
		getHolder().setFormat(PixelFormat.TRANSPARENT);
		controller=null;
		paint.setDither(!simple);
		paint.setFilterBitmap(!simple);
	}

	@Override
	public void setController(MapController controller)
	{
		clearController();
		this.controller=controller;
		this.controller.view=this;
	}

	@Override
	public void clearController()
	{
		if(controller!=null)
		{
			controller.view=null;
		}
		controller=null;
	}

	@Override
	public MapController getController()
	{
		return controller;
	}

	public void drawMap(Canvas canvas,MapProjector proj)
	{
		if(proj.mapWidth==0)
		{
			Log.e("OGL", "renderMap NULL");
			return;
		}

		if(controller==null)
		{
			Log.e("OGL", "renderMap NULL");
			return;
		}

// Holding the controller's monitor keeps its synchronized methods, including addOverlay and
// removeOverlay, out while the overlay list and the shared offscreen bitmap are in use.
synchronized(controller)
{

		TileSource projection=controller.getTileSource();
		ArrayList<Overlay> overlays=controller.getOverlays();
		Point antiRotBaseSize=getRenderSize(null);
		// The bitmap is kept across frames and replaced, recycling the old one, only when the
		// render size changes.
		if(controller. offscreenBitmap==null || controller. offscreenCanvas==null || controller. offscreenBitmap.getWidth()!=antiRotBaseSize.x || controller. offscreenBitmap.getHeight()!=antiRotBaseSize.y)
		{
			if(controller. offscreenBitmap!=null)controller. offscreenBitmap.recycle();
			controller. offscreenBitmap=Bitmap.createBitmap(antiRotBaseSize.x, antiRotBaseSize.y,Bitmap.Config.RGB_565);
			controller. offscreenCanvas=new Canvas(controller. offscreenBitmap);
		}
		controller. offscreenCanvas.drawColor(Color.LTGRAY);

		//screen pos
		PointF thisTranslate=new PointF(proj.mapScale/proj.angle,proj.mapRotation/proj.angle);
		PointF currentCenter=projection.projectToPixel(proj.lat, proj.lng, proj.zoom, null);
		float renX=antiRotBaseSize.x;
		float renY=antiRotBaseSize.y;
		// Without rotation the offscreen canvas is scaled by proj.angle, the zoom scale, so it
		// covers fewer level pixels: 540x960 at angle 1.5 covers 360x640.
		if(!controller.isRotateEnabled())
		{
			renX=renX/proj.angle;
			renY=renY/proj.angle;
		}
		// bounds is the level-pixel rectangle the bitmap covers, centered on the map center
		// shifted by the offsets; its corners become the projector endpoints that tile drawing
		// reads.
		bounds.left	 = (int) (currentCenter.x - renX / 2.0F - thisTranslate.x);
		bounds.right = (int) (bounds.left + renX);
		bounds.top	 = (int) (currentCenter.y - renY / 2.0F - thisTranslate.y);
		bounds.bottom= (int) (bounds.top + renY);
		proj.setEndpoints(projection.pixelToGeo(bounds.left, bounds.top, proj.zoom, null), projection.pixelToGeo(bounds.right, bounds.bottom, proj.zoom, null));

		Matrix m=new Matrix();
		if(!controller.isRotateEnabled())
		{
			m.setScale(proj.angle,proj.angle);
			controller. offscreenCanvas.setMatrix(m);
		}
		for (Overlay ov : overlays)
		{
			if (ov.isEnabled())
			{
				ov.draw( controller.offscreenCanvas, proj);
			}
		}
		// Move the bitmap center to the origin, scale by density to screen pixels, rotate by
		// proj.mapHeight (which snapshot fills with the rotation in degrees), then move to the
		// view center; with rotation on, the zoom scale is applied here instead of on the
		// offscreen canvas.
		m=new Matrix();
		m.setTranslate(-antiRotBaseSize.x/2, -antiRotBaseSize.y/2);
		m.postScale(controller.getDensity(),controller.getDensity());
		m.postRotate(proj.mapHeight);
		m.postTranslate(getWidth()/2, getHeight()/2);


		if(controller.isRotateEnabled())
			m.postScale(proj.angle, proj.angle,getWidth()/2,getHeight()/2);

		canvas.drawColor(Color.LTGRAY);
		canvas.drawBitmap(controller. offscreenBitmap,m,paint);

		for (Overlay ov : overlays)
		{
			if (ov.isEnabled())
			{
				ov.drawClipped( canvas, proj,bounds);
			}
		}

}


	}

	@Override
	protected void onAnimationStart() {
		controller.beginAnimation();
		super.onAnimationStart();
	}

	@Override
	protected void onAnimationEnd() {
		clearAnimation();
		controller.endAnimation();
		super.onAnimationEnd();
	}



	/**
	 * Size of the offscreen bitmap in pixels divided by density; a new Point is made when size is
	 * null. With rotation on it is a square whose side is the longer view side times the square
	 * root of two, made even: a 1080x1920 view at density 2 gives 1357.6, truncated to 1357, then
	 * 1358. Otherwise it is the view size divided by density.
	 */
	public Point getRenderSize(Point size)
	{
		if(size==null) size=new Point();
		if(controller.isRotateEnabled()){
			// square as large as the diagonal so that any rotation still covers the view
			int heightPx = this.getHeight();
			int widthPx = this.getWidth();
			int max=heightPx>widthPx?heightPx:widthPx;
			int offS=(int)(Math.sqrt(2)*max/controller.getDensity());
			if((offS%2)==1) offS++;
			size.set(offS, offS);
		} else {
			int heightPx = this.getHeight();
			int widthPx = this.getWidth();
			size.set((int)(widthPx/controller.getDensity()),(int)(heightPx/controller.getDensity()));// width,height
		}
		return size;
	}


	public MapController controller;

	Thread renderThread;

	@Override
	public void requestRedraw() {
		redrawPending=true;
	}

	@Override
	public void invalidate() {
		redrawPending=true;
		super.invalidate();
	}

	/**
	 * Skips the frame when the surface is not ready or no controller is attached. A failure while
	 * drawing is only logged, and the finally block posts the canvas whenever it was locked, so a
	 * failed draw still releases the surface.
	 */
	void renderFrame()
	{
		final SurfaceHolder holder=getHolder();
		if(!surfaceReady || controller==null)
		{
			return;
		}
		if(holder==null) {Log.d("OGL", "getHolder null");return;}
		Canvas canvas = null;
		try
		{
			canvas = holder.lockCanvas();
			if(canvas==null) {Log.d("OGL", "lockCanvas null");return;}
			MapProjector proj=controller.snapshot();
			drawMap(canvas,proj);
		}
		catch(Throwable t)
		{
			t.printStackTrace();
			Log.d("OGL", "lockCanvas exc "+t.getMessage());
		}
		finally
		{
			try {
				if(canvas!=null)
					holder.unlockCanvasAndPost(canvas);
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("OGL", "unlockCanvas exc "+e.getMessage());
			}
		}
	}


	@Override
	public void	surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		surfaceReady=true;
		Log.e("OGL", "surfaceChanged");
	}

	@Override
	public void	surfaceCreated(SurfaceHolder holder)
	{
		surfaceReady=true;
		Log.e("OGL", "surfaceCreated");
		renderThread =new Thread(){
			@Override
			public void run(){
				while(surfaceReady){
					if(redrawPending){
						redrawPending=false;
		      			renderFrame();
		      		}
					synchronized(this){
						try{sleep(10);}catch(Exception e){}
					}
				}

				Log.w("EstMapView drawSurf", "STOP " + this.toString());

			}
		};
		renderThread.start();
	}


	@Override
	public void	surfaceDestroyed(SurfaceHolder holder)
	{
		// Clearing surfaceReady ends the render loop at its next check, and the interrupt cuts
		// short its current sleep.
		surfaceReady=false;
		if(renderThread!=null)
		{
			Thread th=renderThread;
			renderThread=null;
			th.interrupt();
		}
		Log.e("OGL", "surfaceDestroyed");
	}


	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		if (controller != null) return controller. handleTouch(ev);
		return false;
	}

	@Override
	public void setSimpleMode(boolean mode) {
		paint.setDither(!mode);
		paint.setFilterBitmap(!mode);
	}

	@Override
	public void pause() {
	}
	@Override
	public void resume() {
	}

    @Override
    public View getYourSelf() {
        return this;
    }
}
