/*
 * Presents a map controller on an OpenGL surface view and keeps a two-way link by setting the
 * controller's view field to this view; touches, animation start and end, redraw requests and
 * pause and resume pass through to the controller or the GL surface.
 */
package est.map.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.View;

public class EstMapViewGL extends GLSurfaceView implements MapHost
{

	protected EstMapViewGL(Context context){
		super(context);
		}

	@Override
	public void setController(MapController controller)
	{
		// Unlinks any earlier controller so it no longer refers to this view; the argument must be
		// non-null.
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

	private MapController controller;

	@Override
	protected void onAnimationStart() {
		// Both animation callbacks assume a controller is set.
		controller.beginAnimation();
		super.onAnimationStart();
	}

	@Override
	protected void onAnimationEnd() {
		clearAnimation();
		controller.endAnimation();
		super.onAnimationEnd();
	}

	@Override
	public void requestRedraw() {
		requestRender();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// With no controller, touches are reported as unhandled.
		if (controller != null) return controller. handleTouch(ev);
		return false;
	}

	@Override
	public void pause() {
		// Pauses the GL render thread.
		super.onPause();
	}
	@Override
	public void resume() {
		super.onResume();
	}

    @Override
    public View getYourSelf() {
        return this;
    }

	@Override
	public void setSimpleMode(boolean mode) {
	}

}
