/*
 * Binds each enterprise record to a row with county, township, company, reporter and date, and
 * shows the state label only for records not yet uploaded. In normal mode a row tap goes straight
 * to OnCallListener.item. With the checkbox mode on, a tap toggles the row's checkbox, whose
 * change listener records the position in mCheckStates and then also calls item, so the host hears
 * about every selection change. checkAll() flips between selecting and clearing every selectable
 * position and redraws, while binding any row with the mode off empties the whole selection.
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
import com.lorvavo.mobile.gm.domain.EnterpriseEntity;

import java.util.List;

/**
 * Recycler adapter for wood-related enterprise records (涉木企业) with an optional multi-select
 * mode; checked rows are tracked by position. Uploaded records can't be selected.
 */
public class EnterpriseAdapter extends RecyclerView.Adapter<EnterpriseAdapter.ViewHolder> {
    private List<EnterpriseEntity> mList;
    private Context mContext;
    private OnCallListener onCallListener;
    /**
     * Boxed, but unboxed on every bind and row tap, so setShowCheckBox expects true or false
     * rather than null.
     */
    private Boolean showCheckBox = false;
    /**
     * State of the select-all toggle; checkAll() flips it before applying, so the first call
     * selects. setCheckAll only changes the flag, so it decides what the next checkAll() does
     * without touching mCheckStates.
     */
    private boolean checkAll = false;
    /**
     * Checked rows keyed by adapter position; unchecking deletes the key instead of storing false,
     * so every stored value is true and size() is the number of checked rows.
     */
    private SparseBooleanArray mCheckStates = new SparseBooleanArray();

    public EnterpriseAdapter(List<EnterpriseEntity> mList, Context mContext) {
        this.mList = mList;
        this.mContext = mContext;
    }

    public void setOnCallListener(OnCallListener onCallListener) {
        this.onCallListener = onCallListener;
    }

    public interface OnCallListener {
        void item(EnterpriseEntity entity);

        boolean onLongClick(EnterpriseEntity entity);
    }

    public boolean isCheckAll() {
        return checkAll;
    }

    public void setCheckAll(boolean checkAll) {
        this.checkAll = checkAll;
    }

    /**
     * Rows change only when they are next bound; this setter does not notify the adapter itself.
     */
    public void setShowCheckBox(Boolean showCheckBox) {
        this.showCheckBox = showCheckBox;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rlv_item_enterprise, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final EnterpriseEntity entity = mList.get(position);
        if (entity.isUpload()) {
            holder.tvState.setVisibility(View.GONE);
        } else {
            holder.tvState.setVisibility(View.VISIBLE);
        }
        holder.tvCountry.setText("区县:" + nonNull(entity.getCounty()));
        holder.tvTowns.setText("乡镇:" + nonNull(entity.getTowns()));
        holder.tvName.setText("企业:" + nonNull(entity.getName()));
        holder.tvUser.setText("填报人:" + nonNull(entity.getUserName()));
        holder.tvDate.setText(nonNull(entity.getDate()));
        // Detach the previous binding's listener first: a recycled holder still carries it, and
        // the setChecked below would otherwise write the restored state under the old position and
        // call item.
        holder.checkBox.setOnCheckedChangeListener(null);
        if (showCheckBox) {
            if (!entity.isUpload()) {
                holder.checkBox.setVisibility(View.VISIBLE);
                // Restores this position's state; positions never checked default to unchecked.
                holder.checkBox.setChecked(mCheckStates.get(position, false));
            } else {
                holder.checkBox.setVisibility(View.GONE);
            }
        } else {
            // Leaving the mode discards the selection, so switching it back on starts with nothing
            // checked.
            holder.checkBox.setVisibility(View.GONE);
            holder.checkBox.setChecked(false);
            mCheckStates.clear();
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling the box fires its change listener, which updates mCheckStates and calls
                // item, so item is reached in both modes; taps on uploaded rows do nothing here.
                if (showCheckBox) {
                    if (!entity.isUpload())
                        holder.checkBox.setChecked(!holder.checkBox.isChecked());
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
                // A long press in checkbox mode drops the current selection before the host
                // reacts. The press counts as handled only if a listener exists and returns true.
                if (showCheckBox)
                    mCheckStates.clear();
                return onCallListener != null && onCallListener.onLongClick(entity);
            }
        });

        // Attached after the state is restored, so it reacts only to changes made after binding;
        // keys use the position captured at bind time.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mCheckStates.put(position, true);
                } else {
                    mCheckStates.delete(position);
                }
                if (onCallListener != null) {
                    onCallListener.item(entity);
                }
            }
        });
    }

    /**
     * Example with three records where the second is uploaded: the first call stores positions 0
     * and 2, the next call deletes them, and uploaded positions are never touched. The full
     * refresh rebinds every row so the boxes match.
     */
    public void checkAll() {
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
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return mList == null ? 0 : mList.size();
    }

    /**
     * Keeps the labels free of the text "null" when a field is missing, e.g. the county label
     * becomes just its prefix.
     */
    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * Looks up the row's views once when the holder is created, so binding only sets values.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvCountry;
        private TextView tvTowns;
        private TextView tvName;
        private TextView tvUser;
        private TextView tvDate;
        private TextView tvState;
        private CheckBox checkBox;

        public ViewHolder(View view) {
            super(view);
            tvCountry = (TextView) view.findViewById(R.id.tv_country);
            tvTowns = (TextView) view.findViewById(R.id.tv_towns);
            tvName = (TextView) view.findViewById(R.id.tv_name);
            tvUser = (TextView) view.findViewById(R.id.tv_user);
            tvDate = (TextView) view.findViewById(R.id.tv_date);
            tvState = (TextView) view.findViewById(R.id.tv_state);
            checkBox = (CheckBox) view.findViewById(R.id.cb_choose);
        }
    }
}
