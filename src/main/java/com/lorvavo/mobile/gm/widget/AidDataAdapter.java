/*
 * Shows a list of aid contacts built from a collection of AidInfo and records which ones the user
 * picks. The constructor copies each contact's id, name and phone into a per-row map. getView
 * inflates a checkbox row when type is 4 and a radio-button row when type is 5. Click listeners
 * fill chooseData, which callers read through getChooseData. For type 4, mChecked keeps each row's
 * checkbox state so recycled rows show the right state.
 */
package com.lorvavo.mobile.gm.widget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.domain.AidInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AidDataAdapter extends BaseAdapter {
	/**
	 * One map per AidInfo with keys "id", "name" and "phone", in the collection's iteration order;
	 * list positions index this list and mChecked.
	 */
	private List<HashMap<String,Object>> aidData;
	private LayoutInflater inflater=null;
	/**
	 * For type 4 it maps each checked contact's name to its phone, so rows with the same name
	 * share one key; for type 5 it holds only the keys "name" and "phone" of the single chosen
	 * row.
	 */
	private Map<String, Object> chooseData;
	/**
	 * The radio button checked last. It is unchecked when another one is clicked, because the
	 * buttons sit in separate rows rather than in one RadioGroup.
	 */
	private RadioButton lastradio;
	private Collection<AidInfo> aidInfos;
	private Integer type;//4=短信发送, 5=电话发送
	/**
	 * Only created for type 4, with one false entry per contact, so its indices match aidData.
	 */
	private  List<Boolean> mChecked;
	public AidDataAdapter(Activity actContext,Collection<AidInfo> aidInfos,Integer type){
		this.type=type;
		this.aidInfos=aidInfos;
		aidData=new ArrayList<HashMap<String,Object>>();
		inflater=LayoutInflater.from(actContext);
		if(aidInfos!=null&&aidInfos.size()>0){
			for (AidInfo aidInfo : aidInfos) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("id", aidInfo.getId());
				map.put("name", aidInfo.getName());
				map.put("phone", aidInfo.getTel());
				aidData.add(map);
			}
			if(type==4){
				mChecked = new ArrayList<Boolean>();
		        for (int i = 0; i < aidInfos.size(); i++){
		             mChecked.add(false);
		        }
			}
		}
	}
	@Override
	public int getCount() {
		return aidData.size();
	}

	@Override
	public Object getItem(int position) {
		return aidData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A recycled view already carries its holder in the tag, and the layout and holder fields
		// depend on type. For any other type, no layout is inflated and holder stays null.
		if(convertView!=null){
			holder = (ViewHolder) convertView.getTag();
		}else{
			if(type==4){
				convertView = inflater.inflate(R.layout.confirm_sms_item, null);
				holder = new ViewHolder();
	            holder.checkBtn=(CheckBox) convertView.findViewById(R.id.aidCheckbox);
			}
			if(type==5){
				convertView = inflater.inflate(R.layout.confirm_phone_item, null);
				holder = new ViewHolder();
				holder.radioButton=(RadioButton) convertView.findViewById(R.id.aidRadiobox);
			}
			holder.id = (TextView) convertView.findViewById(R.id.id);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.phone=(TextView) convertView.findViewById(R.id.aidPhone);
			// chooseData is created when the first row view is inflated and kept afterwards.
			if(chooseData==null){
				chooseData=new HashMap<String, Object>();
			}
            convertView.setTag(holder);
		}
		if(aidData!=null){
			holder.id.setText(aidData.get(position).get("id").toString());
			holder.name.setText(aidData.get(position).get("name").toString());
			holder.phone.setText(aidData.get(position).get("phone").toString());
			if(type==4){
				 // State is restored from mChecked rather than from the view, because a recycled
				 // checkbox may still show another row's state. The listener is replaced so that
				 // it captures this row's position.
				 holder.checkBtn.setChecked(mChecked.get(position));
				 holder.checkBtn.setOnClickListener(new View.OnClickListener() {
	                	  @Override
	                	  public void onClick(View v) {
	                		   CheckBox cb = (CheckBox) v;
	                		   mChecked.set(position, cb.isChecked());
	                		   // Checking adds name to phone only if the name is absent, so the
	                		   // first phone stored for a name is kept. Unchecking removes the
	                		   // entry by name.
	                		   if(cb.isChecked()){
	                			   if(!chooseData.containsKey(aidData.get(position).get("name").toString())){
	                				   chooseData.put(aidData.get(position).get("name").toString(), aidData.get(position).get("phone"));
	                			   }
	                		   }else{
	                			   if(chooseData.containsKey(aidData.get(position).get("name").toString())){
	                				   chooseData.remove(aidData.get(position).get("name").toString());
	                			   }
	                		   }
	                	  }
	                 });
			}
			if(type==5){
				// A row counts as picked only when both name and phone equal the stored pair.
				// Before any click, chooseData has no "name", so the comparison with null is
				// false.
				boolean picked = aidData.get(position).get("name").equals(chooseData.get("name"))
						&& aidData.get(position).get("phone").equals(chooseData.get("phone"));
				holder.radioButton.setChecked(picked);
				// Re-binding the picked row refreshes lastradio, so the next click unchecks the
				// button that is now on screen.
				if(picked){
					lastradio = holder.radioButton;
				}
				holder.radioButton.setOnClickListener(new View.OnClickListener() {
		                
		                public void onClick(View v) {
		                    RadioButton rb = (RadioButton) v;
		                    if (lastradio != null){
		                         lastradio.setChecked(false);
		                    }
		                    rb.setChecked(true);
		                    chooseData.put("name", aidData.get(position).get("name"));
		                    chooseData.put("phone", aidData.get(position).get("phone"));
		                    lastradio = rb;
		                 }
		            });
			}
		}
		return convertView;
	}
	/**
	 * Returns the live map, not a copy, or null if no row has been inflated yet.
	 */
	public Map getChooseData(){
        return chooseData;
    }
	/**
	 * Caches a row's views; only one of checkBtn and radioButton is set, depending on type.
	 */
	public class ViewHolder
    {
        public TextView id;
        private TextView name;
        private TextView phone;
        private CheckBox checkBtn;
        private RadioButton radioButton;
    }

}
