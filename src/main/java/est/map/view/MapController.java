/*
 * Holds the map state shared by views and overlays: center, fractional zoom, rotation, tilt, the
 * overlay list and the offscreen bitmap the canvas view draws into. initialize must run before any
 * zoom change, since setZoom needs the tile source and provider it sets up. Setters change state
 * under the object's monitor and call notifyView, which asks the attached MapHost to redraw. The
 * render thread then reads one consistent copy through snapshot. Touch goes first to a
 * TouchHandler for scale and rotate, which calls back into applyTransform and onScaleRotate.
 * Otherwise it goes to a GestureDetector for panning, taps and long presses, which overlays may
 * claim first.
 */
package est.map.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;

import est.map.data.GeoPoint;
import est.map.data.TouchHandler;
import est.map.data.TouchHandler.PointerState;
import est.map.data.TouchHandler.TransformCallback;
import est.map.data.TouchHandler.TransformSink;
import est.map.source.TileSource;
import est.map.tileprovider.EstTileProvider;

import java.util.ArrayList;
import java.util.Iterator;

public class MapController implements TransformCallback<Object>
{
	private static final double LOG_ZOOM_BASE=1/Math.log(1.5384615384615383);
	
	private ArrayList<Overlay> overlays=new ArrayList<Overlay>();

	private EstTileProvider tileProvider;
	Context context;
	
	public MapController(Activity a)
	{
		super();
		gestureDetector=new GestureDetector(a.getApplicationContext(),new GestureListener());
		SharedPreferences sp=a.getSharedPreferences("themap", Activity.MODE_PRIVATE);
		density=sp.getFloat("density", 2);
		
		context = a.getApplicationContext();
	}

	/**
	 * Seeds the touch handler with the current state: scale is exp(zoom / LOG_ZOOM_BASE) and
	 * rotation goes from degrees to radians. onScaleRotate applies the inverse, so zoom 0 gives
	 * scale 1 and comes back as zoom 0.
	 */
	@Override
	public void applyTransform(Object transThis,TransformSink out)
	{
		double s=getZoom();
		s/=LOG_ZOOM_BASE;
		s= Math.exp(s);

		float r=getRotation();
		r=(r/180)*(float)Math.PI;

		out.set(0,0,true,(float)s,false,0,0,true,r);
	}

	@Override
	public boolean onScaleRotate(Object transThis,TransformSink out, PointerState ps)
	{
		setZoom((float)(LOG_ZOOM_BASE*Math.log(out.getScale())));
		// Zoom always follows the gesture; rotation follows only when getMode() is not 2, and is
		// forced to 0 while rotation is disabled.
		if(getMode()!=2)
		{
			if(isRotateEnabled())
			{
				setRotation((out.getRotation()/(float)Math.PI)*180);
			}
			else
			{
				setRotation(0);
			}
		}
		return true;
	}
	
	/**
	 * The touch handler sees each event first and ends handling when it consumes it; otherwise the
	 * gesture detector gets it. Either way the event is reported as consumed.
	 */
	public boolean handleTouch(MotionEvent ev)
	{
		boolean h=false;
		if(touchHandler!=null)
		{
			h= touchHandler. onTouchEvent(ev);
			if(h) return h;
		}
		
		if(gestureDetector.onTouchEvent(ev))
		{
		}
		
		return true;
	}
	
	boolean animating=false;
	
	/**
	 * Saves the state before a view animation; endAnimation restores it through the setters, which
	 * clamp the zoom and request a redraw.
	 */
	public void beginAnimation(){
		animating=true;
		savedZoom=zoom;
		savedRotation=rotation;
		savedTilt=tilt;
		savedCenter=getCenter(null);
	}
	
	public void endAnimation(){
		animating=false;
		setZoom(savedZoom);
		tilt=savedTilt;
		setRotation(savedRotation);
		if(savedCenter!=null) setCenter(savedCenter);
	}

	/**
	 * The no-argument Handler binds to the calling thread's Looper, so this must run on such a
	 * thread; each message from the tile provider triggers a redraw. The offset-1 tile layer is
	 * added first, so it is drawn beneath the offset-0 layer.
	 */
	public void initialize(TileSource s, double lat, double lon,int z)
	{
		this.tileSource=s;
		
		Handler mainHandler = new Handler() {
            @Override
            public void handleMessage(Message m) {
            	notifyView();
            }
        };
        
        tileProvider = new EstTileProvider(context,tileSource, mainHandler);
		
		Overlay mapOverlay = new TileOverlay(tileProvider,1);
		overlays.add(mapOverlay);
		
		mapOverlay = new TileOverlay(tileProvider,0);
		overlays.add(mapOverlay);
		
		center.set(lat, lon);
		setZoom(z);
		rotation=0;
	}
	
	public synchronized void addOverlay(Overlay o){
		for(Overlay ov:overlays)
		{
			if(ov==o) return;
		}
		overlays.add(o);
	}
	
	public synchronized void removeOverlay(Overlay o){
		overlays.remove(o);
	}
	
	/**
	 * Returns the live list; iterate it only while holding this controller's monitor, as drawMap
	 * does.
	 */
	public ArrayList<Overlay> getOverlays(){
		return overlays;
	}
	
	public int getMode(){
		return mode;
	}
	
	
	public synchronized void setTiltEnabled(boolean en)
	{
		tiltEnabled=en;
		if(tiltEnabled==false) tilt=0;
		notifyView();
	}
	
	public synchronized void setRotateEnabled(boolean en)
	{
		rotateEnabled=en;
		if(rotateEnabled==false) rotation=0f;
		notifyView();
	}

	public boolean isRotateEnabled()
	{
		return rotateEnabled;
	}
	
	
	private float pixelOffsetX=0;
	private float pixelOffsetY=0;
	public float tilt=0;
	private float zoom;
	private float rotation;
	private boolean tiltEnabled;
	private boolean rotateEnabled;

	private TouchHandler<Object> touchHandler=new TouchHandler<Object>(this,false);
	private GestureDetector gestureDetector;
	
	private GeoPoint center=new GeoPoint(0,0);
	private int mode=0;
	private float density =1.0f;
	
	public float getDensity(){
		return density;
	}
	
	public int displayFlags=0;
	public long lastUpdateTime=0;
	

	private TileSource tileSource;

	public TileSource getTileSource()
	{
		return tileSource;
	}

	public int getZoomLevel() {
        return tileSource.clampZoom(zoom);
    }
	
	public synchronized void setRotation(float r)
	{
		this.rotation=r;
		notifyView();
	}
	
	public float getRotation()
	{
		return rotation;
	}
	
	/**
	 * Clamps to the range from minZoom to two levels past maxZoom, then passes the integer level
	 * to the tile provider.
	 */
	public synchronized void setZoom(float val)
	{
		if(val<tileSource.minZoom)
		{
			this.zoom=tileSource.minZoom;
		}
		else if(val>tileSource.maxZoom+2)
		{
			this.zoom=tileSource.maxZoom+2;
		} else
		{
			this.zoom=val;
		}
		tileProvider.setZoom(getZoomLevel());
		notifyView();
	}
	
	
	/**
	 * Scale left over after the integer level: zoom 14.5 with getZoomLevel returning 14 gives
	 * 2^0.5, about 1.41.
	 */
	public float getZoomScale() {
		return (float) Math.pow(2.0, zoom+0-getZoomLevel());
	}
	
	public GeoPoint getCenter(GeoPoint in)
	{
		if(in==null) return new GeoPoint(center);
		in.set(center.getLatitude(),center.getLongitude());
		return in;
	}
	
	public float getZoom()
	{
		return zoom;
	}

	public synchronized void setCenter(GeoPoint center)
	{
		this.center.set(center.getLatitude(),center.getLongitude());
		notifyView();
	}
	
	public synchronized void moveTo(double lat, double lon,float zoom)
	{
		this.center.set(lat, lon);
		setZoom(zoom);
		notifyView();
	}


	private float savedZoom;
	private float savedRotation;
	private float savedTilt;
	private GeoPoint savedCenter=null;

	
	
	/**
	 * Reads view once into a local, so a concurrent clearController cannot null it between the
	 * check and the call.
	 */
	public void notifyView()
	{
		MapHost mv=view;
		if(mv!=null)
		{
			mv.requestRedraw();
		}

	}

	/**
	 * Copies the state under the monitor so the render thread works with one consistent set; note
	 * the field pairing, e.g. mapWidth receives zoom and mapHeight receives rotation.
	 */
	public synchronized MapProjector snapshot()
	{
        MapProjector ret = new MapProjector();
        ret.lat = center.getLatitude();
		ret.lng = center.getLongitude();
        ret.mapWidth = zoom;
        ret.mapHeight = rotation;
		ret.mapScale = pixelOffsetX;
		ret.mapRotation = pixelOffsetY;
        ret.mapTilt = tilt;
        ret.zoom = getZoomLevel();
        ret.angle =getZoomScale();

		ret.projection=this;
        return ret;
	}

    protected Bitmap offscreenBitmap = null;
    protected Canvas offscreenCanvas = null;
	public MapHost view=null;
	
	/**
	 * Rotates the screen delta into map orientation, divides it by density and zoom scale, adds it
	 * to the center in pixels and converts the result back into center. Rotation 90, offX 10, offY
	 * 0 at density 2 and scale 1 moves the center 5 pixels toward smaller y.
	 */
	public void scrollBy(float offX,float offY)
	{
		synchronized(this){
	    PointF ststR = tileSource.projectToPixel(center.getLatitude(), center.getLongitude(), zoom, null);
	    
	    // rotate the screen delta into map orientation
	    double sya = offX*Math.cos(rotation*Math.PI/180.0) + offY*Math.sin(rotation*Math.PI/180.0);
		double syo = -offX*Math.sin(rotation*Math.PI/180.0) + offY*Math.cos(rotation*Math.PI/180.0);
		
		sya/=density;
		syo/=density;
		
		float zoomScale=getZoomScale();
		
		sya/=zoomScale;
		syo/=zoomScale;

		ststR.x=(float)(ststR.x+sya);
		ststR.y=(float)(ststR.y+syo);
		
		tileSource.pixelToGeo(ststR.x,ststR.y,zoom,center);
		notifyView();
		}
	}
	//----------------------------------------------
	@Override
	public Object createState(PointerState ps) {
		return this;
	}

	@Override
	public void onInputEnd(Object transThis, PointerState ps) {
	}

	//----------------------------------------------
	private class GestureListener implements GestureDetector.OnGestureListener
	{

		@Override
		public boolean onDown(MotionEvent e)
		{
			return true;
		}

		@Override
		public void onShowPress(MotionEvent e)
		{
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			if(handleTap(e))
			{
				return true;
			}
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			// Overlays may consume the scroll; otherwise the map pans by the detector's distance
			// since the previous scroll event.
			if(handleScroll(e1,e2,distanceX,distanceY)) return true;
			
			scrollBy(distanceX,distanceY);
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e)
		{
			handleLongPress(e);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			return true;
		}

		
	}
	
	/**
	 * Overlays are asked in list order, and the first enabled one returning true ends the search;
	 * handleTap and handleLongPress follow the same rule.
	 */
	public synchronized boolean handleScroll(MotionEvent e1,MotionEvent e2,float dx,float dy){
		Iterator <Overlay> it	= this.overlays.iterator();
		while( it.hasNext())
		{
			Overlay ov = it.next();
			if (ov.isEnabled()) {
				if(ov.onScroll(e1, e2, dx, dy, this)) return true;
			}
		}	
		return false;
	}

	public synchronized boolean handleTap(MotionEvent e){
		Iterator <Overlay> it	= this.overlays.iterator();
		while( it.hasNext())
		{
			Overlay ov = it.next();
			if (ov.isEnabled()) {
				if(ov.onSingleTap(e, this)) return true;
			}
		}	
		return false;
	}

	public synchronized void handleLongPress(MotionEvent e){
		Iterator <Overlay> it	= this.overlays.iterator();
		while( it.hasNext())
		{
			Overlay ov = it.next();
			if (ov.isEnabled()) {
				if(ov.onLongPress(e, this)) return;
			}
		}
		return;
	}
	
	/**
	 * Mode 0 selects density 1 and any other value selects 2; the value is saved under the key the
	 * constructor reads, where 2 is also the default.
	 */
	public void setDensityMode(int densityMode, Context ctx)
	{
		if (densityMode == 0)
		{
			density = 1f;
		}
		else
		{
			density = 2;
		}

		SharedPreferences sp=ctx.getSharedPreferences("themap", Activity.MODE_PRIVATE);
		sp.edit().putFloat("density", density).commit();

		notifyView();

	}

	/**
	 * Turns off rotation and tilt, which resets both to 0, and passes the mode on to the attached
	 * host.
	 */
	public void setSimpleMode(boolean mode) {
		setRotateEnabled(!mode);
		setTiltEnabled(!mode);
		MapHost mv=view;
		if(mv!=null)
		{
			mv.setSimpleMode(mode);

		}
	}
}
