/*
 * Base map layer whose drawing hooks do nothing and whose event hooks return false. A subclass
 * overrides only what it needs, and events it does not handle pass on to the next overlay.
 */
package est.map.view;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;

public class Overlay
{
	private boolean enabled=true;
	public Overlay(){
	}
	
	public boolean isEnabled()
	{
		return enabled;
	}
	
	public void draw(Canvas canvas,MapProjector proj)
	{
	}
	
	public void drawClipped(Canvas canvas,MapProjector proj,Rect screenClip)
	{
	}
	
	public boolean onScroll(MotionEvent e1,MotionEvent e2,float dx,float dy,MapController ctrl)
	{
		return false;
	}
	
	public boolean onSingleTap(MotionEvent e,MapController ctrl)
	{
		return false;
	}
	
	public boolean onLongPress(MotionEvent e,MapController ctrl)
	{
		return false;
	}
}
