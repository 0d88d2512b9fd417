/*
 * Lets the controller drive either the canvas view or the GL view through one set of calls.
 */
package est.map.view;

import android.view.View;

public interface MapHost{
	public void requestRedraw();
	public void pause();
	public void resume();

	public void setController(MapController controller);
	public void clearController();
	public MapController getController();

	public View getYourSelf();

	public void setSimpleMode(boolean mode);
}
