/*
 * Wraps an integer of flag bits, FLAG_NONE by default, that setFlags can replace at any time.
 * getVersion and toString report the fixed version number, 1.
 */
package net.lanvarel.teldaVan.streamer;

public class DeviceProperties {
    private int mFlags;

    public final static int VERSION = 1;
    public final static int FLAG_NONE = 0x0000;
    /**
     * Each flag is a separate bit, so flags combine with bitwise OR; 0x0003 holds both.
     */
    public final static int FLAG_VENC_VU = 0x0001;
    public final static int FLAG_VENC_2K = 0x0002;

    public DeviceProperties() {
        mFlags = FLAG_NONE;
    }

    public DeviceProperties(final int v) {
        mFlags = v;
    }

    public int getFlags() {
        return mFlags;
    }

    public void setFlags(int flags){
        this.mFlags = flags;
    }

    @Override
    public String toString() {
        return "Version: "+VERSION+" Value: "+mFlags;
    }

    public int getVersion(){
        return VERSION;
    }
}
