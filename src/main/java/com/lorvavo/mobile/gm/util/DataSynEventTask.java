package com.lorvavo.mobile.gm.util;

import com.lorvavo.mobile.gm.domain.Task;

/**
 * 任务同步消息(EventBus)
 *
 * Posted by SetActivity when the task list returns a chosen task (result 38), so that the map
 * shows the task's route.
 */
public class DataSynEventTask {

	/**
	 * The task object exactly as posted; this class makes no copy.
	 */
	private final Task task;

	public DataSynEventTask(Task task) {
		this.task = task;
	}

	public Task getTask() {
		return task;
	}
}
