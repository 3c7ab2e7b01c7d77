/*
 * Contract for a grid adapter: column count, reorder permission, item move.
 */
package man.love.movie.maker.gridview;

public interface DynamicGridAdapterInterface {
    int getColumnCount();

    void reorderItems(int originalPosition, int newPosition);

    boolean canReorder(int position);

}
