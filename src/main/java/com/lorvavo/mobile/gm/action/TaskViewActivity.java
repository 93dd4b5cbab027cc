/*
 * Shows one task, passed in under the "task" extra, as a summary panel over a map on which its
 * route nodes are drawn. onCreate loads the route's nodes, hands the base class's map to
 * TaskService, fills the panel and draws the task in that order. The panel collapses and expands
 * through the arrow controls or vertical flings reported by GestureHelper to onFling. Deleting
 * asks for confirmation, removes the task, then either drops the route from the cache or saves it
 * with its remaining tasks, and finishes with TASKDEL_RESULT_OK.
 */
package com.lorvavo.mobile.gm.action;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.context.Constants;
import com.lorvavo.mobile.gm.domain.Route;
import com.lorvavo.mobile.gm.domain.RouteNode;
import com.lorvavo.mobile.gm.domain.Task;
import com.lorvavo.mobile.gm.service.RouteService;
import com.lorvavo.mobile.gm.service.TaskService;
import com.lorvavo.mobile.gm.util.TimeUtil;
import com.lorvavo.mobile.gm.widget.GestureHelper;
import com.lorvavo.mobile.gm.widget.GestureInfo;
import com.lorvavo.mobile.gm.widget.GestureListener;
import com.lorvavo.mobile.gm.widget.ImgBtn;
import com.lorvavo.mobile.gm.widget.PromptDialog;
import com.lorvavo.mobile.gm.widget.TitleBar;
import com.lorvavo.mobile.gm.widget.event.OnBtnClickListener;

import java.text.DecimalFormat;
import java.util.Collection;

public class TaskViewActivity extends MapActivityArcGis implements GestureListener{
	
	private GestureHelper gestureHelper;
	private TaskService taskServiceTask;
	private RouteService routeServiceTask;
	private LinearLayout taskView;
	private Task task;
	private Collection<RouteNode> taskNodes;

	private LinearLayout arrow_down;
	private ImageView arrow_up;
	/**
	 * At most two decimals and no trailing zeros: 1.5 prints as "1.5" and 2.0 as "2".
	 */
	private DecimalFormat df = new DecimalFormat("#.##");
	
	@Override
	protected int getLayOut() {
		return R.layout.taskview;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The launching screen must supply the Task under "task"; without extras this line fails.
		task = (Task) bundle.get("task");
		taskServiceTask = new TaskService(this);
		routeServiceTask = new RouteService(this);
		// Loaded here so initMap can draw the nodes once the panel has been filled.
		taskNodes = routeServiceTask.getNodes(task.getRoute().getId());
		// The map has to be set on the service before drawTask runs in initMap.
		taskServiceTask.setMap(map);
		
		gestureHelper = new GestureHelper(this, this);
		// Ties the helper to the summary panel and the title bar; flings are delivered to onFling
		// below.
		gestureHelper.relation(new View[]{findViewById(R.id.taskView),findViewById(R.id.head)});
		
		taskView = (LinearLayout)findViewById(R.id.taskView);
		
		((TitleBar)findViewById(R.id.head)).setRightView(loadView(R.layout.headr_delete));
		
		initTaskSearchInit();
		initTaskSearchEventListener();
		
	}

	@Override
	protected View getMapView() {
		return  findViewById(R.id.mapView);
	}
	
	public void initTaskSearchInit(){
		//初始化任务界面元素
		arrow_down = (LinearLayout)findViewById(R.id.arrow_down);
		arrow_up = (ImageView)findViewById(R.id.arrow_up);
		
		TextView headTitleTV = (TextView) findViewById(R.id.headTitle);
		headTitleTV.setText(task.getName());
		
		TextView title = (TextView) findViewById(R.id.title);
		title.setText("任务:"+task.getName());
		
		TextView route = (TextView) findViewById(R.id.route);
		route.setText("路线:"+task.getRoute().getName());
		
		TextView period_days = (TextView) findViewById(R.id.period_days);
		period_days.setText("周期:"+task.getPeriod_days());
		
		TextView patrolTime = (TextView) findViewById(R.id.patrolTime);
		// Start and end times are stored in seconds; multiplying by 1000L gives milliseconds in
		// long arithmetic, so a value such as 1,700,000,000 seconds does not overflow int.
		patrolTime.setText("时间:"+TimeUtil.transTime2(task.getStart_time()*1000L,task.getEnd_time()*1000L));
		
		TextView distance = (TextView) findViewById(R.id.distance);
		distance.setText("总里程:"+df.format(task.getRoute().getDistance()/1000)+"km");
		
		TextView nodes = (TextView) findViewById(R.id.nodes);
		// The count comes from the route's own node list, not from the taskNodes loaded in
		// onCreate.
		nodes.setText("巡检点:"+task.getRoute().getRouteNodes().size()+"个");
		
		TextView person = (TextView) findViewById(R.id.person);
		person.setText("巡检人:"+task.getPerson());
		
		TextView creat_name = (TextView) findViewById(R.id.creat_name);
		creat_name.setText("发布人:"+task.getCreat_name());
		
		initMap();	
	}
	
	public void initTaskSearchEventListener(){
		((ImgBtn)findViewById(R.id.btn_headbtn)).setOnBtnClickListener(new OnBtnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((ImgBtn)findViewById(R.id.head_delete)).setOnBtnClickListener(new OnBtnClickListener() {
			@Override
			public void onClick(View v) {
				final PromptDialog delDialog = new PromptDialog(TaskViewActivity.this);
				delDialog.setMessage("是否确认删除该任务？");
				delDialog.setNegativeButton("取消").setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The pressed button is tinted before the dialog closes.
						v.setBackgroundColor(getResources().getColor(R.color.light_green));
						delDialog.dismiss();
					}
				});
				delDialog.setPositiveButton("确定").setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						v.setBackgroundColor(getResources().getColor(R.color.light_green));
						delDialog.dismiss();
						// The route and its id are captured before the task is removed, as both
						// are needed afterwards.
						Route routetask = task.getRoute();
						Integer routetask_id = task.getRoute().getId();
						// Other tasks on the same route decide whether the route is kept. The task
						// is deleted (by id) first, so the query finds only the others.
						taskServiceTask.remove(task);
						Collection<Task> taskFilters = taskServiceTask.findByRouteId(routetask_id);
						// No tasks left on the route: it is dropped from the cache; otherwise the
						// route keeps only the remaining tasks and is saved again.
						if (taskFilters.size()==0) {
							routeServiceTask.cacheRemove(routetask);
						} else {
							routetask.setTasks(taskFilters);
							routeServiceTask.save(routetask);
						}
						// TaskListActivity reacts to this code by rebuilding its list.
						setResult(Constants.TASKDEL_RESULT_OK,getIntent());
						prompt("删除成功");
						finish();
					}
				});
			}
		});
		
		arrow_down.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				taskViewVisible();
			}
		});
		
		arrow_up.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				taskViewGone();
			}
		});
    }
    
    public void taskViewGone(){
		// The hide animation starts and the panel is set GONE at once, with the down arrow shown
		// so it can be reopened.
		Animation anim = AnimationUtils.loadAnimation(this.getApplicationContext(),R.anim.spinnerhide);
		taskView.startAnimation(anim);
		arrow_down.setVisibility(View.VISIBLE);
		taskView.setVisibility(View.GONE);
	}
	
	public void taskViewVisible(){
		// The down arrow is hidden before the panel slides back in.
		arrow_down.setVisibility(View.GONE);
		Animation anim1 = AnimationUtils.loadAnimation(this.getApplicationContext(),R.anim.spinner);
		taskView.startAnimation(anim1);
		taskView.setVisibility(View.VISIBLE);
	}
		
	public void initMap(){
		//设置任务图层
		taskServiceTask.drawTask(task, taskNodes);	
	}
	
	@Override
	public void onFling(GestureInfo gestureInfo) {
		// With the title bar bottom at 120 px, a fling from y 80 to y 250 starts inside the bar
		// and moves 170 px down (over 100), so the panel opens; when open, a fling from y 400 up
		// to y 250 below the panel's top moves 150 px up and closes it.
		if (taskView.getVisibility() == View.GONE) {
			//从标题栏向下滑动时展开任务简介
			if (gestureInfo.getStartY() <= findViewById(R.id.head).getY()+findViewById(R.id.head).getHeight() && gestureInfo.getEndY()-gestureInfo.getStartY() > 100) {
				taskViewVisible();
			}
		}
		else {
			//在任务简介内向上滑动时收起
			if (gestureInfo.getStartY()>taskView.getY() && gestureInfo.getStartY()-gestureInfo.getEndY() > 100) {
				taskViewGone();			
			}
		}
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    // The route service is released after the base class has finished its own teardown.
	    routeServiceTask.release();
	}

}
