// Stand-in for the stickers library's StickerData: a sticker view and its index in the list.
package com.stickers;

public class StickerData {

    public SingleFingerView singlefview;
    public int index;

    public StickerData(SingleFingerView singlefview, int index) {
        this.singlefview = singlefview;
        this.index = index;
    }
}
