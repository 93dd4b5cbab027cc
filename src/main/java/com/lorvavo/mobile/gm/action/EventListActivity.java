/*
 * Lists patrol items of one kind and opens EventSetActivity to add or edit one. The eventType
 * extra (default 1) picks both the header title and the kind passed to EventAdapter. An optional
 * mappoint extra is forwarded when adding. When the edit screen returns 34 or 51, the adapter is
 * rebuilt and result 35 is set for this screen's caller.
 */
package com.lorvavo.mobile.gm.action;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.domain.Event;
import com.lorvavo.mobile.gm.map.MapPoint;
import com.lorvavo.mobile.gm.service.EventService;
import com.lorvavo.mobile.gm.widget.EventAdapter;
import com.lorvavo.mobile.gm.widget.ImgBtn;
import com.lorvavo.mobile.gm.widget.TitleBar;
import com.lorvavo.mobile.gm.widget.event.OnBtnClickListener;

/**
 * 巡护事件列表
 */
public class EventListActivity extends LeafActivity {

	private ListView listView;
	private EventAdapter adapter;
	private MapPoint pt;
	private EventService service;
	private Event event = null;
	/**
	 * Kind from the intent; 2, 3 and 4 have their own titles and every other value gets the
	 * default title.
	 */
	private int type;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Read only when extras exist and hold mappoint; otherwise pt stays null and a null extra
		// is forwarded.
		if (intent.getExtras() != null
				&& intent.getExtras().get("mappoint") != null)
			pt = (MapPoint) getIntent().getExtras().get("mappoint");
		type = intent.getIntExtra("eventType", 1);
		service = new EventService(this);
		
		TitleBar head = (TitleBar)findViewById(R.id.head);
		// Set again because LeafActivity.onCreate called getHeadTitle before type was read, when
		// it was still 0 and gave the default title.
		head.setText(getHeadTitle());
		((ImgBtn) this.findViewById(R.id.btn_headbtn))
			.setVisibility(View.VISIBLE);
		((ImgBtn) this.findViewById(R.id.btn_headbtn))
			.setOnBtnClickListener(new OnBtnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
		});
		
		
		this.getHead().setRightView(loadView(R.layout.headr_search_button));
		((Button)findViewById(R.id.btn_headrbtn)).setText("增加");
		findViewById(R.id.btn_headrbtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(EventListActivity.this,EventSetActivity.class);
				intent.putExtra("mappoint", pt);
				startActivityForResult(intent, 0);
			}
		});
		
		initListView();
	}

	public void initListView() {
		listView = (ListView) findViewById(R.id.listView);
		
		// A fresh adapter replaces the old one on each call, which is how onActivityResult
		// refreshes the list.
		adapter = new EventAdapter(this, service, null, true, type);
		listView.setAdapter(adapter);
		listViewItemClick();
	}

	private void listViewItemClick() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long itemId) {
				// The id comes from the row's event_id text view, not from position, and the event
				// is reloaded from the service.
				String id = ((TextView) view.findViewById(R.id.event_id)).getText().toString();
				Event event = service.findById(id);
				Intent intent = new Intent(EventListActivity.this,
						EventSetActivity.class);
				intent.putExtra("event", event);
				startActivityForResult(intent, 0);
			}
		});
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only these two result codes refresh the list; requestCode is not checked.
		if (resultCode == 34
				|| resultCode == 51) {
			initListView();
			setResult(35);
		}
	}

	@Override
	protected String getHeadTitle() {
		if(type==2){
			return "林业资源";
		}else if(type==3){
			return "林业设施";
		}else if(type==4){
			return "危险源";
		}else{//1
			return "巡护事件";
		}
	}

	@Override
	protected int getLayOut() {
		return R.layout.eventlist;
	}

}
