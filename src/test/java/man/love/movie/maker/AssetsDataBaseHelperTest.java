/*
 * Writes three picks and one crop through AssetsDataBaseHelper and reloads them with
 * getAllImageDetail. That method fills Utils.selectImageList and Utils.cropSelection rather than
 * returning them. The test then checks that after deleteAll the next load leaves both empty.
 */
package man.love.movie.maker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.Set;

import man.love.movie.maker.dbhelper.AssetsDataBaseHelper;
import man.love.movie.maker.object.ImageSelect;
import man.love.movie.maker.utils.Utils;

import static org.junit.Assert.assertEquals;

/** The screens only write the picks database (their tests check its rows); this reads it back. */
public class AssetsDataBaseHelperTest extends AppTestCase {

    @Test
    public void storedPicksReadBackInPositionOrderWithTheirEdits() throws Exception {
        AssetsDataBaseHelper db = new AssetsDataBaseHelper(RuntimeEnvironment.getApplication());
        db.addImageDetail(pick(7, 70, -1, 10));
        db.addImageDetail(pick(8, 80, 3, 0));
        db.addImageDetail(pick(9, 90, -1, 2));
        db.addCropDetail(3, "file:///edit.jpg");

        // The imgPos values 10, 0 and 2 come back as 0, 2, 10, so the order is numeric, not
        // insertion order or text order.
        db.getAllImageDetail();
        assertEquals(List.of("8 80 content://media/80 3 0", "9 90 content://media/90 -1 2", "7 70 content://media/70 -1 10"),
                readBack());
        // The crop is keyed by its cropIndex 3, the same value pick 8 carries.
        assertEquals(Map.of(3, Set.of("file:///edit.jpg")), Utils.cropSelection);

        db.deleteAll();
        // cropSelection lives only in memory, so it is cleared by hand. Staying empty after the
        // reload shows the crop rows were deleted too.
        Utils.cropSelection.clear();
        db.getAllImageDetail();
        assertEquals(List.of(), readBack());
        assertEquals(Map.of(), Utils.cropSelection);
    }

    private static ImageSelect pick(int indexId, int imgId, int cropIndex, int imgPos) {
        ImageSelect pick = new ImageSelect();
        pick.indexId = indexId;
        pick.imgId = imgId;
        pick.imgUri = "content://media/" + imgId;
        pick.cropIndex = cropIndex;
        pick.imgPos = imgPos;
        return pick;
    }

    /** Utils.selectImageList as "indexId imgId uri cropIndex imgPos", emptied for the next read. */
    private static List<String> readBack() {
        List<String> rows = Utils.selectImageList.stream()
                .map(p -> p.indexId + " " + p.imgId + " " + p.imgUri + " " + p.cropIndex + " " + p.imgPos).toList();
        // Clearing after each read stops the next load from adding to old entries.
        Utils.selectImageList.clear();
        return rows;
    }
}
