/*
 * Plain data holder pairing a sign-in completion record (state, unit code, update time, user and
 * department ids) with the SignInTask it belongs to. It has no persistence annotations, so each
 * getter and setter only reads or writes its own field.
 */
package com.lorvavo.mobile.gm.domain;

public class SignInHistory {
    private int complete_state;
    private String unit_code;
    private long update_time;
    private int user_id;
    private int dept_id;
    /**
     * Linked task object; the setter stores the reference it is given, and null is accepted.
     */
    private SignInTask signInTask;

    public int getComplete_state() {
        return complete_state;
    }

    public void setComplete_state(int complete_state) {
        this.complete_state = complete_state;
    }

    public String getUnit_code() {
        return unit_code;
    }

    public void setUnit_code(String unit_code) {
        this.unit_code = unit_code;
    }

    public long getUpdate_time() {
        return update_time;
    }

    public void setUpdate_time(long update_time) {
        this.update_time = update_time;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public int getDept_id() {
        return dept_id;
    }

    public void setDept_id(int dept_id) {
        this.dept_id = dept_id;
    }

    public SignInTask getSignInTask() {
        return signInTask;
    }

    public void setSignInTask(SignInTask signInTask) {
        this.signInTask = signInTask;
    }
}
