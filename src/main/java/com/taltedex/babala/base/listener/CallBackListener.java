/*
 * Callback with no arguments, called when the 自己选 option is tapped.
 */
package com.taltedex.babala.base.listener;

public interface CallBackListener {
    void callback();
}
