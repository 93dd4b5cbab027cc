package com.lorvavo.mobile.gm.map;

/**
 * Search conditions are passed as untyped varargs, so each implementation defines their order and
 * types.
 */
public interface MapSearcher {

    /**
     * @param mapResultCallback  结果回调
     * @param params   查找条件
     */
    void search(MapResultCallback mapResultCallback, Object... params);
}
