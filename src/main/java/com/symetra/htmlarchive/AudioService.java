package com.symetra.htmlarchive;

public class AudioService {
    /** The playback state that the audio broadcasts carry. */
    public enum PlaybackState {
        /**
         * Sent by name() as an intent extra, so renaming it changes the string sent.
         */
        Paused
    }
}
