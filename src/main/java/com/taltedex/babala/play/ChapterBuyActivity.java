package com.taltedex.babala.play;

import com.taltedex.babala.base.BaseActivity;

/**
 * The screen where the listener picks chapters to buy, opened with extras bookId and page; its own
 * content is outside these files.
 */
public class ChapterBuyActivity extends BaseActivity {
}
