package com.fenrevel.videotoaudioextractor.mycreations;

/**
 * One exported audio file as the media store lists it: its path and its duration in ms.
 */
public class MediaItem {
    private final String path;
    private final long duration;

    public MediaItem(String path, long duration) {
        this.path = path;
        this.duration = duration;
    }

    public String getPath() {
        return path;
    }

    public long getDuration() {
        return duration;
    }
}
