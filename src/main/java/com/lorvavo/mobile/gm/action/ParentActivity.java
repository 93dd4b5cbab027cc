/*
 * Base for activities that put their own layout inside the container of the shared base layout,
 * with each subclass giving its layout id through getLayOut. After inflating, onCreate removes the
 * left menu from the drawer if the tree has one, and only then calls Injector.bindComponent, so
 * binding sees the full view tree.
 */
package com.lorvavo.mobile.gm.action;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.widget.LinearLayout;

import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.aop.Injector;

public abstract class ParentActivity extends BaseActivity {
    public Fragment activeFragment;
    private DrawerLayout drawer_lm;
    private ActionBarDrawerToggle mDrawerToggle;

    protected abstract int getLayOut();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base);
        LinearLayout container = (LinearLayout)findViewById(R.id.container);
        // Inflating with the container as parent attaches the subclass layout to it directly.
        getLayoutInflater().inflate(getLayOut(), container);
        initLeftMenu();
        // Comes after inflation so that views from the subclass layout already exist when binding
        // runs.
        Injector.bindComponent(this);
    }

    protected void initLeftMenu(){
        if(findViewById(R.id.leftMenu) == null) {
            return;
        }
        drawer_lm = (DrawerLayout) findViewById(R.id.drawer_lm);
        // Only the first drawer child with the leftMenu id is removed; the break stops the loop
        // before removal shifts the indices of the remaining children.
        for(int i=0; i<drawer_lm.getChildCount(); i++){
            if(drawer_lm.getChildAt(i).getId() == R.id.leftMenu) {
                drawer_lm.removeViewAt(i);
                break;
            }
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
