/*
 * Mutable request payload: sender type and id, target ids with tokens split into potral and
 * manager lists, and trtcType, reqType and unitCode. Both lists start empty, so callers can add
 * targets without creating them.
 */
package com.lorvavo.mobile.gm.message.domain;

import java.util.ArrayList;
import java.util.List;

public class TrtcPostEntity {

    public int fromType;
    public int fromID;
    public ToIdEntity toID = new ToIdEntity();
    public static class ToIdEntity {
        public List<InfoEntity> potral = new ArrayList<>();
        public List<InfoEntity> manager = new ArrayList<>();
    }
    public static class InfoEntity {
        public int id;
        public String token;
    }
    public int trtcType;
    public int reqType;
    public String unitCode;
}
