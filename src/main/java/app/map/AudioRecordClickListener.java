/*
 * Toggles voice-note recording for one marker on each click of the mic button, and the shared
 * recording flag decides whether a click starts or stops. Starting points the app-wide recorder at
 * a .3gp file named after the marker, reconfigures its MediaRecorder and locks the title and
 * description fields. Stopping asks the recorder to finish and unlocks the fields. Outcomes are
 * reported as EventBus toast and label events.
 */
package app.map;

import app.ui.AppManager;
import app.sync.SyncScheduler;
import org.greenrobot.eventbus.EventBus;
import app.compat.FontCompatBase;
import androidx.core.content.ContextCompat;
import com.ralmerel.fieldmate.R;

import android.media.MediaRecorder;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AudioRecordClickListener implements View.OnClickListener {
	public final MarkerManager owner;
	/**
	 * Passed in by the caller so that the listener and the caller agree on whether a take is in
	 * progress. It is set to true before the recorder is touched.
	 */
	public final AtomicBoolean recording;
	public final String fileName;
	public final ImageView icon;
	public final EditText titleInput;
	public final String titleHint;
	public final EditText descInput;
	public final String titleIdleHint;
	public final String descIdleHint;

	public AudioRecordClickListener( final MarkerManager owner, final AtomicBoolean recording, final String fileName, final ImageView icon, final EditText titleInput, final String titleHint,
									 final EditText descInput, final String titleIdleHint, final String descIdleHint) {
		super();
		this.owner = owner;
		this.recording = recording;
		this.fileName = fileName;
		this.icon = icon;
		this.titleInput = titleInput;
		this.titleHint = titleHint;
		this.descInput = descInput;
		this.titleIdleHint = titleIdleHint;
		this.descIdleHint = descIdleHint;
	}

	@Override
	public final void onClick( final View button) {
		if (!recording.get()) {
			// Start a new recording for the marker's file name.
			recording.set(true);

			// The path is storage path 4 plus the marker name plus .3gp, which is the same file
			// MapExporter.readRecording looks up when exporting.
			final File audioFile = new File(owner.storage.getPath(4) +
					"/" + fileName + ".3gp");
			final SyncScheduler audioRecorder = AppManager.instance.audioRecorder;
			boolean started;

			// Locks the app-wide recorder so that code synchronizing on it cannot reconfigure it
			// while this setup is running.
			synchronized (audioRecorder) {
				try {
					audioRecorder.outputFile = audioFile;
					// Any earlier take is ended before the reset. Source, format, encoder, file,
					// prepare, then start is the call sequence MediaRecorder requires, and a call
					// out of that order throws.
					audioRecorder.stopRecording();
					((MediaRecorder) audioRecorder.mediaRecorder).reset();
					((MediaRecorder) audioRecorder.mediaRecorder).setAudioSource(MediaRecorder.AudioSource.MIC);
					((MediaRecorder) audioRecorder.mediaRecorder).setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
					((MediaRecorder) audioRecorder.mediaRecorder).setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
					((MediaRecorder) audioRecorder.mediaRecorder).setOutputFile((File) audioRecorder.outputFile);
					((MediaRecorder) audioRecorder.mediaRecorder).prepare();
					((MediaRecorder) audioRecorder.mediaRecorder).start();
					audioRecorder.recording = true;
					started = true;
				} catch (Exception e) {
					// MediaRecorder reports a denied microphone permission with this exact
					// message, so only that case gets a specific toast. Every failure still ends
					// with started set to false.
					if (Objects.equals(e.getMessage(), "setAudioSource failed.")) {
						Toast.makeText(AppManager.instance.appService, FontCompatBase.translateString(
								"Error: Check microphone permissions"), Toast.LENGTH_SHORT).show();
					}

					e.printStackTrace();
					started = false;
				}
			}

			if (started) {
				EventBus.getDefault().post(new ToastMessage(FontCompatBase.translateString(
						"Started recording"), 1500));
			} else {
				EventBus.getDefault().post(new CountedLabel(FontCompatBase.translateString(
						"Error: Failed to start recording"), 0));
			}

			icon.setImageDrawable(ContextCompat.getDrawable(owner.context, R.drawable.mic_recording));
			titleInput.setEnabled(false);
			titleInput.setHint(titleHint);
			descInput.setEnabled(false);
			descInput.setHint(titleHint);
		} else {
			// A non-null result means the take was saved, and disabling the icon keeps that single
			// recording for the marker. A null result returns to the idle icon so that the user
			// can try again.
			if (AppManager.instance.audioRecorder.stopRecording() != null) {
				icon.setImageDrawable(ContextCompat.getDrawable(owner.context, R.drawable.mic_done));
				icon.setEnabled(false);
				titleInput.setEnabled(true);
				titleInput.setHint(titleIdleHint);
				descInput.setEnabled(true);
				descInput.setHint(descIdleHint);
				recording.set(false);
				EventBus.getDefault().post(new ToastMessage(FontCompatBase.translateString(
						"Recording done"), 1500));
			} else {
				icon.setImageDrawable(ContextCompat.getDrawable(owner.context, R.drawable.mic_idle));
				titleInput.setEnabled(true);
				titleInput.setHint(titleIdleHint);
				descInput.setEnabled(true);
				descInput.setHint(descIdleHint);
				recording.set(false);
				EventBus.getDefault().post(new CountedLabel(FontCompatBase.translateString(
						"Error: Recording failed"), 0));
			}
		}
	}
}
