/*
 * Drives the save flow end to end: the export dialog's default name, the file written to the save
 * directory, the MediaStore row and the detail screen that opens after saving. It also covers the
 * failure paths for an empty name and a missing AVC encoder, and checks that a picked filter and a
 * placed sticker reach the saving step. Every test starts from openClip(), a 20-frame 640x360 clip
 * at 10 fps, which is where expected values such as 2000 ms and 20 frames come from.
 */
package com.lordavia.shortvideoeditor.acts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaExtractor;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.VideoView;

import com.lordavia.R;
import com.lordavia.common.StorageDirs;
import com.lordavia.common.widget.LoadingDialog;
import com.lordavia.shortvideoeditor.panel.FilterPanel;
import com.lordavia.shortvideoeditor.panel.PasterPanel;
import com.lordavia.shortvideoeditor.player.VideoEditorPlayer;
import com.lordavia.shortvideoeditor.widget.ExportDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import standin.Device;
import standin.DeviceGles;

@RunWith(RobolectricTestRunner.class)
public class ExportTest extends EditorTest {

    @Test
    public void saveExportsTheEditedVideoAndShowsIt() throws Exception {
        VideoEditActivity activity = openClip();
        // Reverse is applied through the effects panel and confirmed, so the saved frames should
        // come out in reverse order.
        click(activity, R.id.effects);
        click(activity, R.id.reverse);
        click(activity, R.id.effects_save);

        click(activity, R.id.save);
        ExportDialog dialog = (ExportDialog) ShadowDialog.getLatestDialog();
        String name = ((EditText) shadowOf(dialog).getView()).getText().toString();
        // The suggested name has the shape year-month-day-hour-minute-second plus .mp4; the same
        // string is later used to find the saved file.
        assertTrue(name, name.matches("\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d\\.mp4"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        LoadingDialog loading = (LoadingDialog) ShadowDialog.getLatestDialog();
        // The editor finishes itself once export is done, and the loading dialog must have reached
        // 100 by then.
        idleUntil(activity::isFinishing);
        assertEquals(100, loading.getProgress());

        File saved = new File(StorageDirs.getSaveDir(activity), name);
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(saved.getPath());
        // Two tracks are expected because the source clip was made with stereo sound.
        assertEquals(2, extractor.getTrackCount());
        extractor.selectTrack(0);
        ByteBuffer frame = ByteBuffer.allocate(64);
        for (int i = 0; i < 20; i++) {
            int size = extractor.readSampleData(frame, 0);
            // Track 0's samples hold text that names their source frame, so after reverse, sample
            // i holds frame 19 - i; for example, the first sample reads "frame 0019". Timestamps
            // still rise by 100000 µs, the 10 fps spacing.
            assertEquals(String.format("frame %04d", 19 - i), new String(frame.array(), 0, size, StandardCharsets.US_ASCII));
            assertEquals(i * 100000L, extractor.getSampleTime());
            extractor.advance();
        }

        // The first content resolver insert records the video: its title comes from the app name
        // string, with an mp4 MIME type and 2000 ms for 20 frames at 10 fps.
        ContentValues row = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(activity.getString(R.string.app_name_common), row.getAsString(MediaStore.Video.Media.TITLE));
        assertEquals("video/mp4", row.getAsString(MediaStore.Video.Media.MIME_TYPE));
        assertEquals(2000, (int) row.getAsInteger(MediaStore.Video.Media.DURATION));

        // After saving, the editor starts VideoDetailActivity with the saved path and shows a
        // toast of that path followed by the success text.
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(saved.getPath(), detail.getStringExtra("EXTRA_VIDEO_PATH"));
        assertEquals(saved.getPath() + " " + activity.getString(R.string.save_succeed), ShadowToast.getTextOfLatestToast());

        // Builds the detail screen from the same intent, which must load that path into its
        // VideoView and start it.
        VideoDetailActivity detailActivity = Robolectric.buildActivity(VideoDetailActivity.class, detail).setup().get();
        ShadowVideoView video = shadowOf((VideoView) detailActivity.findViewById(R.id.detail_video));
        assertEquals(saved.getPath(), video.getVideoPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    public void cancelClosesTheDialogAndSavesNothing() throws Exception {
        VideoEditActivity activity = openClip();
        ExportDialog dialog = save(activity, AlertDialog.BUTTON_NEGATIVE);
        // The negative button closes the export dialog without showing another dialog or finishing
        // the editor, and nothing is written to the save directory.
        assertFalse(dialog.isShowing());
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        assertFalse(activity.isFinishing());
        assertEquals(0, StorageDirs.getSaveDir(activity).list().length);
    }

    @Test
    public void anEmptyNameFailsWithNoMediaStoreRowAndAGoodNameThenSaves() throws Exception {
        VideoEditActivity activity = openClip();
        click(activity, R.id.save);
        ExportDialog dialog = (ExportDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The failure toast is waited for rather than checked at once, since it can arrive after
        // the click returns.
        idleUntil(() -> activity.getString(R.string.save_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());

        // saveAndWait sets no name, so this second attempt relies on the default name in the newly
        // shown dialog; exactly one MediaStore row must result.
        saveAndWait(activity);
        assertEquals(1, shadowOf(activity.getContentResolver()).getInsertStatements().size());
    }

    @Test
    public void withoutAnAvcEncoderSavingFailsAndEditingGoesOn() throws Exception {
        VideoEditActivity activity = openClip();
        // Called after openClip, so the editor is already open and playing before saving starts.
        Device.listEncoders(false);
        save(activity, AlertDialog.BUTTON_POSITIVE);
        idleUntil(() -> activity.getString(R.string.save_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        // Whichever dialog was shown last must be closed once the failure has been reported.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void filterPickedIsDrawnWhenSaving() throws Exception {
        VideoEditActivity activity = openClip();
        click(activity, R.id.filter);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.in_container) instanceof FilterPanel);
        assertTrue(shown(activity, R.id.save));
        ViewGroup choices = activity.findViewById(R.id.filter_choices);
        // Child 1 is labelled "b", the second FilterType constant, which FilterTools.create turns
        // into a SmoothingFilter; the save button stays visible while the panel is open.
        assertEquals("b", ((android.widget.Button) choices.getChildAt(1)).getText().toString());
        choices.getChildAt(1).performClick();

        saveAndWait(activity);
        int passesWithQ = 0;
        boolean across = false;
        boolean down = false;
        // Keys in DeviceGles.uniforms are matched by their "/" plus uniform-name ending. Two keys
        // ending in "/Q" mean both smoothing passes set Q. The texel offsets must equal the ratio
        // 4 over the frame size, for example 4 / 640 = 0.00625 across and 4 / 360 ≈ 0.0111 down,
        // compared as exact floats.
        for (Map.Entry<String, Float> uniform : DeviceGles.uniforms.entrySet()) {
            passesWithQ += uniform.getKey().endsWith("/Q") ? 1 : 0;
            across |= uniform.getKey().endsWith("/texelWidthOffset") && uniform.getValue() == 4f / 640;
            down |= uniform.getKey().endsWith("/texelHeightOffset") && uniform.getValue() == 4f / 360;
        }
        assertEquals(2, passesWithQ);
        assertTrue(across && down);
    }

    @Test
    public void stickerShownIsKeptForSaving() throws Exception {
        VideoEditActivity activity = openClip();
        click(activity, R.id.paster);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.out_container) instanceof PasterPanel);
        ((ViewGroup) activity.findViewById(R.id.paster_choices)).getChildAt(0).performClick();
        ImageView paster = activity.findViewById(R.id.iv_paster);
        assertTrue(shown(activity, R.id.iv_paster));
        assertEquals(R.drawable.sticker_circle, shadowOf(paster.getDrawable()).getCreatedFromResId());

        click(activity, R.id.out_save);
        // out_save hides the overlay and brings back the edit menu, leaving the sticker name in
        // the player's private paster field, which is read through reflection before the save
        // runs.
        assertFalse(shown(activity, R.id.iv_paster));
        assertTrue(shown(activity, R.id.ll_edit_menu));
        Field sticker = VideoEditorPlayer.class.getDeclaredField("paster");
        sticker.setAccessible(true);
        assertEquals("sticker_circle", sticker.get(view(activity).getVideoEdotr()));
        saveAndWait(activity);
    }
}
