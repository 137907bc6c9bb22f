/*
 * Lists the supported output aspect ratios as width and height pairs, with 0:0 meaning the input
 * ratio is kept. toString gives the display text, and compare matches two constants by their pair.
 */
package net.lanvarel.teldaVan.streamer;

public enum AspectRatio {
    RATIO_KEEP_INPUT(0, 0),
    RATIO_16_9(16, 9),
    RATIO_4_3(4, 3),
    RATIO_1_1(1, 1),
    RATIO_9_16(9, 16),
    RATIO_3_4(3, 4);

    private int width;
    private int height;

    AspectRatio(int w, int h)
    {
        width = w;
        height= h;
    }

    @Override
    public final String toString()
    {
        // Each of the six constants matches one branch, so the null start value is returned only
        // for a pair outside them.
        String result=null;
        if (width==0 && height==0) {
            result = "Keep input aspect ratio";
        } else if (width==16 && height==9)
        {
            result = "16:9";
        } else if (width==9 && height==16)
        {
            result = "9:16";
        } else if (width==3 && height==4)
        {
            result = "3:4";
        } else if (width==4 && height==3)
        {
            result = "4:3";
        } else if (width==1 && height==1)
        {
            result = "1:1";
        }
        return result;
    }

    public final boolean compare(final AspectRatio b)
    {
        return width==b.width && height==b.height;
    }

}
