/*
 * Lists the edit operations on the loaded source: trim, reverse, loop ranges, speed, audio merge,
 * appending clips with commit or cancel, paster and export. The long operations report progress
 * through a DataSource and may throw. Callers reach the implementation through VideoEditorView's
 * getVideoEdotr, which returns its VideoEditorPlayer.
 */
package com.lordavia.shortvideoeditor.player;

import android.media.MediaFormat;

import com.lordavia.shortvideoeditor.exception.EditException;

import java.io.File;
import java.io.IOException;
import java.util.List;

public interface VideoEditor {

    String getSourcePath();

    void trim(int leftValue, int rightValue);

    void setReversed(boolean yes);

    void applyReverse();

    void setLoopRange(int start, int end);

    void cutLoopRange(int start, int end);

    void setSpeed(float speed);

    void applySpeed(DataSource listen) throws IOException;

    void mergeAudio(String audioPath, float videoVolume, float inputFileVolume, DataSource listen) throws EditException, IOException;

    void appendClip(String videoPath, DataSource listen) throws Exception;

    void commitJoint();

    void cancelJoint();

    MediaFormat getVideoFormat();

    List<FrameInfo> getVideoFrames();

    String getVideoPath();

    void setPaster(String paster);

    String export(DataSource listen, File filterOutputFile) throws Exception;

    int getPosition();
}
