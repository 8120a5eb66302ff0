/**
 * Receives a region's bounds, index, column, selection flag and type code.
 */
public interface RegionListener
{
   public void onRegionChanged(int x, int y, int width, int height, int index, int column, boolean selected,
         int type);
}
