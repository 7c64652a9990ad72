/*
 * Drives the quick settings volume panel: a seek bar bound to the music stream volume, plus a
 * player section with previous, next and play/pause buttons and track text. initViews must run
 * with the inflated panel before anything else, since it finds every view the other methods use
 * and creates the QSSeekBarVolumizer. The host MainScreen, which must be the context given to the
 * constructor, holds the playback service that the buttons and state queries call. Player
 * broadcasts passed to handleIntent update the track text, the button image, the buffering spinner
 * and whether the section shows; onActivityStop releases the volume observer.
 */
package com.torvolor.otter;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.preference.Preference;
import android.preference.VolumePreference;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

public class VolumePrefHelper extends VolumePreference implements
		View.OnClickListener, View.OnKeyListener {
	private static final String TAG = VolumePrefHelper.class.getSimpleName();

	private TextView mediaContentTrackAlbum, mediaContentArtist;
	ViewGroup mSeekBarGroup;
	ViewGroup mPlaybackControlGroup;
	private SeekBar seek;
	private Context mContext;
	private QSSeekBarVolumizer mSeekBarVolumizer;
	private MainScreen mScreen;

	public VolumePrefHelper(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		// The cast requires a MainScreen as the context; any other context throws
		// ClassCastException here.
		this.mScreen = (MainScreen) mContext;
	}

	public void initViews(View v) {
		mSeekBarGroup = (ViewGroup) v.findViewById(R.id.seekbar_group);
		seek = (SeekBar) v.findViewById(R.id.seek_volume);
		// Volume keys reach onKey through the focused volume bar.
		seek.setOnKeyListener(this);
		seek.requestFocus();

		mPlaybackControlGroup = (ViewGroup) v
				.findViewById(R.id.mediaplay_group);
		// Creating the volumizer sets the bar's range and position from the music stream and
		// starts watching the stored volume setting.
		mSeekBarVolumizer = new QSSeekBarVolumizer(mContext, seek,
				AudioManager.STREAM_MUSIC);

		// should provide the way by which even inner seekbar of volume can
		// handle the events
		mSeekBarGroup.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touches anywhere in the group go to the bar, so a tap beside it still moves it;
				// returning true claims the whole gesture for the bar.
				seek.dispatchTouchEvent(event);
				return true;
			}
		});

		// Now, position music player in place
		handleMediaControlNotifications(mPlaybackControlGroup);
		// The section starts visible only while the audio system reports music playing; later
		// broadcasts may show or hide it.
		mPlaybackControlGroup.setVisibility(isMusicActive() ? View.VISIBLE
				: View.GONE);

		// Both text views are found inside handleMediaControlNotifications, so these listeners
		// depend on that call coming first.
		mediaContentTrackAlbum.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean handled = false;
				// Acting on the down event alone opens the player once per touch, not again for
				// the move and up events that follow.
				if (event != null && event.getAction() == MotionEvent.ACTION_DOWN) {
					BackToMusic();
					handled = true;
				}

				return handled;
			}
		});

		mediaContentArtist.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean handled = false;
				if (event != null && event.getAction() == MotionEvent.ACTION_DOWN) {
					BackToMusic();
					handled = true;
				}

				return handled;
			}
		});
	}

	/**
	 * Starts the player's activity with an extra asking it to show its now-playing screen.
	 */
	private void BackToMusic()
	{
		Intent intent = new Intent();
		intent.setAction("com.amazon.mp3.action.EXTERNAL_EVENT");
		intent.putExtra("com.amazon.mp3.extra.EXTERNAL_EVENT_TYPE",
		"com.amazon.mp3.type.SHOW_NOW_PLAYING");
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		mContext.startActivity(intent);
	}

	private void handleMediaControlNotifications(ViewGroup playGroup) {
		View btn = playGroup.findViewById(R.id.media_prev);
		btn.setOnClickListener(this);

		btn = playGroup.findViewById(R.id.media_next);
		btn.setOnClickListener(this);

		btn = playGroup.findViewById(R.id.media_play_pause);
		btn.setOnClickListener(this);

		// The button image is set from the service's state at once, before any play-state
		// broadcast arrives.
		updatePlayPauseButton((ImageView) btn);
		mediaContentTrackAlbum = (TextView) playGroup
				.findViewById(R.id.media_track_album);
		mediaContentArtist = (TextView) playGroup.findViewById(R.id.media_artist);

	}

	/**
	 * visible false uses INVISIBLE rather than GONE, so the row keeps its layout.
	 */
	private void showPlayButton(boolean visible) {
		ImageView imageView = (ImageView) mPlaybackControlGroup
				.findViewById(R.id.media_play_pause);

		updateButtonPlay(imageView);
		imageView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	private void showPauseButton(boolean visible) {
		ImageView imageView = (ImageView) mPlaybackControlGroup
				.findViewById(R.id.media_play_pause);

		updateButtonPause(imageView);
		imageView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	private void updateButtonPause(ImageView imageView) {
		imageView.setImageResource(R.drawable.pause);
	}

	private void updateButtonPlay(ImageView imageView) {
		imageView.setImageResource(R.drawable.play);
	}


	/**
	 * Shows the pause image while the playback service is playing, the play
	 * image otherwise.
	 */

	private void updatePlayPauseButton(ImageView imageView) {

		// A missing screen or service and a failed remote call all fall back to the play image, so
		// pause shows only when playback is confirmed.
		try {
			if (mScreen != null && mScreen.mPlaybackSvc != null
					&& mScreen.mPlaybackSvc.isPlaying())
				updateButtonPause(imageView);
			else
				updateButtonPlay(imageView);
		} catch (RemoteException e) {
			updateButtonPlay(imageView);
		}
	}

	private boolean isMusicActive() {

		AudioManager mgr = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
		return mgr.isMusicActive();
	}

	private void showHidePlaybackControlGroup(boolean visible) {
		mPlaybackControlGroup.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Filled from a play-state broadcast; both default to 0 when the extra is absent.
	 */
	private int mCurrentState;
	private int mPreviousState;

	public void handleIntent(Intent intent) {

		String action = intent.getAction();
		Bundle extras = intent.getExtras();

		if (action.equals("com.amazon.mp3.metachanged")) {
			String artistName = extras.getString("com.amazon.mp3.artist");
			String albumName = extras.getString("com.amazon.mp3.album");
			String trackName = extras.getString("com.amazon.mp3.track");

			updateTrackInfo(trackName, artistName, albumName);
			// The track text is rewritten even when all three names are absent, which blanks it,
			// and then the whole section is hidden.
			if (artistName == null && albumName == null && trackName == null) {
				showHidePlaybackControlGroup(false);
			}

		} else if (action.equals("com.amazon.mp3.playstatechanged")) {
			mCurrentState = intent.getIntExtra(
					"com.amazon.mp3.playstate", 0);
			mPreviousState = intent.getIntExtra("com.amazon.mp3.previous_playstate",
					0);

			// States 0 and 1 show the play image with the spinner gone, 2 shows the spinner and
			// hides the button, 3 shows the pause image; any other value changes nothing.
			switch (mCurrentState) {
			case 0:
				showPlayButton(true);

				ProgressBar buffering = (ProgressBar) mPlaybackControlGroup
						.findViewById(R.id.media_buffering);
				buffering.invalidate();
				buffering.setVisibility(View.GONE);

				// In state 0 the section stays up while the service still holds tracks, and a
				// failed query also leaves it shown.
				try {
					// Hide the controls only when there is nothing left to play
					if (mScreen.mPlaybackSvc == null
							|| mScreen.mPlaybackSvc.getTrackCount() <= 0)
						showHidePlaybackControlGroup(false);
				} catch (RemoteException e) {
					showHidePlaybackControlGroup(true);
					e.printStackTrace();
				}

				break;
			case 1:
				showPlayButton(true);
				buffering = (ProgressBar) mPlaybackControlGroup
						.findViewById(R.id.media_buffering);
				buffering.invalidate();
				buffering.setVisibility(View.GONE);
				showHidePlaybackControlGroup(true);
				break;

			case 3:
				showPauseButton(true);

				if (mScreen.mSelectedOption != CommonConsts.OptionKind.VOLUME){
				}

				buffering = (ProgressBar) mPlaybackControlGroup
						.findViewById(R.id.media_buffering);
				buffering.setVisibility(View.GONE);
				showHidePlaybackControlGroup(true);
				break;

			case 2:
				buffering = (ProgressBar) mPlaybackControlGroup
						.findViewById(R.id.media_buffering);
				buffering.invalidate();
				buffering.setVisibility(View.VISIBLE);
				// The button becomes invisible, not gone, so the row keeps its width while the
				// spinner shows.
				showPlayButton(false);
				showHidePlaybackControlGroup(true);
				break;
			}
		}
	}

	/**
	 * Example: track "Song", album "Disc", artist null gives "Song (Disc)" and leaves the artist
	 * text as it was; a blank album adds no parentheses.
	 */
	private final void updateTrackInfo(String trackString, String artistString,
			String albumString) {
		StringBuffer trackAlbumBuff = new StringBuffer();

		trackAlbumBuff.append(trackString == null ? "" : trackString);

		if (albumString != null && albumString.trim().length() > 0) {
			trackAlbumBuff.append(" (").append(albumString).append(")");
		}

		mediaContentTrackAlbum.setText(trackAlbumBuff.toString());

		if (artistString != null && artistString.trim().length() > 0) {
			mediaContentArtist.setText(artistString);
		}
		mediaContentArtist.setSelected(true);
		mediaContentTrackAlbum.setSelected(true);
	}

	public void updateContent() {

		try {

			// Returns early only when nothing is playing and the queue is empty; a paused player
			// with tracks still refreshes.
			if (!mScreen.mPlaybackSvc.isPlaying()
					&& !(mScreen.mPlaybackSvc.getTrackCount() > 0)) {
				Log.w("VolumePref", "audio not active!");
				return;
			}

			// Any one of the three names missing skips the refresh entirely, leaving the previous
			// text and button image in place.
			if (mScreen.mPlaybackSvc.getTrackName() == null
					|| mScreen.mPlaybackSvc.getArtistName() == null
					|| mScreen.mPlaybackSvc.getAlbumName() == null) {
				return;
			}

			StringBuffer trackAlbumBuff = new StringBuffer();

			trackAlbumBuff.append(mScreen.mPlaybackSvc.getTrackName());
			String albumName = mScreen.mPlaybackSvc.getAlbumName();

			// Unlike updateTrackInfo, this checks length without trimming, so an album of only
			// spaces still gets parentheses.
			if (albumName != null && albumName.length() > 0) {
				trackAlbumBuff.append(" (").append(albumName).append(")");
			}

			mediaContentTrackAlbum.setText(trackAlbumBuff.toString());

			String name = mScreen.mPlaybackSvc.getArtistName();
			if (name != null && name.length() > 0) {
				mediaContentArtist.setText(name);
			}
			mediaContentArtist.setSelected(true);
			mediaContentTrackAlbum.setSelected(true);

			updatePlayPauseButton((ImageView) mPlaybackControlGroup
					.findViewById(R.id.media_play_pause));

		} catch (RemoteException re) {
			re.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Every button acts through the screen's playback service; prev and next then reread the
		// track info, while play/pause refreshes only its own image.
		switch (id) {
		case R.id.media_prev:
			try {
				mScreen.mPlaybackSvc.prev();
				updateContent();
			} catch (SecurityException e) {
				Log.e("VolumePlayer: ", "Security error on prev");
			} catch (RemoteException re) {
				re.printStackTrace();
			}
			break;

		case R.id.media_next:

			try {
				mScreen.mPlaybackSvc.next();
				updateContent();
			} catch (SecurityException e) {
				Log.e("VolumePlayer: ", "Security error on next");
			} catch (RemoteException re) {
				re.printStackTrace();
			}

			break;

		case R.id.media_play_pause:
			try {
				mScreen.mPlaybackSvc.playOrPause();
				// The image is read back from the service after toggling rather than flipped
				// locally, so it follows the service's actual state.
				updatePlayPauseButton((ImageView) v);
			} catch (RemoteException re) {
				re.printStackTrace();
			}
			break;
		}
	}

	/**
	 * Volume keys step the volume up or down
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean processed = false;

		// After onActivityStop clears the volumizer, every key is reported handled and nothing
		// changes.
		if (mSeekBarVolumizer == null)
			processed = true;
		else {
			boolean isdown;
			if (event.getAction() == KeyEvent.ACTION_DOWN)
				isdown = true;
			else
				isdown = false;

			// The volume moves one step on the down event, and the matching up event is still
			// claimed. Example: at 7 of 15, one press of volume up sets the bar to 8 and posts 8
			// to the stream.
			switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if (isdown) {
					mSeekBarVolumizer.changeVolumeBy(-1);
				}
				processed = true;
				break;

			case KeyEvent.KEYCODE_VOLUME_UP:
				if (isdown) {
					mSeekBarVolumizer.changeVolumeBy(1);
				}
				processed = true;
				break;

			default:
				// Other keys return false so the bar can still use them.
				break;

			}
		}

		return processed;
	}

	public void onActivityStop() {
		cleanup();
	}

	/**
	 * Stops observing the volume setting and detaches from the bar; nulling the field makes later
	 * key presses and state saves skip it.
	 */
	private void cleanup() {
		if (mSeekBarVolumizer != null) {

			mSeekBarVolumizer.stop();
			mSeekBarVolumizer = null;
		}
	}

	/**
	 * Keeps the seek bar and the stream volume in step both ways: user changes on the bar are
	 * posted to AudioManager through the handler, and changes to the stored volume setting move
	 * the bar.
	 */
	public class QSSeekBarVolumizer implements SeekBar.OnSeekBarChangeListener,
			Runnable {

		private Context mContext;
		private Handler mHandler = new Handler();

		private AudioManager mAudioManager;
		private int mStreamType;
		private boolean mPlaySound;

		private SeekBar mSeekBar;

		/**
		 * -1 means no volume has been posted yet; onSaveInstanceState stores nothing until then.
		 */
		private int mLastProgress = -1;

		/**
		 * Runs through the handler whenever the stream's volume setting changes; a negative read,
		 * which is the fallback, leaves the bar alone.
		 */
		private ContentObserver mVolumeObserver = new ContentObserver(mHandler) {
			@Override
			public void onChange(boolean selfChange) {
				super.onChange(selfChange);

				if (mSeekBar != null) {
					int volume = Settings.System.getInt(mContext
							.getContentResolver(),
							Settings.System.VOLUME_SETTINGS[mStreamType], -1);
					if (volume >= 0)
						mSeekBar.setProgress(volume);
				}
			}
		};

		private int mOriginalStreamVolume;

		public QSSeekBarVolumizer(Context context, SeekBar seekBar,
				int streamType) {
			this.mContext = context;

			mAudioManager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			mStreamType = streamType;

			mSeekBar = seekBar;
			mPlaySound = !mAudioManager.isMusicActive();

			initSeekBar(seekBar);
		}

		private void initSeekBar(SeekBar seekBar) {

			seekBar.setMax(mAudioManager.getStreamMaxVolume(mStreamType));

			// The starting volume is kept so saved state can carry it alongside the chosen one.
			mOriginalStreamVolume = mAudioManager.getStreamVolume(mStreamType);
			seekBar.setProgress(mOriginalStreamVolume);

			seekBar.setOnSeekBarChangeListener(this);

			mContext.getContentResolver().registerContentObserver(
					Settings.System
							.getUriFor(Settings.System.VOLUME_SETTINGS[mStreamType]),
					false, mVolumeObserver);
		}

		public void stop() {
			stopSample();

			mContext.getContentResolver()
					.unregisterContentObserver(mVolumeObserver);

			mSeekBar.setOnSeekBarChangeListener(null);
		}

		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromTouch) {
			// Progress set by code, from the observer or from changeVolumeBy, is skipped here;
			// changeVolumeBy posts its own value.
			if (fromTouch) {
				postSetVolume(progress);
			}
		}

		void postSetVolume(int progress) {

			// Do the volume changing separately to give responsive UI
			mLastProgress = progress;
			// Removing any pending run first means a burst of changes applies only the newest
			// value once, since run reads mLastProgress when it executes.
			mHandler.removeCallbacks(this);
			mHandler.post(this);
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
			postSetVolume(seekBar.getProgress());
		}

		public void run() { // running on Handler thread
			mAudioManager.setStreamVolume(mStreamType, mLastProgress,
			// If we're not playing anything, allow a sound to be played
					mAudioManager.isMusicActive() ? 0
							: AudioManager.FLAG_PLAY_SOUND);
		}

		public void stopSample() {
		}

		public void changeVolumeBy(int amount) {
			// incrementProgressBy clamps to the range 0 to max, so presses at either end keep
			// posting the same value.
			mSeekBar.incrementProgressBy(amount);

			postSetVolume(mSeekBar.getProgress());
		}

		public void onSaveInstanceState(VolumeStore volumeStore) {
			// While mLastProgress is still -1, the store is left as created, and a later restore
			// then does nothing.
			if (mLastProgress >= 0) {
				volumeStore.volume = mLastProgress;
				volumeStore.originalVolume = mOriginalStreamVolume;
			}
		}

		public void onRestoreInstanceState(VolumeStore volumeStore) {
			// A restored volume is posted to the stream again, reapplying the last choice.
			if (volumeStore.volume != -1) {
				mOriginalStreamVolume = volumeStore.originalVolume;
				mLastProgress = volumeStore.volume;
				postSetVolume(mLastProgress);
			}
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		if (isPersistent()) {
			// No need to save instance state since it's persistent
			return superState;
		}

		final SavedState myState = new SavedState(superState);
		if (mSeekBarVolumizer != null) {
			mSeekBarVolumizer.onSaveInstanceState(myState.getVolumeStore());
		}
		return myState;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// The exact class is compared, so only state built by this class's onSaveInstanceState is
		// unpacked.
		if (state == null || !state.getClass().equals(SavedState.class)) {
			// Didn't save state for us in onSaveInstanceState
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState myState = (SavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		if (mSeekBarVolumizer != null) {
			mSeekBarVolumizer.onRestoreInstanceState(myState.getVolumeStore());
		}
	}

	private static class SavedState extends Preference.BaseSavedState {
		VolumeStore mVolumeStore = new VolumeStore();

		/**
		 * Reads the two ints in the order writeToParcel writes them, volume then original volume;
		 * changing one order without the other swaps the values.
		 */
		public SavedState(Parcel source) {
			super(source);
			mVolumeStore.volume = source.readInt();
			mVolumeStore.originalVolume = source.readInt();
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(mVolumeStore.volume);
			dest.writeInt(mVolumeStore.originalVolume);
		}

		VolumeStore getVolumeStore() {
			return mVolumeStore;
		}

		/**
		 * Lets the system rebuild a SavedState from a parcel, as Parcelable requires.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

}
