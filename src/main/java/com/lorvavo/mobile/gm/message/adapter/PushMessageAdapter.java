/*
 * Shows push messages as rows with a formatted date, the message text, an unread marker and a play
 * button that reads the text aloud through TtsUtils. Rows are recycled through a ViewHolder, and
 * each bind reapplies every field and the button listener so nothing from a previous message
 * remains.
 */
package com.lorvavo.mobile.gm.message.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.RouteApp;
import com.lorvavo.mobile.gm.message.domain.PushMessage;
import com.lorvavo.mobile.gm.message.utils.TtsUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class PushMessageAdapter extends BaseAdapter{
    private List<PushMessage> mList;
    /**
     * Passed unchanged to TtsUtils.play on every tap.
     */
    private View parentView;

    public PushMessageAdapter(List<PushMessage> list, View parentView) {
        this.mList = list;
        this.parentView = parentView;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int i) {
        return mList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final ViewHolder holder;
        if (view == null) {
            view = View.inflate(RouteApp.getContext(), R.layout.item_push_message, null);
            holder = new ViewHolder();
            holder.date = view.findViewById(R.id.tv_date);
            holder.content = view.findViewById(R.id.tv_content);
            holder.tag = view.findViewById(R.id.iv_tag);
            holder.play = view.findViewById(R.id.iv_play);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        PushMessage pushMessage = mList.get(position);
        // The getDate value goes to the Date constructor and is formatted with the default locale
        // and time zone as year-month-day hour:minute, with no seconds.
        Date dat = new Date(pushMessage.getDate());
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(dat);
        final String content = pushMessage.getContent();
        holder.date.setText(date);
        holder.content.setText(content);
        // A TextView only runs a marquee while it is selected, so this lets long text scroll if
        // the layout enables a marquee.
        holder.content.setSelected(true);

        if (pushMessage.isRead()){
            // INVISIBLE rather than GONE keeps the marker's space, so read and unread rows line
            // up.
            holder.tag.setVisibility(View.INVISIBLE);
        }else {
            holder.tag.setVisibility(View.VISIBLE);
        }
        // Each bind replaces the listener with one that captures this row's content, so a recycled
        // row speaks the message it now shows.
        holder.play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TtsUtils.getInstance(RouteApp.getContext()).play(content, parentView);
            }
        });

        return view;
    }

    static class ViewHolder {
        TextView date;
        TextView content;
        ImageView tag, play;
    }
}
