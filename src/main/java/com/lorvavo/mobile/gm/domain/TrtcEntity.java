/*
 * Public fields only, no behavior: user name and id, room number, type, app id and signature.
 */
package com.lorvavo.mobile.gm.domain;

public class TrtcEntity {
  public String userRealName;//用户真实名称
  public String userUid;//用户的ID标识
  public int roomId;//会议的标识
  public int trtcType;//会议的类型
  public int appId;
  public String userSig;
}
