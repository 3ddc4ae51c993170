package com.taltedex.babala.base;

import android.content.Intent;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Base of every screen: holds the screen's requests in mDisposable, which are disposed with it.
 */
public class BaseActivity extends AppCompatActivity {

    public CompositeDisposable mDisposable = new CompositeDisposable();

    public void intent(Class<?> cls) {
        startActivity(new Intent(this, cls));
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        mDisposable.dispose();
        super.onDestroy();
    }
}
