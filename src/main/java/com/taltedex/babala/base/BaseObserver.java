package com.taltedex.babala.base;

import android.content.Context;
import android.widget.Toast;

import com.taltedex.babala.bean.BaseResult;

import io.reactivex.observers.DisposableObserver;

/**
 * Hands a reply with the success status to success(), any other reply to error(reply, null) and a
 * failed request to error(null, e); error() tells the user.
 */
public class BaseObserver<T extends BaseResult> extends DisposableObserver<T> {

    public static final int SUCCESS = 200;

    private final Context mContext;

    public BaseObserver(Context context, int type) {
        mContext = context;
    }

    @Override
    public void onNext(T t) {
        if (t.getStatus() == SUCCESS) {
            success(t);
        } else {
            error(t, null);
        }
    }

    @Override
    public void onError(Throwable e) {
        error(null, e);
    }

    @Override
    public void onComplete() {
    }

    public void success(T t) {
    }

    public void error(T t, Throwable e) {
        Toast.makeText(mContext, t != null ? t.getMessage() : e.getMessage(), Toast.LENGTH_SHORT).show();
    }
}
