/*
 * Lets the user filter locally stored users by typing part of a real name, showing the matches in
 * a list under the search field. Each text change reloads every User row from the ORMLite database
 * sorted by real_name, keeps those whose name contains the typed text, and refreshes the list's
 * adapter. A tap near the field's right-hand icon empties it, the back image closes the screen,
 * and touches reaching the activity itself hide the soft keyboard while a view has focus.
 */
package com.lorvavo.mobile.gm.message.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.message.adapter.SearchListAdapter;
import com.lorvavo.mobile.gm.message.db.DatabaseHelper;
import com.lorvavo.mobile.gm.message.domain.User;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends Activity {

    private EditText mSearchEditText;
    private ImageView mPressBackImageView;
    private LinearLayout mLlHostory, mLlFoundUser;
    private ListView mLvHistosy, mLvUser;
    private SearchListAdapter mAdapter;
    private ProgressDialog dialog;
    /**
     * Holds the current matches; it is cleared and refilled on every text change and was passed to
     * the adapter when the list was set up.
     */
    private List<User> foundUsers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        initView();
    }

    private void initView() {
        mSearchEditText = (EditText) findViewById(R.id.ac_et_search);
        mPressBackImageView = (ImageView) findViewById(R.id.ac_iv_press_back);

        mLlHostory = (LinearLayout) findViewById(R.id.ll_history);
        mLlFoundUser = (LinearLayout) findViewById(R.id.ll_found_user);
        mLvHistosy = (ListView) findViewById(R.id.lv_history);
        mLvUser = (ListView) findViewById(R.id.lv_found_user);

        mPressBackImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mAdapter=new SearchListAdapter(foundUsers);
        mLvUser.setAdapter(mAdapter);
        mLvUser.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object object=parent.getItemAtPosition(position);
                if(object instanceof User){
                    TextUtils.isEmpty(((User) object).getRealName());
                }
            }
        });

        mSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                return;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Clearing first means an empty query shows no matches at all.
                foundUsers.clear();
                // A fresh helper is opened on each keystroke and closed in the finally block, so
                // no connection outlives a single change.
                DatabaseHelper dbHelper = new DatabaseHelper(SearchActivity.this);
                    try {
                        Dao<User, Integer> dao = dbHelper.getDao(User.class);
                        // Loads every user in ascending real_name order, so matches keep that
                        // order; the filtering happens in memory, not in SQL.
                        List<User> users = dao.queryBuilder().orderBy("real_name",true).query();
                    // contains is case-sensitive: typing "an" keeps "Jane" but not "Anna", and an
                    // empty field adds nothing.
                    for (User user : users) {
                        // A user with a null real name never matches.
                        if(!TextUtils.isEmpty(s) && user.getRealName() != null && user.getRealName().contains(s)){
                            foundUsers.add(user);
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    dbHelper.close();
                }
            }
        });

        //删除模糊查询
        mSearchEditText.setOnTouchListener(new View.OnTouchListener() {

            @SuppressWarnings("deprecation")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Index 2 is the right-hand compound drawable, and the hit zone is twice its
                    // width back from the field's right edge; with a 24-pixel icon and a right
                    // edge at 1000, a release at raw x 952 or more clears the text.
                    if(event.getRawX() >= (mSearchEditText.getRight() - mSearchEditText.getCompoundDrawables()[2].getBounds().width() * 2))
                    {
                        mSearchEditText.setText("");
                        mSearchEditText.clearFocus();
                        // Returning true consumes the release so the field does not also handle it
                        // as an ordinary tap.
                        return true;
                    }
                }
                return false;
            }
        });

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches land here only when no child view consumed them; if something holds focus the
        // keyboard is hidden and that result is returned instead of the default handling.
        if(getCurrentFocus() != null){
            InputMethodManager imm = (InputMethodManager)getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            return imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);
        }
        return super.onTouchEvent(event);
    }




}
