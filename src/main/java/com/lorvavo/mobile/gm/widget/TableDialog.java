/*
 * Frameless dialog that shows one feature's location, number, tree species and area, and offers
 * five entries. Each entry closes the dialog and calls a matching method on a listener. The caller
 * sets the entity and the listener before the dialog is shown, and onCreateView reads the entity
 * once to fill the labels. The area is shown with the unit 公顷 after transformArea divides the
 * stored value by 15 and rounds it to four decimals.
 */
package com.lorvavo.mobile.gm.widget;

import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.domain.FeatureEntity;
import com.lorvavo.mobile.gm.domain.TreeTypeForSF;

import java.util.Locale;

public class TableDialog extends DialogFragment {
    private FeatureEntity featureEntity;
    private OnCallBackListener onCallBackListener;
    private TextView tvCountry;
    private TextView tvTowns;
    private TextView tvVillage;
    private TextView tvCommunity;
    private TextView tvNum;
    private TextView tvTreeName;
    private TextView tvArea;
    private TextView tvOrganization;
    private TextView tvEffect; //效应小区调查表
    private TextView tvPeasant; //小班贫困农户调查表
    private TextView tvEnterprise; //小班参与合作企业调查表
    private TextView tvCheck; //小班绩效考核表

    /**
     * Each method matches one clickable entry, and the dialog has already been dismissed when the
     * method is called.
     */
    public interface OnCallBackListener {
        public void organization();

        public void effect();

        public void peasant();

        public void enterprise();

        public void check();
    }

    public void setOnCallBackListener(OnCallBackListener onCallBackListener) {
        this.onCallBackListener = onCallBackListener;
    }

    /**
     * Call this before the view is created; a later call does not refresh labels that are already
     * shown.
     */
    public void setFeatureEntity(FeatureEntity featureEntity) {
        this.featureEntity = featureEntity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //去除dialog边框
        setStyle(STYLE_NO_FRAME, R.style.Theme_AppCompat_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_table, null);
        tvCountry = (TextView) view.findViewById(R.id.tv_country);
        tvTowns = (TextView) view.findViewById(R.id.tv_towns);
        tvVillage = (TextView) view.findViewById(R.id.tv_village);
        tvNum = (TextView) view.findViewById(R.id.tv_num);
        tvTreeName = (TextView) view.findViewById(R.id.tv_tree_name);
        tvArea = (TextView) view.findViewById(R.id.tv_area);
        tvOrganization = (TextView) view.findViewById(R.id.tv_organization);
        tvEffect = (TextView) view.findViewById(R.id.tv_effect);
        tvPeasant = (TextView) view.findViewById(R.id.tv_peasant);
        tvEnterprise = (TextView) view.findViewById(R.id.tv_enterprise);
        tvCommunity = (TextView) view.findViewById(R.id.tv_community);
        tvCheck = (TextView) view.findViewById(R.id.tv_check);
        // With no entity, the labels keep their layout text, but all five entries still respond to
        // clicks.
        if (featureEntity != null) {
            tvCountry.setText("区县:" + featureEntity.getCounty());
            tvTowns.setText("乡镇:" + featureEntity.getTowns());
            tvVillage.setText("村:" + featureEntity.getVillage());
            tvCommunity.setText("社:" + featureEntity.getCommunity());
            tvNum.setText("小班号:" + featureEntity.getNumber());
            // The tree name value is passed through TreeTypeForSF.getTreeType before it is
            // displayed.
            tvTreeName.setText("树种:" + TreeTypeForSF.getTreeType(featureEntity.getTreeName()));
            tvArea.setText("面积:" + transformArea(featureEntity.getArea()) + "公顷");
        }
        tvOrganization.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first closes the dialog even when no listener is set. The callback
                // then runs after the dialog is gone.
                dismiss();
                if (onCallBackListener != null) {
                    onCallBackListener.organization();
                }
            }
        });

        tvEffect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (onCallBackListener != null) {
                    onCallBackListener.effect();
                }
            }
        });
        tvEnterprise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (onCallBackListener != null) {
                    onCallBackListener.enterprise();
                }
            }
        });
        tvPeasant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (onCallBackListener != null) {
                    onCallBackListener.peasant();
                }
            }
        });
        tvCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (onCallBackListener != null) {
                    onCallBackListener.check();
                }
            }
        });
        return view;
    }

    /**
     * Logs the raw value at error level with tag "vd", divides it by 15, then rounds half-up to
     * four decimals by formatting and re-parsing. For example, 100 becomes 6.666666…, formats as
     * "6.6667", and returns 6.6667.
     */
    private double transformArea(double area) {
        Log.e("vd", "" + area);
        area = area / 15;
        // Formatted in Locale.US, so the text that parseDouble reads always has a decimal point.
        area = Double.parseDouble(String.format(Locale.US, "%.4f", area));
        return area;
    }
}
