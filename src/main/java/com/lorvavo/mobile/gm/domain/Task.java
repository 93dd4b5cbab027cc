/*
 * Persisted task record mapped to the gm_task table, holding schedule, creator, progress and sync
 * fields alongside a link to its Route. A task is either loaded from the database or built from a
 * server JSON object: the JSONObject constructor reads the id and then calls update, which fills
 * the name, period, time window, person and creator name. update can also be called again on an
 * existing task to refresh those descriptive fields without touching the id or the progress, state
 * and sync fields.
 */
package com.lorvavo.mobile.gm.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "gm_task")
public class Task extends BaseEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Primary key supplied by the caller or the JSON id, not generated; two tasks with the same id
     * map to the same row.
     */
    @DatabaseField(id = true, index = true)
    private int id;
    @DatabaseField
    private String unit_code;
    @DatabaseField
    private String name;
    /**
     * Stored as the Route's id; with foreignAutoRefresh, ORMLite loads the full Route whenever a
     * Task is read.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Route route;//路线
    @DatabaseField
    private int period_days;//周期
    /**
     * start_time and end_time are boxed Longs so a missing time can stay null, which update sets
     * when the JSON value is JSONObject.NULL.
     */
    @DatabaseField
    private Long start_time;//开始时间
    @DatabaseField
    private Long end_time;//结束
    @DatabaseField
    private String person;//执行的人

    @DatabaseField
    private int create_by;//创建者ID
    @DatabaseField
    private String creat_name;//创建者
    @DatabaseField
    private int frequency;//频次
    @DatabaseField
    private int state;//状态
    @DatabaseField
    private long create_date;//创建时间
    @DatabaseField
    private int dept_id;//组织结构ID
    @DatabaseField
    private int source;//任务来源

    @DatabaseField
    private int isRead;

    @DatabaseField
    private double finishPercent;//任务完成百分比


    @DatabaseField
    private int isOverdue;//任务是否过期

    /**
     * Starts false for a new Task; neither the JSON constructor nor update changes it.
     */
    @DatabaseField
    private boolean isSync;

    public boolean getIsSync() {
        return isSync;
    }

    public void setIsSync(boolean sync) {
        isSync = sync;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getCreate_date() {
        return create_date;
    }

    public void setCreate_date(long create_date) {
        this.create_date = create_date;
    }

    public int getDept_id() {
        return dept_id;
    }

    public void setDept_id(int dept_id) {
        this.dept_id = dept_id;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public String getUnit_code() {
        return unit_code;
    }

    public void setUnit_code(String unit_code) {
        this.unit_code = unit_code;
    }

    public int getCreate_by() {
        return create_by;
    }

    public void setCreate_by(int create_by) {
        this.create_by = create_by;
    }

    public int getIsOverdue() {
        return isOverdue;
    }

    public void setIsOverdue(int isOverdue) {
        this.isOverdue = isOverdue;
    }

    public double getFinishPercent() {
        return finishPercent;
    }

    public void setFinishPercent(double finishPercent) {
        this.finishPercent = finishPercent;
    }

    public int getIsRead() {
        return isRead;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Route getRoute() {
        return route;
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    public int getPeriod_days() {
        return period_days;
    }

    public void setPeriod_days(int period_days) {
        this.period_days = period_days;
    }

    public Long getStart_time() {
        return start_time;
    }

    public void setStart_time(Long start_time) {
        this.start_time = start_time;
    }

    public Long getEnd_time() {
        return end_time;
    }

    public void setEnd_time(Long end_time) {
        this.end_time = end_time;
    }

    public String getPerson() {
        return person;
    }

    public void setPerson(String person) {
        this.person = person;
    }

    public String getCreat_name() {
        return creat_name;
    }

    public void setCreat_name(String creat_name) {
        this.creat_name = creat_name;
    }

    public Task() {
    }

    /**
     * Overwrites name, period_days, start_time, end_time, person and creat_name from the JSON and
     * returns this for chaining. The assignments run in order, so when one key is missing or
     * unconvertible the JSONException is printed and every later field keeps its old value; a
     * missing person key, for example, leaves person and creat_name unchanged while name and the
     * times are already updated.
     */
    public Task update(JSONObject taskObject) {
        try {
            // get(...).toString() turns any JSON value into text, so a JSON null here becomes the
            // text "null" rather than a Java null.
            this.name = taskObject.get("name").toString();
            this.period_days = taskObject.getInt("period_days");
            // JSONObject.NULL is compared by identity because org.json represents JSON null with
            // that single sentinel; any other value is cast straight to Long.
            this.start_time = taskObject.get("start_time") == JSONObject.NULL ? null : (Long) taskObject.get("start_time");
            this.end_time = taskObject.get("end_time") == JSONObject.NULL ? null : (Long) taskObject.get("end_time");
            this.person = taskObject.get("person").toString();
            this.creat_name = taskObject.get("creat_name").toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * The id is read in its own try block before update runs, so a missing or bad id is printed
     * and left at 0 while the descriptive fields are still filled.
     */
    public Task(JSONObject taskObject) {
        try {
            this.id = (Integer) taskObject.get("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        update(taskObject);

    }

    /**
     * Lists every persisted field except isSync; route is appended through its own toString.
     */
    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("Task{");
        sb.append("id=").append(id);
        sb.append(", unit_code='").append(unit_code).append('\'');
        sb.append(", name='").append(name).append('\'');
        sb.append(", route=").append(route);
        sb.append(", period_days=").append(period_days);
        sb.append(", start_time=").append(start_time);
        sb.append(", end_time=").append(end_time);
        sb.append(", person='").append(person).append('\'');
        sb.append(", create_by=").append(create_by);
        sb.append(", creat_name='").append(creat_name).append('\'');
        sb.append(", frequency=").append(frequency);
        sb.append(", state=").append(state);
        sb.append(", create_date=").append(create_date);
        sb.append(", dept_id=").append(dept_id);
        sb.append(", source=").append(source);
        sb.append(", isRead=").append(isRead);
        sb.append(", finishPercent=").append(finishPercent);
        sb.append(", isOverdue=").append(isOverdue);
        sb.append('}');
        return sb.toString();
    }
}
