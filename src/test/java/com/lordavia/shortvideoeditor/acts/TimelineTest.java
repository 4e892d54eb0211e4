/*
 * Drives the editor activity through its timeline edits (clip, reverse, flashback and speed) and
 * checks both the live preview and what saving or closing each panel leaves in the frame list.
 * Each test opens a clip with the inherited openClip and presses buttons by id. It then either
 * samples the player position with positionsUntilStopped, which ends once the play button shows
 * again, or reads the frame on screen with frameShown. Saved results are read back through
 * EditRulesTest.frameNumbers. The clip and flashback panels are looked up in out_container and the
 * speed panel in in_container.
 */
package com.lordavia.shortvideoeditor.acts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import com.lordavia.R;
import com.lordavia.common.widget.LoadingDialog;
import com.lordavia.shortvideoeditor.panel.ClipPanel;
import com.lordavia.shortvideoeditor.panel.FlashbackPanel;
import com.lordavia.shortvideoeditor.panel.SpeedPanel;
import com.lordavia.shortvideoeditor.player.EditRulesTest;
import com.lordavia.shortvideoeditor.player.VideoEditor;
import com.lordavia.shortvideoeditor.widget.VideoEditorView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class TimelineTest extends EditorTest {

    /**
     * Returns whichever fragment the activity's fragment manager holds in that container, or null
     * when the container is empty.
     */
    private static Fragment panelIn(VideoEditActivity activity, int containerId) {
        return activity.getFragmentManager().findFragmentById(containerId);
    }

    private static void pickRange(VideoEditActivity activity, int start, int end) {
        ((SeekBar) activity.findViewById(R.id.range_end)).setProgress(end);
        ((SeekBar) activity.findViewById(R.id.range_start)).setProgress(start);
    }

    /** The positions the player reports until the play button shows again. */
    private static List<Integer> positionsUntilStopped(VideoEditActivity activity) throws Exception {
        // The condition below records a position only when it is above zero and differs from the
        // last one kept, so the start position and repeats while idling are dropped; a jump back
        // to an earlier value is still recorded.
        List<Integer> positions = new ArrayList<>();
        VideoEditor videoEditor = view(activity).getVideoEdotr();
        idleUntil(() -> {
            int position = videoEditor.getPosition();
            if (position > 0 && (positions.isEmpty() || positions.get(positions.size() - 1) != position)) {
                positions.add(position);
            }
            // The wait ends when the play button is visible again, which is how playback stopping
            // shows in the UI.
            return shown(activity, R.id.ivPlay);
        });
        return positions;
    }

    /** The number of the frame the video shows now. */
    private static int frameShown(VideoEditorView videoView) {
        // Parses the number after the first six characters of what Device last recorded as shown
        // on screen, matching the "frame 000" content checked elsewhere.
        return Integer.parseInt(new String(Device.shown.get(screen)).substring(6));
    }

    @Test
    public void clipPlaysThePickedRangeAndSaveTrimsToIt() throws Exception {
        // The opened clip has 20 frames at 100 ms each, so the range 500 to 1500 ms covers frames
        // 5 to 14.
        VideoEditActivity activity = openClip();
        VideoEditorView videoView = view(activity);
        idleUntil(() -> shown(activity, R.id.ivPlay));

        click(activity, R.id.clip);
        assertTrue(panelIn(activity, R.id.out_container) instanceof ClipPanel);
        // Opening the clip panel stops playback, so the range can be picked on a paused video.
        assertFalse(videoView.isPlaying());
        pickRange(activity, 500, 1500);

        click(activity, R.id.ivPlay);
        List<Integer> positions = positionsUntilStopped(activity);
        // The end of stream reports the position of the first frame past the range.
        assertTrue(positions.toString(), positions.get(0) >= 500 && positions.get(positions.size() - 1) <= 1500);

        click(activity, R.id.out_save);
        // 1500 - 500 = 1000 ms, ten frames of 100 ms each, numbered 5 to 14 as listed next.
        assertEquals(1000, videoView.getDuration());
        assertEquals(List.of(5, 6, 7, 8, 9, 10, 11, 12, 13, 14), EditRulesTest.frameNumbers(videoView.getVideoEdotr()));
        assertTrue(shown(activity, R.id.ll_edit_menu));
        // After saving, the menu returns and playback starts again on the trimmed list.
        idleUntil(() -> videoView.getVideoEdotr().getPosition() > 0);
    }

    @Test
    public void closingTheClipPanelLiftsThePlayLimit() throws Exception {
        VideoEditActivity activity = openClip();
        idleUntil(() -> shown(activity, R.id.ivPlay));
        click(activity, R.id.clip);
        pickRange(activity, 0, 500);
        click(activity, R.id.out_close);
        assertTrue(shown(activity, R.id.ll_edit_menu));

        click(activity, R.id.ivPlay);
        List<Integer> positions = positionsUntilStopped(activity);
        // Without the 500 ms limit, playback runs on to the clip's last frame, which starts at
        // 1900 ms, so the last position reaches at least 1800.
        assertTrue(positions.toString(), positions.get(positions.size() - 1) >= 1800);
    }

    @Test
    public void reversePlaysBackwardsSaveBakesItAndCloseTurnsItOff() throws Exception {
        VideoEditActivity activity = openClip();
        VideoEditorView videoView = view(activity);
        click(activity, R.id.effects);
        click(activity, R.id.reverse);
        assertTrue(activity.findViewById(R.id.reverse).isSelected());
        // Each 300 ms idle spans about three 100 ms frames, enough for the shown frame number to
        // change between the two reads.
        idleFor(300);
        int earlier = frameShown(videoView);
        idleFor(300);
        assertTrue(frameShown(videoView) < earlier);
        // Tapped again, reverse is off and the video plays forwards.
        click(activity, R.id.reverse);
        assertFalse(activity.findViewById(R.id.reverse).isSelected());
        idleFor(300);
        earlier = frameShown(videoView);
        idleFor(300);
        assertTrue(frameShown(videoView) > earlier);
        click(activity, R.id.reverse);

        click(activity, R.id.effects_save);
        // Saving bakes the reverse into the frame list and clears the button's selected state, so
        // the first stored frame becomes 19, the last of the 20.
        assertFalse(activity.findViewById(R.id.reverse).isSelected());
        assertFalse(shown(activity, R.id.ll_effects));
        assertEquals(19, (int) EditRulesTest.frameNumbers(videoView.getVideoEdotr()).get(0));

        click(activity, R.id.effects);
        click(activity, R.id.reverse);
        // Closing after a fresh tap on reverse discards that tap, so the baked list is not
        // reversed a second time.
        click(activity, R.id.effects_close);
        assertFalse(activity.findViewById(R.id.reverse).isSelected());
        idleFor(300);
        earlier = frameShown(videoView);
        idleFor(300);
        // The baked reverse plays forwards through its list, that is from frame 19 down.
        assertTrue(frameShown(videoView) < earlier);
        assertEquals(19, (int) EditRulesTest.frameNumbers(videoView.getVideoEdotr()).get(0));
    }

    @Test
    public void flashbackPreviewsTheRepeatAndSaveBakesIt() throws Exception {
        // openClip(30) opens a 30-frame clip, 3000 ms at 100 ms per frame.
        VideoEditActivity activity = openClip(30);
        VideoEditorView videoView = view(activity);
        click(activity, R.id.effects);
        click(activity, R.id.flashback);
        assertTrue(panelIn(activity, R.id.out_container) instanceof FlashbackPanel);
        idleUntil(() -> shown(activity, R.id.ivPlay));
        pickRange(activity, 1000, 1500);

        click(activity, R.id.ivPlay);
        List<Integer> positions = positionsUntilStopped(activity);
        // Counts the drops in the sampled positions; the preview plays the range three times, so
        // it jumps back exactly twice.
        int jumpsBack = 0;
        for (int i = 1; i < positions.size(); i++) {
            jumpsBack += positions.get(i) < positions.get(i - 1) ? 1 : 0;
        }
        assertEquals(positions.toString(), 2, jumpsBack);

        click(activity, R.id.out_save);
        // The range ends with the frame at 1500 ms, as the preview repeats it.
        List<Integer> expected = new ArrayList<>();
        // Frames 0 to 15, then 10 to 15 twice more, then 16 to 29: 16 + 6 + 6 + 14 = 42 frames.
        for (int[] run : new int[][] {{0, 15}, {10, 15}, {10, 15}, {16, 29}}) {
            for (int i = run[0]; i <= run[1]; i++) {
                expected.add(i);
            }
        }
        assertEquals(expected, EditRulesTest.frameNumbers(videoView.getVideoEdotr()));
        // 42 frames of 100 ms each give 4200 ms.
        assertEquals(4200, videoView.getDuration());
        assertTrue(shown(activity, R.id.ll_edit_menu));
    }

    @Test
    public void leavingFlashbackEndsTheRepeat() throws Exception {
        VideoEditActivity activity = openClip();
        click(activity, R.id.effects);
        click(activity, R.id.flashback);
        idleUntil(() -> shown(activity, R.id.ivPlay));
        pickRange(activity, 500, 1000);
        click(activity, R.id.ivPlay);
        // The panel is closed while the flashback preview is playing, so from here the positions
        // must only rise.
        click(activity, R.id.out_close);

        List<Integer> positions = positionsUntilStopped(activity);
        for (int i = 1; i < positions.size(); i++) {
            assertTrue(positions.toString(), positions.get(i) > positions.get(i - 1));
        }
    }

    @Test
    public void speedPreviewsSaveAppliesAndCloseCancels() throws Exception {
        VideoEditActivity activity = openClip();
        VideoEditorView videoView = view(activity);
        click(activity, R.id.effects);
        click(activity, R.id.speedUp);
        Fragment panel = panelIn(activity, R.id.in_container);
        assertTrue(panel instanceof SpeedPanel);

        ViewGroup choices = activity.findViewById(R.id.speed_choices);
        // The speed panel offers six choices; index 2 is the 2× button.
        assertEquals(6, choices.getChildCount());
        Button twice = (Button) choices.getChildAt(2);
        assertEquals("2×", twice.getText().toString());
        twice.performClick();
        long start = System.currentTimeMillis();
        idleUntil(() -> videoView.getVideoEdotr().getPosition() >= 1800);
        // 900 ms at 2x, 1800 ms at 1x; the rest is room for the reopen on a slow machine.
        assertTrue(System.currentTimeMillis() - start < 1500);

        click(activity, R.id.in_save);
        LoadingDialog loading = (LoadingDialog) ShadowDialog.getLatestDialog();
        idleUntil(() -> !shown(activity, R.id.ll_in_bottom));
        // The saved speed change reports its progress through the loading dialog, which reaches
        // 100 once the inner bar has closed.
        assertEquals(100, loading.getProgress());
        assertEquals(1000, videoView.getDuration());
        // At 2× the 2000 ms clip lasts 1000 ms and frames sit 50 000 µs apart instead of 100 000.
        assertEquals(50000, videoView.getVideoEdotr().getVideoFrames().get(1).timeUs);

        click(activity, R.id.effects);
        click(activity, R.id.speedUp);
        ((Button) ((ViewGroup) activity.findViewById(R.id.speed_choices)).getChildAt(3)).performClick();
        click(activity, R.id.in_close);
        assertFalse(shown(activity, R.id.ll_in_bottom));
        // Timed from the reopen: until then the position is the one the 4x preview left.
        idleUntil(() -> videoView.getVideoEdotr().getPosition() == 0);
        start = System.currentTimeMillis();
        idleUntil(() -> videoView.getVideoEdotr().getPosition() >= 600);
        // At 1× reaching 600 ms takes about 600 ms; the 450 ms bound shows the cancelled 4× no
        // longer applies.
        assertTrue(System.currentTimeMillis() - start >= 450);
    }
}
