/*
 * Callback type: subclasses must handle success, while failure handling is optional.
 */
package com.gardevik.field365.models;

/**
 * 通用回调
 */
public abstract class CallBackBase<T> {
    public abstract void OnSucceed(T t);

    public void OnFail(String msg) {
    }
}
