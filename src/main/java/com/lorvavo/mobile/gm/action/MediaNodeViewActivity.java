/*
 * Splits three comma-joined path extras into lists and builds one row per path in three sections,
 * hiding each section that has none and showing the empty notice only when all three are empty.
 * Photos load through Glide into fixed-height rows; voice and video rows are text items made by
 * createItem. Voices share one MediaPlayer and the playingView field, which are set together in
 * playVoice and cleared together in stopVoice. stopVoice also resets that item's text from its
 * tag. A voice start, a video open, completion, error, pause and destroy all go through stopVoice,
 * so at most one voice plays.
 */
package com.lorvavo.mobile.gm.action;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.service.LogService;
import com.lorvavo.mobile.gm.widget.ImgBtn;
import com.lorvavo.mobile.gm.widget.PhotoViewDialog;
import com.lorvavo.mobile.gm.widget.VideoDialog;
import com.lorvavo.mobile.gm.widget.event.OnBtnClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 巡护记录查看
 * Shows the media of one track marker. The extras "img", "voice" and "media" each hold one path or
 * several comma-joined paths (local files or http addresses); any of them may be missing. A photo
 * opens full screen, a voice plays in place, a video plays in a dialog.
 */
public class MediaNodeViewActivity extends LeafActivity {

	/**
	 * Null when no voice plays; set together with playingView in playVoice.
	 */
	private MediaPlayer player;
	private TextView playingView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		((ImgBtn) this.findViewById(R.id.btn_headbtn))
				.setOnBtnClickListener(new OnBtnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});

		List<String> imgs = split(getIntent().getStringExtra("img"));
		List<String> voices = split(getIntent().getStringExtra("voice"));
		List<String> medias = split(getIntent().getStringExtra("media"));

		showPhotos(imgs);
		showVoices(voices);
		showMedias(medias);
		if (imgs.isEmpty() && voices.isEmpty() && medias.isEmpty()) {
			findViewById(R.id.tv_empty).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Trims each part and drops empty ones: " a.jpg, ,b.jpg" gives [a.jpg, b.jpg]; null or empty
	 * input gives an empty list, never null.
	 */
	private List<String> split(String paths) {
		List<String> list = new ArrayList<String>();
		if (!TextUtils.isEmpty(paths)) {
			for (String path : paths.split(",")) {
				if (!TextUtils.isEmpty(path.trim())) {
					list.add(path.trim());
				}
			}
		}
		return list;
	}

	private void showPhotos(final List<String> imgs) {
		LinearLayout llPhoto = (LinearLayout) findViewById(R.id.ll_photo);
		if (imgs.isEmpty()) {
			findViewById(R.id.tv_photo_title).setVisibility(View.GONE);
			llPhoto.setVisibility(View.GONE);
			return;
		}
		// 200 dp in pixels, with a bottom margin of a 25th of it, 8 dp; at density 2 that is 400
		// px rows and 16 px gaps.
		int height = (int) (200 * getResources().getDisplayMetrics().density);
		for (final String path : imgs) {
			ImageView imageView = new ImageView(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, height);
			lp.bottomMargin = height / 25;
			imageView.setLayoutParams(lp);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Remote addresses load as a URL string, local paths as a File.
			if (path.startsWith("http")) {
				Glide.with(this).load(path).into(imageView);
			} else {
				Glide.with(this).load(new File(path)).into(imageView);
			}
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PhotoViewDialog dialog = new PhotoViewDialog();
					dialog.setPath(path);
					dialog.show(getFragmentManager(), "");
				}
			});
			llPhoto.addView(imageView);
		}
	}

	private void showVoices(List<String> voices) {
		LinearLayout llVoice = (LinearLayout) findViewById(R.id.ll_voice);
		if (voices.isEmpty()) {
			findViewById(R.id.tv_voice_title).setVisibility(View.GONE);
			llVoice.setVisibility(View.GONE);
			return;
		}
		for (int i = 0; i < voices.size(); i++) {
			final String path = voices.get(i);
			// Numbered from 1, so the second voice is labelled 语音2.
			final String label = "语音" + (i + 1);
			final TextView item = createItem(label + "  点击播放", R.drawable.ac_event_voice);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the playing item stops it; tapping another one switches to it.
					boolean same = playingView == item;
					// stopVoice clears playingView, which is why same is read first; it also
					// resets the previous item's text.
					stopVoice();
					if (!same) {
						playVoice(path, item, label);
					}
				}
			});
			// stopVoice rebuilds the idle text from this tag, so every voice item needs one.
			item.setTag(label);
			llVoice.addView(item);
		}
	}

	private void showMedias(List<String> medias) {
		LinearLayout llMedia = (LinearLayout) findViewById(R.id.ll_media);
		if (medias.isEmpty()) {
			findViewById(R.id.tv_media_title).setVisibility(View.GONE);
			llMedia.setVisibility(View.GONE);
			return;
		}
		for (int i = 0; i < medias.size(); i++) {
			final String path = medias.get(i);
			TextView item = createItem("视频" + (i + 1) + "  点击播放", R.drawable.ac_event_media);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Stops any voice, so it does not play under the video.
					stopVoice();
					VideoDialog dialog = new VideoDialog();
					dialog.setPath(path);
					dialog.show(getFragmentManager(), "");
				}
			});
			llMedia.addView(item);
		}
	}

	private TextView createItem(String text, int icon) {
		TextView item = new TextView(this);
		int padding = (int) (8 * getResources().getDisplayMetrics().density);
		item.setPadding(padding, padding, padding, padding);
		item.setGravity(Gravity.CENTER_VERTICAL);
		item.setTextColor(0xFF333333);
		item.setTextSize(16);
		item.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
		item.setCompoundDrawablePadding(padding);
		item.setBackgroundResource(R.drawable.frame);
		item.setText(text);
		return item;
	}

	private void playVoice(String path, final TextView item, final String label) {
		// Callers must stop the previous player first; this method overwrites the field without
		// releasing what it held.
		player = new MediaPlayer();
		playingView = item;
		try {
			player.setDataSource(path);
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
					item.setText(label + "  正在播放...");
				}
			});
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Completion frees the player and resets the item to its idle text.
					stopVoice();
				}
			});
			player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// stopVoice writes the idle text, so the failure text is set after it;
					// returning true also keeps completion from running.
					stopVoice();
					item.setText(label + "  播放失败");
					return true;
				}
			});
			item.setText(label + "  正在加载...");
			player.prepareAsync();
		} catch (Exception e) {
			LogService.log(e);
			// Releases the player that failed to open; the failure text comes after because
			// stopVoice writes the idle text.
			stopVoice();
			item.setText(label + "  播放失败");
		}
	}

	private void stopVoice() {
		if (player != null) {
			try {
				if (player.isPlaying()) {
					player.stop();
				}
			} catch (IllegalStateException e) {
				LogService.log(e);
			}
			player.release();
			player = null;
		}
		if (playingView != null) {
			// For example the first voice item returns to "语音1  点击播放".
			playingView.setText(playingView.getTag() + "  点击播放");
			playingView = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen stops the voice; it does not restart on return.
		stopVoice();
	}

	@Override
	protected void onDestroy() {
		stopVoice();
		super.onDestroy();
	}

	@Override
	protected String getHeadTitle() {
		return "巡护记录";
	}

	@Override
	protected int getLayOut() {
		return R.layout.medianodeview;
	}

}
