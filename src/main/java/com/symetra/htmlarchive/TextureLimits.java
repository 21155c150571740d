package com.symetra.htmlarchive;

/** The largest bitmap the hardware canvas takes, as MaxTextureSizeLinearLayout records it. */
public final class TextureLimits {
    /**
     * Static and shared app-wide. Both are 0 until a hardware-accelerated draw sets them.
     */
    public static int maxTextureWidth;
    public static int maxTextureHeight;

    private TextureLimits() {
    }
}
