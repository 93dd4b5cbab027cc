/*
 * Feeds a list view with one row per nearby user followed by one row per event, each row held as a
 * string-keyed map built once in the constructor. The constructor measures each user and event
 * against the reference point pt with GeoUtils.distance and decodes each user's image bytes. It
 * tags user rows with a fixed label under "type", while event rows get their label and drawable id
 * from getInfoByType. getView reads those maps, tells user rows from event rows by that fixed
 * label, and fills a cached ViewHolder. Rows are built only once, so items added to the lists
 * later never become rows.
 */
package com.lorvavo.mobile.gm.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.domain.Event;
import com.lorvavo.mobile.gm.domain.User;
import com.lorvavo.mobile.gm.map.MapPoint;
import com.lorvavo.mobile.gm.service.EventService;
import com.lorvavo.mobile.gm.service.LogService;
import com.lorvavo.mobile.gm.util.ABLogUtil;
import com.lorvavo.mobile.gm.util.GeoUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EventNearAdapter extends BaseAdapter {
    private List<Event> events;
    private List<User> userList;
    private Context context;
    private EventService service;
    private LayoutInflater inflater = null;
    /**
     * One map per row, users first and then events. Every row has the keys id, name, dis and type;
     * user rows add bitmap, and event rows add content1 and, for known types, img.
     */
    private List<HashMap<String, Object>> mData;
    /**
     * Reference point that every shown distance is measured from.
     */
    private MapPoint pt;

    public EventNearAdapter(Context context, List<Event> events,MapPoint pt,EventService service, List<User> userList) {
        this.context = context;
        this.events = events;
        this.pt =pt;
        this.service = service;
        this.userList = userList;
        inflater = LayoutInflater.from(context);
        mData = new ArrayList<>();
        for (User user : userList) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("id", user.getId());
            map.put("name", user.getName());
            MapPoint pt1 = new MapPoint(user.getLng(), user.getLat());
            // Under 1000 m the whole metres are shown; otherwise the metres are integer-divided by
            // 1000. So 999.6 m gives "999m" and 2500 m gives "2Km". The distance is recomputed in
            // each part of the expression.
            map.put("dis", (int)GeoUtils.distance(pt,pt1) < 1000 ? (int)GeoUtils.distance(pt,pt1) + "m" : (int)GeoUtils.distance(pt,pt1)/1000 + "Km");
            map.put("bitmap", createBitmap(user));
            // getView checks for this fixed label to choose the user layout, so no event label set
            // by getInfoByType may equal it.
            map.put("type", "人力");
            mData.add(map);
        }
        ABLogUtil.i("events==null:"+String.valueOf(events==null));
        for (Event event : events) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("id", event.getId());
            map.put("name",event.getTypeName());
            // Event distances are always in whole metres, with no switch to kilometres, so 2500.7
            // m shows as "2500m".
            map.put("dis", (int) GeoUtils.distance(pt,new MapPoint(event.getLng(),event.getLat()))+ "m");
            LogService.log("EVENT:"+event.getTypeName());
            map.put("content1",event.getContent());
            // An event type outside 1 to 4 gets no "type" or "img". getView then shows that row
            // without a type label or image.
            getInfoByType(map, event);
            mData.add(map);
        }

    }

    /**
     * Decodes the user's stored image bytes into a Bitmap. BitmapFactory returns null for bytes
     * that are not a decodable image, and the row then shows no picture.
     */
    private Bitmap createBitmap(User user) {
        byte[] b = user.getBytes();
       return BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public long getItemId(int position) {
        // The row index serves as the id.
        return position;
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A recycled row already carries its ViewHolder as its tag. Resetting the holder first
        // stops the previous row's text and image from showing here, for example content1, which
        // user rows never set.
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
            resetViewHolder(holder);
        } else {
            // Inflated with a null parent, so the root's layout parameters from the XML are not
            // applied by the list.
            convertView = inflater.inflate(R.layout.nodenearbyitem, null);
            holder = new ViewHolder();
            holder.nodeId = (TextView) convertView.findViewById(R.id.node_id);
            holder.img = (ImageView) convertView.findViewById(R.id.img);
            holder.type = (TextView) convertView.findViewById(R.id.type);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.dis = (TextView) convertView.findViewById(R.id.dis);
            holder.content1 = (TextView) convertView.findViewById(R.id.content1);
            convertView.setTag(holder);
        }
        if (mData != null) {
            if (mData.get(position) != null) {
                if (mData.get(position).size() > 0) {
                    // Rows are split on the fixed user label; any other value, including a missing
                    // type, takes the event branch.
                    if("人力".equals(mData.get(position).get("type"))) {
                        holder.nodeId.setText(mData.get(position).get("id").toString());
                        holder.img.setImageBitmap((Bitmap)mData.get(position).get("bitmap"));
                        holder.type.setText("");
                        holder.name.setText(mData.get(position).get("name").toString());
                        holder.dis.setText(mData.get(position).get("dis").toString());
                    }else{
                        holder.nodeId.setText(mData.get(position).get("id").toString());
                        if (mData.get(position).get("img") != null) {
                            // The drawable id was stored as an Integer, so its string form parses
                            // back to the same resource id.
                            holder.img.setImageDrawable(context.getResources().getDrawable(Integer.parseInt(mData.get(position).get("img").toString())));
                        }
                        holder.type.setText((CharSequence) mData.get(position).get("type"));
                        holder.name.setText(mData.get(position).get("name").toString());
                        holder.dis.setText(mData.get(position).get("dis").toString());
                        holder.content1.setText(mData.get(position).get("content1").toString());
                    }
                }
            }
        }
        return convertView;
    }

    /**
     * Puts a display label and a drawable id for event types 1 to 4 into the row map; any other
     * type leaves the map as it is.
     */
    private void getInfoByType(HashMap<String, Object> map, Event e) {

        switch (e.getType()) {
            case 1:
                map.put("type", "事件");
                map.put("img", R.drawable.event_type);
                break;
            case 2:
                map.put("type", "资源");
                map.put("img", R.drawable.event_source);
                break;
            case 3:
                map.put("type", "林业设施");
                map.put("img", R.drawable.event_forest);
                break;
            case 4:
                map.put("type", "危险源");
                map.put("img", R.drawable.event_danger);
                break;
        }

    }
    /**
     * Clears every view in the holder so that a recycled row starts blank.
     */
    protected void resetViewHolder(ViewHolder holder) {
        holder.nodeId.setText( null);
        holder.img.setImageBitmap(null);
        holder.type.setText(null);
        holder.name.setText(null);
        holder.dis.setText(null);
        holder.content1.setText(null);
    }
    /**
     * Caches a row's child views and is stored as that row's tag, so findViewById runs only once
     * per inflated row.
     */
    public class ViewHolder {
        public TextView nodeId;
        public ImageView img;
        public TextView type;
        public TextView name;
        public TextView dis;
        public TextView content1;
    }
}
