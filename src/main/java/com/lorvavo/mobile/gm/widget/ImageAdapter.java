/*
 * Shows a list of image paths or URLs in a RecyclerView, loading each one into its row with Glide.
 * Each row has an image and a delete icon. Clicks on either report the row position to an optional
 * OnCallListener. The adapter never changes the list itself, so any removal is left to the
 * listener.
 */
package com.lorvavo.mobile.gm.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.lorvavo.mobile.gm.R;

import java.util.List;

public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ViewHolder> {

    private List<String> mList;
    private Context mContext;
    private OnCallListener onCallListener;

    public ImageAdapter(List<String> pList, Context pContext) {
        mList = pList;
        mContext = pContext;
    }

    public void setOnCallListener(OnCallListener pOnCallListener) {
        onCallListener = pOnCallListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_rlv_img, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder pViewHolder, final int position) {
        // The click listeners are rebuilt on every bind and capture the position as it was at this
        // bind.
        Glide.with(mContext).load(mList.get(position)).into(pViewHolder.ivImg);
        pViewHolder.ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored when no listener is set.
                if (onCallListener != null) onCallListener.delete(position);
            }
        });
        pViewHolder.ivImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onCallListener != null) onCallListener.photo(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mList == null ? 0 : mList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        ImageView ivImg;
        ImageView ivDelete;

        public ViewHolder(View pItemView) {
            super(pItemView);
            ivImg = (ImageView) pItemView.findViewById(R.id.iv_img);
            ivDelete = (ImageView) pItemView.findViewById(R.id.iv_delete);
        }
    }

    /**
     * delete reports a tap on the delete icon; photo reports a tap on the image itself.
     */
    public interface OnCallListener {
        void delete(int pPosition);

        void photo(int pPosition);
    }
}
