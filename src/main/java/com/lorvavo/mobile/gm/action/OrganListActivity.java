/*
 * Lists the logged-in user's organization-management records from the local LitePal database,
 * reloading them on every resume, and opens OrganizationActivity for a tapped record. A record
 * with no gdCode is first reverse-geocoded from its stored user latitude and longitude through the
 * AMap search service, which fills in its county and area code before it is forwarded. The record
 * reaches OrganizationActivity as a sticky EventBus event, not as an Intent extra. The one
 * organList instance is shared with the adapter and refilled in place.
 */
package com.lorvavo.mobile.gm.action;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.blankj.utilcode.util.ConvertUtils;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.context.AppContext;
import com.lorvavo.mobile.gm.domain.OrganizationManagementEntity;
import com.lorvavo.mobile.gm.message.utils.SToast;
import com.lorvavo.mobile.gm.widget.OrganAdapter;
import com.lorvavo.mobile.gm.widget.RecyclerViewItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.litepal.LitePal;

public class OrganListActivity extends Activity {
    private ImageView ivBack;
    private RecyclerView rlvOrgan;
    private TextView tvEmpty;
    private TextView tvTitle;
    /**
     * Given to the adapter once in initView, so onResume must clear and refill this same list
     * rather than assign a new one, or the adapter would keep showing the old list.
     */
    private List<OrganizationManagementEntity> organList = new ArrayList<>();
    private OrganAdapter organAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_organ_list);
        initView();
    }

    private void initView() {
        ivBack = (ImageView) findViewById(R.id.iv_back);
        rlvOrgan = (RecyclerView) findViewById(R.id.rlv_organ);
        tvEmpty = (TextView) findViewById(R.id.tv_empty);
        tvTitle = (TextView) findViewById(R.id.tv_title);

        organAdapter = new OrganAdapter(organList, this);
        rlvOrgan.setAdapter(organAdapter);
        rlvOrgan.setLayoutManager(new LinearLayoutManager(this));
        organAdapter.setOnCallListener(new OrganAdapter.OnCallListener() {
            @Override
            public void item(final OrganizationManagementEntity organizationManagementEntity) {
                // TextUtils.isEmpty treats both a null and an empty gdCode as missing, so either
                // case goes through reverse geocoding.
                if(TextUtils.isEmpty(organizationManagementEntity.getGdCode())){
                    //定位到实时位置
                    GeocodeSearch geocoderSearch = new GeocodeSearch(OrganListActivity.this);
                    // The listener runs later, after getFromLocationAsyn returns, and changes the
                    // same entity object the adapter holds, which is why the parameter is final.
                    geocoderSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
                        @Override
                        public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
                            // Only code 1000 counts as success here; any other code shows a toast
                            // and does not navigate, leaving the record unchanged.
                            if (rCode == 1000) {
                                String address = result.getRegeocodeAddress().getFormatAddress();
                                String district = result.getRegeocodeAddress().getDistrict();
                                String gdCode = result.getRegeocodeAddress().getAdCode();

                                // County and area code are set on the in-memory entity only;
                                // nothing here saves them to the database.
                                organizationManagementEntity.setCounty(district);
                                organizationManagementEntity.setGdCode(gdCode);

                                // A sticky post stays in EventBus after posting, so
                                // OrganizationActivity can still receive the record when it starts
                                // and registers after this call.
                                EventBus.getDefault().postSticky(organizationManagementEntity);
                                Intent intent = new Intent(OrganListActivity.this, OrganizationActivity.class);
                                startActivity(intent);

                            }else{
                                SToast.show(OrganListActivity.this, "获取地理位置信息错误,请重新获取");
                            }
                        }

                        @Override
                        public void onGeocodeSearched(GeocodeResult result, int rCode) {
                        }
                    });
                    double lat = organizationManagementEntity.getUserLat();
                    double lng = organizationManagementEntity.getUserLng();
                    LatLonPoint latLonPoint = new LatLonPoint(lat, lng);
                    RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 100,
                            GeocodeSearch.AMAP);// 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
                    geocoderSearch.getFromLocationAsyn(query);// 设置异步请求地点

                }else{
                    // A record that already has an area code skips the lookup and is forwarded
                    // straight away.
                    EventBus.getDefault().postSticky(organizationManagementEntity);
                    Intent intent = new Intent(OrganListActivity.this, OrganizationActivity.class);
                    startActivity(intent);
                }
            }
        });
        rlvOrgan.addItemDecoration(new RecyclerViewItemDecoration(ConvertUtils.dp2px(4), 0, 0, 0));
        //设置返回
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With no logged-in user the query is skipped and the list keeps whatever it held before.
        if(AppContext.getLoginUser() != null) {
            // The user id is turned into a string for the placeholder, and rows are ordered by the
            // upload column; running this on each resume shows changes made in other screens when
            // the user returns.
            List<OrganizationManagementEntity> mOrganList = LitePal.where("userId = ?", AppContext.getLoginUser().getId() + "").order("upload").find(OrganizationManagementEntity.class);
            if (mOrganList != null) {
                organList.clear();
                organList.addAll(mOrganList);
                // With rows, the list is shown and the title gets the row count, for example 3
                // rows gives "组织管理情况表(3)"; with none, the empty view replaces the list.
                if (organList.size() > 0) {
                    tvEmpty.setVisibility(View.GONE);
                    rlvOrgan.setVisibility(View.VISIBLE);
                    organAdapter.notifyDataSetChanged();
                    tvTitle.setText("组织管理情况表(" + mOrganList.size() + ")");
                }else{
                    tvEmpty.setVisibility(View.VISIBLE);
                    rlvOrgan.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
