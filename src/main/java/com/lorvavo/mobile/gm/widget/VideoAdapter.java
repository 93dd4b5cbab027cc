/*
 * Shows the list it was given, held by reference, so its owner edits that list and then notifies
 * the adapter. Each row shows only a file name; a row tap reports video(position) and the delete
 * icon reports delete(position), leaving the removal itself to the listener.
 */
package com.lorvavo.mobile.gm.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvavo.mobile.gm.R;

import java.util.List;

/**
 * Lists video paths or URLs, one row each with the file name. Tapping a row and its delete icon
 * report the position to the listener.
 */
public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.ViewHolder> {

    /**
     * Same list object the owner passed in, not a copy.
     */
    private List<String> mList;
    private Context mContext;
    private OnCallListener onCallListener;

    public VideoAdapter(List<String> pList, Context pContext) {
        mList = pList;
        mContext = pContext;
    }

    public void setOnCallListener(OnCallListener pOnCallListener) {
        onCallListener = pOnCallListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_rlv_video, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder pViewHolder, final int position) {
        String path = mList.get(position);
        // 只显示文件名，路径或网址取最后一个 "/" 之后的部分
        String name = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
        pViewHolder.tvName.setText(name);
        pViewHolder.ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is fixed at bind time, so after removing an item the owner has to
                // rebind the rows, as a full notify does, before later taps report correct
                // positions.
                if (onCallListener != null) onCallListener.delete(position);
            }
        });
        pViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onCallListener != null) onCallListener.video(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return mList == null ? 0 : mList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        ImageView ivVideo;
        TextView tvName;
        ImageView ivDelete;

        public ViewHolder(View pItemView) {
            super(pItemView);
            ivVideo = (ImageView) pItemView.findViewById(R.id.iv_video);
            tvName = (TextView) pItemView.findViewById(R.id.tv_name);
            ivDelete = (ImageView) pItemView.findViewById(R.id.iv_delete);
        }
    }

    public interface OnCallListener {
        void video(int pPosition);

        void delete(int pPosition);
    }
}
