/*
 * Holds the map's balloon overlays and acts as a single overlay. It forwards draws and taps to
 * each of them while holding a lock on the list. The list stays sorted with unselected overlays
 * first, so selected ones are drawn last, on top. After a tap at most one overlay stays selected.
 * Whether it was the location or which car, by id, is remembered, so overlays added or replaced
 * later are selected again when they match.
 */
package est.taxi.android.ui.balloon;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;

import est.map.view.MapController;
import est.map.view.MapProjector;
import est.map.view.Overlay;
import est.taxi.android.json.MapCarInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class OverlayManager extends Overlay {
    private final ArrayList<BaseOverlay> overlays = new ArrayList<>();
    /**
     * The remembered selection is kept apart from the overlay objects so it outlives them when
     * they are rebuilt. selectedCarId is 0 when no car is selected.
     */
    private boolean locationSelected = false;
    private boolean carSelected = false;
    private long selectedCarId;
    /**
     * False sorts before true, so selected overlays move to the end. Collections.sort is stable,
     * so all other overlays keep their order.
     */
    private Comparator<BaseOverlay> selectionOrder = new Comparator() {
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareOverlays((BaseOverlay) lhs, (BaseOverlay) rhs);
        }

        public int compareOverlays(BaseOverlay lhs, BaseOverlay rhs){
            return Boolean.valueOf(lhs.isSelected()).compareTo(rhs.isSelected());
        }
    };

    @Override
    public void draw(Canvas canvas, MapProjector projector) {
        synchronized (overlays) {
            for (BaseOverlay overlay : overlays) {
                overlay.draw(canvas, projector);
            }
        }
    }

    @Override
    public void drawClipped(Canvas canvas, MapProjector projector, Rect clipRect) {
        synchronized (overlays) {
            for (BaseOverlay overlay : overlays) {
                overlay.drawClipped(canvas, projector, clipRect);
            }
        }
    }

    @Override
    public boolean onSingleTap(MotionEvent e, MapController controller) {
        synchronized (overlays) {
            for (BaseOverlay overlay : overlays) {
                // Each overlay tests the tap itself and selects or deselects itself, so several
                // may be selected at this point.
                overlay.onSingleTap(e, controller);
            }

            Collections.sort(overlays, selectionOrder);

            // keep only the topmost selected overlay selected
            int selectedCountFound = 0;
            // Walks from the end, so the last selected overlay in sorted order keeps its selection
            // and the others are deselected.
            for(int i = overlays.size() - 1; i >= 0; i--){
                if(overlays.get(i).isSelected()){
                    if(selectedCountFound == 0){
                        selectedCountFound++;

                        if(overlays.get(i) instanceof LocationOverlay){
                            locationSelected = true;
                            carSelected = false;
                            selectedCarId = 0;
                        } else if(overlays.get(i) instanceof CarOverlay){
                            locationSelected = false;
                            carSelected = true;
                            selectedCarId = ((CarOverlay) overlays.get(i)).getCar().getCarId();
                        }else{
                            locationSelected = false;
                            carSelected = false;
                            selectedCarId = 0;
                        }
                    }else{
                        overlays.get(i).setSelected(false);
                    }
                }
            }

            if(selectedCountFound == 0){
                locationSelected = false;
                carSelected = false;
                selectedCarId = 0;
            }
        }
        // Returns false whatever was hit.
        return false;
    }

    public void addOverlay(BaseOverlay overlay){
        synchronized (overlays) {
            overlays.add(overlay);
            // Selection is restored before sorting so that a reselected overlay lands at the end.
            this.updateSelection(overlay);
            Collections.sort(overlays, selectionOrder);
        }
    }

    private void updateSelection(BaseOverlay overlay){
        if(locationSelected && overlay instanceof LocationOverlay){
            overlay.setSelected(true);
        } else if(carSelected && overlay instanceof CarOverlay){
            // Cars match by id, so a new overlay for the selected car becomes selected.
            if(((CarOverlay)overlay).getCar().getCarId() == selectedCarId){
                overlay.setSelected(true);
            }
        }
    }

    /**
     * Clears only the remembered id; an overlay already selected stays selected.
     */
    public void clearSelectionFor(MapCarInfo car){
        if(carSelected){
            if(car.getCarId() == selectedCarId){
                carSelected = false;
                selectedCarId = 0;
            }
        }
    }

    public void clearOverlays(){
        synchronized (overlays) {
            for(BaseOverlay o : overlays){
            }
            overlays.clear();
        }
    }

    /**
     * Replaces the location overlay with the new one, if there is any,
     * or simply adds the new overlay.
     * */
    public void replaceLocationOverlay(BaseOverlay newOverlay) {
        synchronized (overlays) {
            for(Overlay o : overlays){
                if(o instanceof LocationOverlay){
                    // The break right after the removal means the loop's iterator is not used
                    // again once the list has changed.
                    overlays.remove(o);
                    break;
                }
            }

            // Selection is set before the add and sort so the new overlay takes its place among
            // the selected ones.
            this.updateSelection(newOverlay);
            overlays.add(newOverlay);
            Collections.sort(overlays, selectionOrder);

        }
    }

    public int size() {
        return overlays.size();
    }
}
