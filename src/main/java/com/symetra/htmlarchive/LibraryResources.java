package com.symetra.htmlarchive;

/** The resources the custom views read. */
public final class LibraryResources {
    public static final class styleable {
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
