package com.taltedex.babala.base;

/**
 * Base of the screens that play chapters; they open BuyChapterDialog. Playing is outside these files.
 */
public class PlayerBaseActivity extends BaseActivity {
}
