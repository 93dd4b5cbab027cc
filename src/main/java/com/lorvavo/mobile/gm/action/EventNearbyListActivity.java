/*
 * Shows search results near a map point in one list, users first and then events. Events arrive
 * through a sticky DataSynEvents handled during EventBus registration; the point and user list
 * come from intent extras. All three feed EventNearAdapter. Tapping a row past the users opens
 * EventSetActivity for the matching event, and an EVENT_RESULT_OK return rebuilds the adapter.
 */
package com.lorvavo.mobile.gm.action;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.annotation.Component;
import com.lorvavo.mobile.gm.context.Constants;
import com.lorvavo.mobile.gm.domain.Event;
import com.lorvavo.mobile.gm.domain.User;
import com.lorvavo.mobile.gm.map.MapPoint;
import com.lorvavo.mobile.gm.service.EventService;
import com.lorvavo.mobile.gm.util.ABLogUtil;
import com.lorvavo.mobile.gm.util.DataSynEvents;
import com.lorvavo.mobile.gm.widget.EventNearAdapter;
import com.lorvavo.mobile.gm.widget.ImgBtn;
import com.lorvavo.mobile.gm.widget.event.OnBtnClickListener;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 查询结果列表
 */

public class EventNearbyListActivity extends LeafActivity {

	/**
	 * Filled by Injector.bindComponent in the base onCreate instead of findViewById.
	 */
	@Component(R.id.listView)
	private ListView listView;
	private EventNearAdapter adapter;
	private MapPoint pt;
	private EventService service;
	private List<Event> events;
	private List<User> userList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must precede the loop below, which needs a DataSynEvents to have been posted before this
		// screen started.
		EventBus.getDefault().register(this);
		Intent intent = getIntent();
		// events is only set by onEventsEvent: the sticky DataSynEvents is delivered during register.
		for(Event e : events){
			ABLogUtil.i(e.toString());
		}

		// The intent must carry extras with both mappoint and user_list_marker; userList drives
		// the row arithmetic in the click handler.
		pt = (MapPoint) intent.getExtras().get("mappoint");
		userList = (List<User>) intent.getExtras().get("user_list_marker");
		service = new EventService(this);

		initlistView();
		listViewItemClick();
		initEventListener();
	}

	/**
	 * Default posting thread, so the sticky event is handled synchronously inside register when
	 * called from onCreate.
	 */
	@Subscribe(sticky = true)
	public void onEventsEvent(DataSynEvents event) {
		events = event.getEvents();
		ABLogUtil.i("onEventsEvent");
	}

	private void initlistView() {
		adapter = new EventNearAdapter(this, events, pt, service, userList);
		listView.setAdapter(adapter);
	}

	private void initEventListener() {
		((ImgBtn) this.findViewById(R.id.btn_headbtn)).setOnBtnClickListener(
				new OnBtnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		this.getHead().setRightView(loadView(R.layout.headr_map));
		((ImgBtn) this.findViewById(R.id.head_map)).setOnBtnClickListener(
				new OnBtnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}

	private void listViewItemClick() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long itemId) {
				// Rows 0 to userList.size()-1 are users and do nothing; later rows map to events,
				// e.g. with 3 users position 5 opens events.get(2).
				if (position > (userList.size() - 1)) {
					Intent intent = new Intent(EventNearbyListActivity.this,
							EventSetActivity.class);
					intent.putExtra("event",
							events.get(position - userList.size()));
					startActivityForResult(intent, 0);
				}
			}
		});

	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Rebuilds the adapter from the same events list; nothing is re-read from the bus.
		if (resultCode == Constants.EVENT_RESULT_OK) {
			initlistView();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the EventService created in onCreate.
		service.release();
		EventBus.getDefault().unregister(this);
	}

	@Override
	protected String getHeadTitle() {
		return "查找结果";
	}

	@Override
	protected int getLayOut() {
		return R.layout.eventlist;
	}

}
