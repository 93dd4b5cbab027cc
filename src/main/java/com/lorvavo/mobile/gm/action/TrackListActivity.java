/*
 * Lists tracks and hands the chosen one back to the caller. onCreate adds a search view to the
 * header, creates the services and binds a TrackAdapter. Tapping a row reloads that track by the
 * id shown in the row, posts it on the default EventBus, and returns it as the "track" extra with
 * TRACK_RESULT_OK before finishing.
 */
package com.lorvavo.mobile.gm.action;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.annotation.Component;
import com.lorvavo.mobile.gm.context.Constants;
import com.lorvavo.mobile.gm.domain.Track;
import com.lorvavo.mobile.gm.service.EventService;
import com.lorvavo.mobile.gm.service.TrackService;
import com.lorvavo.mobile.gm.util.DataSynEventTrack;
import com.lorvavo.mobile.gm.widget.ImgBtn;
import com.lorvavo.mobile.gm.widget.TrackAdapter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 功能描述: 巡护记录主界面_展示巡护列表
 * 输入参数: 无
 * 输出参数: 无
 */
public class TrackListActivity  extends LeafActivity {
	@Component(R.id.listView)
	private ListView listView;
	
	private TrackService trackService;
	private EventService eventService;

	private TrackAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getHead().setRightView(loadView(R.layout.headr_search));
		this.eventService = new EventService(this);
		this.trackService = new TrackService(this);


		initListView();
		initEventListener();
	}



	public void initListView(){
		// The adapter gets both services; the null and true arguments are passed as they stand.
		adapter = new TrackAdapter(this, trackService, eventService, null, true);
		listView.setAdapter(adapter);
	}


	public void initEventListener(){
		((ImgBtn)findViewById(R.id.btn_headbtn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The id comes from the row's track_id text view, not from the adapter position.
				TextView trackId = (TextView)view.findViewById(R.id.track_id);

				List<String> trackIdList = new ArrayList<String>();
				trackIdList.add(trackId.getText().toString());
				List trackList = trackService.findByIds(trackIdList);
				// Assumes the lookup found the id; an empty result fails here with
				// IndexOutOfBoundsException.
				Track track = (Track) trackList.get(0);

				// Subscribers are told of the selection before the result intent is set and the
				// screen closes.
				EventBus.getDefault().post(new DataSynEventTrack(track));


				Intent intent = getIntent();
				// putExtra returns the same launching intent, so the result reuses it with the
				// track added.
				Intent newIntent = intent.putExtra("track", track);

				TrackListActivity.this.setResult(Constants.TRACK_RESULT_OK, newIntent);
				finish();
			}
		});
		
	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any returning sub-screen marks this screen's result OK and rebuilds the adapter so the
		// list reloads.
		setResult(Constants.TRACK_RESULT_OK);
		initListView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	@Override
	protected String getHeadTitle() {
		return "我的巡护";
	}


	@Override
	protected int getLayOut() {
		return R.layout.tasklist;
	}

}
