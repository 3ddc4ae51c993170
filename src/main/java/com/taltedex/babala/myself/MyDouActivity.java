package com.taltedex.babala.myself;

import com.taltedex.babala.base.BaseActivity;

/**
 * Stand-in for the recharge screen. Recharging is billing, which is not rebuilt here: the screen opens
 * and sells nothing.
 */
public class MyDouActivity extends BaseActivity {
}
