/*
 * Holds one segment to extract: a name, a video path, start and end times and an audio flag, with
 * plain getters and setters. ServiceAudioProcessing reads the path and both times for each list
 * entry.
 */
package com.fenrevel.videotoaudioextractor;

public class VideoSegmentsDetails {
    String segName,vidPath;
    /**
     * ServiceAudioProcessing multiplies both times by 1000 before using them as grabber timestamps
     * in microseconds.
     */
    long startTime,endTime;
    boolean audioContains;

    public VideoSegmentsDetails(String segName, String vidPath, long startTime, long endTime, boolean audioContains) {

        this.segName = segName;
        this.vidPath = vidPath;
        this.startTime = startTime;
        this.endTime = endTime;
        this.audioContains=audioContains;
    }

    public String getVideoPath() {
        return vidPath;
    }

    public void setVideoPath(String videoPath) {
        this.vidPath = videoPath;
    }

    public String getSegmentName() {
        return segName;
    }

    public void setSegmentName(String segName) {
        this.segName = segName;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public boolean getAudioFlag() {
        return audioContains;
    }

    public void setAudioFlag(boolean audioContains) {
        this.audioContains = audioContains;
    }
}
