/*
 * Binds peasant records to RecyclerView rows and adds a selection mode switched by
 * setShowCheckBox. In selection mode, rows not yet uploaded show a checkbox whose state lives in
 * mCheckStates keyed by adapter position. Tapping such a row flips its checkbox, and the
 * checkbox's change listener records the state and notifies OnCallListener.item. Outside selection
 * mode, taps go straight to item, and binding clears every stored selection. checkAll marks or
 * unmarks all non-uploaded positions and rebinds the list.
 */
package com.lorvavo.mobile.gm.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.domain.PeasantEntity;

import java.util.List;

public class PeasantAdapter extends RecyclerView.Adapter<PeasantAdapter.ViewHolder> {
    private List<PeasantEntity> mList;
    private Context mContext;
    private OnCallListener onCallListener;
    private Boolean showCheckBox = false;
    private boolean checkAll = false;
    /**
     * Holds checked positions only; a missing key reads as unchecked, so unchecking deletes the
     * entry instead of storing false.
     */
    private SparseBooleanArray mCheckStates = new SparseBooleanArray();

    public PeasantAdapter(List<PeasantEntity> mList, Context mContext) {
        this.mList = mList;
        this.mContext = mContext;
    }

    public void setOnCallListener(OnCallListener onCallListener) {
        this.onCallListener = onCallListener;
    }

    public interface OnCallListener {
        void item(PeasantEntity entity);

        boolean onLongClick(PeasantEntity entity);
    }

    public Boolean getShowCheckBox() {
        return showCheckBox;
    }

    public boolean isCheckAll() {
        return checkAll;
    }

    public void setCheckAll(boolean checkAll) {
        this.checkAll = checkAll;
    }

    public void setShowCheckBox(Boolean showCheckBox) {
        this.showCheckBox = showCheckBox;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rlv_item_peasant, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final PeasantEntity entity = mList.get(position);
        if (entity.isUpload()) {
            holder.tvState.setVisibility(View.GONE);
        } else {
            holder.tvState.setVisibility(View.VISIBLE);
        }
        holder.tvCommunity.setText("社:" + entity.getCommunity());
        holder.tvCountry.setText("区县:" + entity.getCounty());
        holder.tvName.setText("农户:" + entity.getName());
        holder.tvNum.setText("小班号:" + entity.getNumber());
        holder.tvTowns.setText("乡镇:" + entity.getTowns());
        holder.tvVillage.setText("村:" + entity.getVillage());
        // Detaching the old listener first stops setChecked below from firing the listener bound
        // for this holder's previous position and writing into mCheckStates.
        holder.checkBox.setOnCheckedChangeListener(null);
        if (showCheckBox) {
            if (!entity.isUpload()) {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setChecked(mCheckStates.get(position, false));
            } else {
                holder.checkBox.setVisibility(View.GONE);
            }
        } else {
            // Binding any row while selection mode is off wipes all stored selections, so
            // re-entering the mode starts with nothing checked.
            holder.checkBox.setVisibility(View.GONE);
            holder.checkBox.setChecked(false);
            mCheckStates.clear();
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In selection mode a tap on a non-uploaded row toggles the checkbox, which
                // triggers the change listener set below; taps on uploaded rows are ignored.
                if (showCheckBox) {
                    if (!entity.isUpload()) {
                        holder.checkBox.setChecked(!holder.checkBox.isChecked());
                    }
                } else {
                    if (onCallListener != null) {
                        onCallListener.item(entity);
                    }
                }
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press in selection mode drops all stored selections before the listener
                // runs; the press counts as handled only if a listener exists and returns true.
                if (showCheckBox)
                    mCheckStates.clear();
                return onCallListener != null && onCallListener.onLongClick(entity);
            }
        });

        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The key is the position captured when this holder was bound.
                if (isChecked) {
                    mCheckStates.put(position, true);
                } else {
                    mCheckStates.delete(position);
                }
                // item is called for both checking and unchecking, with this row's entity.
                if (onCallListener != null) {
                    onCallListener.item(entity);
                }
            }
        });
    }

    public void checkAll() {
        // Each call flips the flag, so calls alternate between selecting and clearing. Example:
        // with three rows where row 1 is uploaded, the first call stores positions 0 and 2 and the
        // second deletes them, while row 1 is never touched.
        checkAll = !checkAll;
        for (int i = 0; i < mList.size(); i++) {
            if (!mList.get(i).isUpload()) {
                if (checkAll) {
                    mCheckStates.put(i, true);
                } else {
                    mCheckStates.delete(i);
                }
            }
        }
        // Rebinding every row pushes the new states into the visible checkboxes.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvCountry;
        private TextView tvTowns;
        private TextView tvVillage;
        private TextView tvCommunity;
        private TextView tvNum;
        private TextView tvName;
        private TextView tvState;
        private CheckBox checkBox;

        public ViewHolder(View view) {
            super(view);
            tvCountry = (TextView) view.findViewById(R.id.tv_country);
            tvTowns = (TextView) view.findViewById(R.id.tv_towns);
            tvVillage = (TextView) view.findViewById(R.id.tv_village);
            tvCommunity = (TextView) view.findViewById(R.id.tv_community);
            tvNum = (TextView) view.findViewById(R.id.tv_num);
            tvName = (TextView) view.findViewById(R.id.tv_name);
            tvState = (TextView) view.findViewById(R.id.tv_state);
            checkBox = (CheckBox) view.findViewById(R.id.cb_choose);
        }
    }
}
