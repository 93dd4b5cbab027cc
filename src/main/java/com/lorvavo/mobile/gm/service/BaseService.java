/*
 * Contract for entity services: load by string id, save, remove, and release held resources.
 */
package com.lorvavo.mobile.gm.service;

import com.lorvavo.mobile.gm.domain.BaseEntity;

public interface BaseService<T extends BaseEntity> {

    public T load(final String id);

    public void save(T obj);

    public void remove(T obj);

    public void release();
}
