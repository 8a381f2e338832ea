package com.cyverix.app;

import android.media.MediaPlayer;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device's media decoder: Robolectric's ShadowMediaPlayer decodes nothing and reports a 0x0
 * video. This one reads the clip's frame size (tkhd box) and length (mvhd box) from its MP4 header when a
 * player is given the file, and plays it for that long.
 */
@Implements(MediaPlayer.class)
public class ShadowDecodingMediaPlayer extends ShadowMediaPlayer {

    @Override
    @Implementation
    protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        ByteBuffer clip = ByteBuffer.allocate((int) length);
        new FileInputStream(fd).getChannel().read(clip, offset);
        String boxes = new String(clip.array(), StandardCharsets.ISO_8859_1);
        // A tkhd box ends with the frame's width and height, each 16.16 fixed point.
        int tkhd = boxes.indexOf("tkhd") - 4;
        int end = tkhd + clip.getInt(tkhd);
        ReflectionHelpers.setField(ShadowMediaPlayer.class, this, "videoWidth", clip.getInt(end - 8) >> 16);
        ReflectionHelpers.setField(ShadowMediaPlayer.class, this, "videoHeight", clip.getInt(end - 4) >> 16);
        // mvhd (version 0): type, version and flags, two timestamps, then the timescale and the duration.
        int mvhd = boxes.indexOf("mvhd");
        // There is no version check, so only a version 0 mvhd reads right. A real decoder also
        // handles version 1.
        long millis = clip.getInt(mvhd + 20) * 1000L / clip.getInt(mvhd + 16);
        addMediaInfo(DataSource.toDataSource(fd, offset, length), new MediaInfo((int) millis, 0));
        super.setDataSource(fd, offset, length);
    }
}
