package com.lorvavo.mobile.gm.widget;

import java.util.Date;

/**
 * hunter信息接口
 */
public interface HunterMessage {
    /**
     * 返回hunter与此节点绑定着的对象
     */
    public Object getBound();

    /**
     * 信息的创建时间
     */
    public Date getCreateTime();


}
