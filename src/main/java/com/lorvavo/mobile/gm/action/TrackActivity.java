/*
 * Lists the user's recorded patrol tracks and returns the one tapped to the calling screen.
 * TrackAdapter fills the list from TrackService and EventService; a tap looks the track up again
 * by id and finishes with it under "loadTrack" and TRACK_RESULT_OK, while the head button closes
 * without a result.
 */
package com.lorvavo.mobile.gm.action;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import com.lorvavo.mobile.gm.context.Constants;
import com.lorvavo.mobile.gm.widget.ImgBtn;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.domain.Track;
import com.lorvavo.mobile.gm.service.EventService;
import com.lorvavo.mobile.gm.service.TrackService;
import com.lorvavo.mobile.gm.widget.TrackAdapter;

import java.util.ArrayList;
import java.util.List;

public class TrackActivity extends LeafActivity {
	
	private TrackService trackService;
	private EventService eventService;
	private ListView listView;
	private TrackAdapter adapter;
	
	@Override
	protected int getLayOut(){
		return R.layout.track;
	}
	
	@Override
	protected String getHeadTitle(){
		return "我的巡护";
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		trackService = new TrackService(this);
		eventService = new EventService(this);
		initListView();
		((ImgBtn)findViewById(R.id.btn_headbtn)).setVisibility(View.VISIBLE);
		((ImgBtn)findViewById(R.id.btn_headbtn)).setContentDescription("返回");
		((ImgBtn)findViewById(R.id.btn_headbtn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	public void initListView(){
		//ListView以及Adapter
		listView = (ListView) findViewById(R.id.listTrack);
		// Both services are created in onCreate before this runs, because the adapter needs them.
		adapter = new TrackAdapter(this, trackService, eventService, null, true);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {	
				// The id is taken as text from the row's track_id view and wrapped in a
				// one-element list, since findByIds takes a list; the first entry found is
				// returned.
				String track_id = ((TextView) view.findViewById(R.id.track_id)).getText().toString();
				List<String> id_list = new ArrayList<String>();
				id_list.add(track_id);
				Track track = (Track) trackService.findByIds(id_list).get(0);
				// The Track is carried back inside the launching intent, which becomes the result
				// data.
				getIntent().putExtra("loadTrack", track);
				setResult(Constants.TRACK_RESULT_OK,getIntent());
				finish();
			}
		});
	}
	
}
