package com.taltedex.babala.bean;

/**
 * Every reply of the server: a status (BaseObserver.SUCCESS, or 111 when the balance is short), a
 * message for the user and the data.
 */
public class BaseResult<T> {

    private int status;
    private String message;
    private T data;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
