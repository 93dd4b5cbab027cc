/*
 * Per-task completion summary stored in gm_task_complete, one row per task id, recording node
 * counts, elapsed time, mileage, user, track counts and a sync flag. Every constructor stamps
 * updateTime with the current time in milliseconds, so a record built now and saved later still
 * carries its construction moment unless setUpdateTime is called again. The six-argument
 * constructor fills the counts, time, mileage and user; the task window, period, frequency and
 * track figures are set only through their setters.
 */
package com.lorvavo.mobile.gm.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

@DatabaseTable(tableName = "gm_task_complete")
public class TaskComplete extends BaseEntity implements Serializable {

    /**
     * No-argument form needed by ORMLite when it reads rows; the stamp set here is then replaced
     * by the stored updateTime column.
     */
    public TaskComplete() {
        // Date.getTime gives milliseconds since the epoch; the same stamp is taken in all three
        // constructors.
        long time = new Date().getTime();
        setUpdateTime(time);
    }

    public TaskComplete(int taskId) {
        this.taskId = taskId;
        long time = new Date().getTime();
        setUpdateTime(time);
    }

    /**
     * mileage arrives as an int and is widened into the double field, so 12 is stored as 12.0; a
     * fractional mileage can only be supplied through setMileage.
     */
    public TaskComplete(int taskId, int tnodeTotal, int tnodeComplete, long timeTotal,int mileage,int uId) {
        this.taskId = taskId;
        this.tnodeTotal = tnodeTotal;
        this.tnodeComplete = tnodeComplete;
        this.timeTotal = timeTotal;
        this.mileage = mileage;
        this.uId = uId;
        long time = new Date().getTime();
        setUpdateTime(time);
    }

    private static final long serialVersionUID = 1L;


    /** 任务id */
    @DatabaseField(id = true, index = true)
    private int taskId;

    /** 点位总数 */
    @DatabaseField
    private int tnodeTotal;

    /** 完成总数 */
    @DatabaseField
    private int tnodeComplete;

    /** 任务完成时长 */
    @DatabaseField
    private long timeTotal;

    @DatabaseField
    private double mileage;

    @DatabaseField
    private int uId;

    @DatabaseField
    private long updateTime;

    /**
     * Kept as an int flag rather than a boolean; it starts at 0 and changes only through
     * setIsSync.
     */
    @DatabaseField
    private int isSync;

    @DatabaseField
    private long taskStartTime;

    @DatabaseField
    private long taskEndTime;

    /**
     * Period and frequency are held as doubles here, while Task stores its period_days and
     * frequency as ints.
     */
    @DatabaseField
    private double taskPeriodDay;

    @DatabaseField
    private double taskFrequency;

    @DatabaseField
    private int trackTotal;

    @DatabaseField
    private int trackOutOfRange;

    public long getTaskStartTime() {
        return taskStartTime;
    }

    public void setTaskStartTime(long taskStartTime) {
        this.taskStartTime = taskStartTime;
    }

    public long getTaskEndTime() {
        return taskEndTime;
    }

    public void setTaskEndTime(long taskEndTime) {
        this.taskEndTime = taskEndTime;
    }

    public double getTaskPeriodDay() {
        return taskPeriodDay;
    }

    public void setTaskPeriodDay(double taskPeriodDay) {
        this.taskPeriodDay = taskPeriodDay;
    }

    public double getTaskFrequency() {
        return taskFrequency;
    }

    public void setTaskFrequency(double taskFrequency) {
        this.taskFrequency = taskFrequency;
    }

    public int getTrackTotal() {
        return trackTotal;
    }

    public void setTrackTotal(int trackTotal) {
        this.trackTotal = trackTotal;
    }

    public int getTrackOutOfRange() {
        return trackOutOfRange;
    }

    public void setTrackOutOfRange(int trackOutOfRange) {
        this.trackOutOfRange = trackOutOfRange;
    }

    public int getTaskId() {
        return taskId;
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    public int getTnodeTotal() {
        return tnodeTotal;
    }

    public void setTnodeTotal(int tnodeTotal) {
        this.tnodeTotal = tnodeTotal;
    }

    public int getTnodeComplete() {
        return tnodeComplete;
    }

    public void setTnodeComplete(int tnodeComplete) {
        this.tnodeComplete = tnodeComplete;
    }

    public long getTimeTotal() {
        return timeTotal;
    }

    public void setTimeTotal(long timeTotal) {
        this.timeTotal = timeTotal;
    }

    public double getMileage() {
        return mileage;
    }

    public void setMileage(double mileage) {
        this.mileage = mileage;
    }

    public int getuId() {
        return uId;
    }

    public void setuId(int uId) {
        this.uId = uId;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public int getIsSync() {
        return isSync;
    }

    public void setIsSync(int isSync) {
        this.isSync = isSync;
    }

    /**
     * Field order differs from declaration order: the task window, period, frequency and track
     * figures are printed right after taskId.
     */
    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("TaskComplete{");
        sb.append("taskId=").append(taskId);
        sb.append(", taskStartTime=").append(taskStartTime);
        sb.append(", taskEndTime=").append(taskEndTime);
        sb.append(", taskPeriodDay=").append(taskPeriodDay);
        sb.append(", taskFrequency=").append(taskFrequency);
        sb.append(", tnodeTotal=").append(tnodeTotal);
        sb.append(", trackTotal=").append(trackTotal);
        sb.append(", trackOutOfRange=").append(trackOutOfRange);
        sb.append(", tnodeComplete=").append(tnodeComplete);
        sb.append(", timeTotal=").append(timeTotal);
        sb.append(", mileage=").append(mileage);
        sb.append(", uId=").append(uId);
        sb.append(", updateTime=").append(updateTime);
        sb.append(", isSync=").append(isSync);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Static accessor for the serialization version constant, which is 1L.
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }
}
