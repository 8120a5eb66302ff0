/**
 * Callback giving a rectangle within a layer and its size.
 */
public interface RegionListener
{
   public void onRegionChanged(int x, int y, int width, int height, int layerWidth, int layerHeight, boolean redraw,
         int tag);
}
