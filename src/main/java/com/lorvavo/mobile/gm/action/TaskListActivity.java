/*
 * Shows the user's task list and lets them pick one to return to the calling screen. A download
 * button asks for confirmation through TaskService, shows a progress dialog and runs the download
 * off the UI thread; TaskService reports back through handlerTaskDownload, whose success branch
 * rebuilds the list and dismisses the dialog. Picking a row marks that task read, saves it and
 * finishes with the task under "task" and TASK_RESULT_OK. The destroyed flag and handler cleanup
 * keep late download messages from touching a finished screen.
 */
package com.lorvavo.mobile.gm.action;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.context.Constants;
import com.lorvavo.mobile.gm.domain.Task;
import com.lorvavo.mobile.gm.service.RouteService;
import com.lorvavo.mobile.gm.service.TaskService;
import com.lorvavo.mobile.gm.util.DlgCallback;
import com.lorvavo.mobile.gm.widget.AsyncExecutor;
import com.lorvavo.mobile.gm.widget.ImgBtn;
import com.lorvavo.mobile.gm.widget.TaskAdapter;
import com.lorvavo.mobile.gm.widget.event.OnBtnClickListener;

public class TaskListActivity extends LeafActivity {
	
	private TaskService taskService;
	private RouteService routeService;
	private ListView listView;
	private TaskAdapter adapter;
	private ProgressDialog progressDialog;
	private Handler handlerTaskDownload;
	
	/**
	 * Number of new tasks reported by the last successful download.
	 */
	private int count = 0;
	/**
	 * Set in onDestroy; the handler drops every message once it is true.
	 */
	private boolean destroyed = false;
	
	@Override
	protected int getLayOut(){
		return R.layout.tasklist;
	}

	@Override
	protected String getHeadTitle() {
		return "我的任务";
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);
		
		routeService = new RouteService(this);
		
		getHead().setRightView(loadView(R.layout.headr_search_download));
		
		// Created on the UI thread in onCreate, so messages posted from the background download
		// are handled where views may be changed.
		handlerTaskDownload = new Handler()
		{
		   @Override
		   public void handleMessage(Message msg) {
			   if (destroyed) {
				   return;
			   }
			   switch (msg.what) {
				// Download finished: arg1 holds the number of new tasks. TASK_RESULT_OK is set now
				// so the caller refreshes even if the user backs out without picking.
				case Constants.MSG_WHAT_DOWNLOADSUCCESS_TASK: {
					setResult(38, getIntent());
					count = msg.arg1;
					prompt("共"+count+"条新任务");
					initListView();
					break;
				}
				case Constants.MSG_WHAT_DOWNLOADERROR: {
					progressDialog.dismiss();
					prompt("网络连接失败");
					break;
				}
			   }
		   }
		};
				
		// Must come after the handler exists, because TaskService posts its download outcome to
		// it, and before initListView, whose adapter needs this service.
		taskService = new TaskService(this,handlerTaskDownload);
		
		initListView();
		
		initEventListener();
		
	}
	
	public void initEventListener(){
		((ImgBtn)findViewById(R.id.btn_headbtn)).setOnBtnClickListener(new OnBtnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((ImgBtn)findViewById(R.id.head_download)).setOnBtnClickListener(new OnBtnClickListener() {
			@Override
			public void onClick(View v) {
				taskService.downloadDlg(new DlgCallback() {
					@Override
					public void callback(Object... result) {
						// The dialog callback passes a Boolean first; only a true value starts the
						// download.
						if((Boolean)result[0]){
		    				progressDialog = ProgressDialog.show(TaskListActivity.this, "","正在下载任务，请等待...", true);
		    				download();
		    			}
					}
				});
			}
		});
	}
	
	private void download(){
		asyncExecute(new AsyncExecutor() {
			@Override
			public void execute() {
				taskService.download(10, 0, routeService);	
			}
		});
	}
	
	public void initListView(){
		//ListView以及Adapter
		listView = (ListView) findViewById(R.id.listView);
		// A new adapter is built on each call, so the list is reloaded from the services after a
		// download or a deletion.
		adapter = new TaskAdapter(this, taskService, routeService, null, true);
		listView.setAdapter(adapter);
		// Closes the download progress dialog once the list has been refreshed.
		if(progressDialog != null)
			progressDialog.dismiss();
		listViewItemClick();
	}
	
	private void listViewItemClick(){
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {	
				// The task id is read back from the row's task_id text, which must hold an integer
				// or parseInt throws.
				int task_id = Integer.parseInt (((TextView) view.findViewById(R.id.task_id)).getText().toString());
				Task task = taskService.findById(task_id);
				task.setIsRead(1);
				taskService.save(task);
				// Hides the unread marker on the tapped row right away.
				view.findViewById(R.id.isRead).setVisibility(View.GONE);
				getIntent().putExtra("task", task);
				setResult(Constants.TASK_RESULT_OK,getIntent());
				finish();
			}
		});
	}
	
	@Override
    protected void onDestroy() {
	    // The flag is set before pending messages are removed, so a message the download thread
	    // posts after this point is still ignored.
	    destroyed = true;
	    handlerTaskDownload.removeCallbacksAndMessages(null);
	    if (progressDialog != null && progressDialog.isShowing()) {
	    	progressDialog.dismiss();
	    }
	    routeService.release();
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// TASKDEL_RESULT_OK is what TaskViewActivity returns after deleting a task.
		if(resultCode == Constants.TASKDEL_RESULT_OK){
			// No data intent is attached here; the list is rebuilt so the deleted task disappears.
			setResult(Constants.TASK_RESULT_OK);
			initListView();
		}
	}
}
