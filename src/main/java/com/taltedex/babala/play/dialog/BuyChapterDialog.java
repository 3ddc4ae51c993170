/*
 * Shows a bottom sheet for buying chapters of a book: the whole book, the current chapter, a run
 * of following unbought chapters, or a jump to a page where the user picks chapters. The caller
 * fills in prices, ids, the chapter list, the current position and the title through the setters
 * before showing it, because onCreate runs initView and then initData, which read them. initData
 * counts unbought chapters from the current position, builds the option list for BuyChapterAdapter
 * and preselects the single-chapter option. The adapter reports price changes back to update the
 * total and the pay button. Each purchase goes through its own HttpService call; on success the
 * dialog dismisses, posts EventBus messages and tells the optional listener.
 */
package com.taltedex.babala.play.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.taltedex.babala.R;
import com.taltedex.babala.base.BaseObserver;
import com.taltedex.babala.base.MessageEventBus;
import com.taltedex.babala.base.PlayerBaseActivity;
import com.taltedex.babala.base.listener.CallBackListener;
import com.taltedex.babala.bean.BaseResult;
import com.taltedex.babala.bean.vo.BuyChapterVO;
import com.taltedex.babala.common.TokenManager;
import com.taltedex.babala.common.http.HttpService;
import com.taltedex.babala.db.DBChapter;
import com.taltedex.babala.myself.MyDouActivity;
import com.taltedex.babala.play.ChapterBuyActivity;
import com.taltedex.babala.play.adapter.BuyChapterAdapter;
import com.taltedex.babala.util.UtilGson;
import com.taltedex.babala.util.UtilIntent;
import com.taltedex.babala.util.UtilRetrofit;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class BuyChapterDialog extends Dialog implements View.OnClickListener {

    private String bookId;
    private String chapterId;
    private String bookPrice;
    private String chapterPrice;
    private List<DBChapter> data;
    private String currentTitle;
    /**
     * Index of the current chapter. Chapters whose getPosition is at or after it count as
     * following ones, and it also picks the page opened by the custom option.
     */
    private int position;
    private RecyclerView mRecyclerView;
    private BuyChapterAdapter mAdapter;
    private TextView tvTitle;
    private TextView tvTotalPrice;
    private MaterialButton btnPay;
    private BuyChapterCallBackListener mListener;
    private ImageView ivClose;
    /**
     * Holds up to the first ten unbought chapters from position onward; initCount fills it and it
     * is attached to the batch option.
     */
    private List<DBChapter> buyChapterList = new ArrayList<>();
    private PlayerBaseActivity mContext;
    private TextView tvUserMoney;
    private BuyCardDialog.BuyCardCallBackListener mBuyCardCallBackListener;
    /**
     * Number of unbought chapters from position onward, with no ten-item cap. It starts at 0 and
     * only initCount raises it.
     */
    private int count = 0;

    /**
     * Takes a PlayerBaseActivity directly because toasts, navigation and the request disposables
     * come from it.
     */
    public BuyChapterDialog(PlayerBaseActivity context) {
        super(context, R.style.CustomDialog);
        mContext = context;

    }

    public void setListener(BuyChapterCallBackListener listener) {
        mListener = listener;
    }

    public void setChapterPrice(String chapterPrice) {
        this.chapterPrice = chapterPrice;
    }

    public void setBookPrice(String bookPrice) {
        this.bookPrice = bookPrice;
    }


    public void setPosition(int position) {
        this.position = position;
    }

    public void setCurrentTitle(String currentTitle) {
        this.currentTitle = currentTitle;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public void setData(List<DBChapter> data) {
        this.data = data;
    }

    public void setBuyCardCallBackListener(BuyCardDialog.BuyCardCallBackListener buyCardCallBackListener) {
        mBuyCardCallBackListener = buyCardCallBackListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_buy_chapter);
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        initView();
        initData();
    }

    private void initView() {
        mRecyclerView = findViewById(R.id.recycler_view);
        GridLayoutManager manager = new GridLayoutManager(mContext, 3);
        mRecyclerView.setLayoutManager(manager);
        tvTotalPrice = findViewById(R.id.tv_total_price);


        tvTitle = findViewById(R.id.tv_title);


        btnPay = findViewById(R.id.btn_pay);
        btnPay.setOnClickListener(this);
        tvUserMoney = findViewById(R.id.tv_user_money);
        tvUserMoney.setText(TokenManager.getInfo(mContext).getMoney() + "积分");
        // chapterPrice must already be a parseable number here. This sets the starting button
        // state for the single-chapter option, which initData preselects: tag 2 means pay, and tag
        // 1 means the balance is short and the button opens recharge.
        if (Float.compare(Float.valueOf(chapterPrice), Float.valueOf(TokenManager.getInfo(mContext).getMoney())) == 1) {
            btnPay.setText("余额不足，点击充值");
            btnPay.setTag(1);
        } else {
            btnPay.setText("支付积分，确认购买");
            btnPay.setTag(2);
        }

        ivClose = findViewById(R.id.iv_close);
        ivClose.setOnClickListener(this);
    }

    private void initData() {
        initCount();
        String str = "从 " + currentTitle + " 开始购买";
        SpannableString spannableString = new SpannableString(str);
        // The title starts at index 2, after the leading character and a space. The span from 1 to
        // 2 + length therefore colours that space and the whole title; for a three-character title
        // it covers indices 1 to 4.
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#47b4ff")), 1, 2 + currentTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvTitle.setText(spannableString);

        List<BuyChapterVO> list = new ArrayList<>();
        BuyChapterVO currentVO = null;
        // The option list depends on count. Exactly 1 gives only the whole book and this chapter;
        // 0 or 2 to 10 add a batch of count chapters plus the custom option; 11 or more cap the
        // batch at ten.
        if (count == 1) {
            BuyChapterVO buyBookVO = new BuyChapterVO();
            buyBookVO.setType(1);
            buyBookVO.setPriceDesc(bookPrice + "积分");
            buyBookVO.setDesc("全集");
            buyBookVO.setPrice(bookPrice);
            list.add(buyBookVO);

            BuyChapterVO buyTxtVO = new BuyChapterVO();
            buyTxtVO.setType(2);
            buyTxtVO.setPriceDesc(chapterPrice + "积分");
            buyTxtVO.setDesc("本集");
            buyTxtVO.setPrice(chapterPrice);
            list.add(buyTxtVO);
            currentVO = buyTxtVO;
        } else {
            if (count < 11) {
                BuyChapterVO buyBookVO = new BuyChapterVO();
                buyBookVO.setType(1);
                buyBookVO.setPriceDesc(bookPrice + "积分");
                buyBookVO.setDesc("全集");
                buyBookVO.setPrice(bookPrice);
                list.add(buyBookVO);
                BuyChapterVO buyTxtVO = new BuyChapterVO();
                buyTxtVO.setType(2);
                buyTxtVO.setPriceDesc(chapterPrice + "积分");
                buyTxtVO.setDesc("本集");
                buyTxtVO.setPrice(chapterPrice);
                list.add(buyTxtVO);
                currentVO = buyTxtVO;
                BuyChapterVO buyAfterVO = new BuyChapterVO();
                buyAfterVO.setType(3);
                // BigDecimal keeps the product exact before it becomes a double, so price "0.3"
                // for 3 chapters gives 0.9. The double's text always has a decimal point, so price
                // "2" for 3 chapters shows 6.0.
                double price = new BigDecimal(chapterPrice).multiply(new BigDecimal(String.valueOf(count))).doubleValue();
                buyAfterVO.setPriceDesc(price + "积分");
                buyAfterVO.setPrice(String.valueOf(price));
                buyAfterVO.setDesc("后" + count + "集");
                // The batch option carries buyChapterList, whose size equals count in this branch
                // because count is at most ten here.
                buyAfterVO.setData(buyChapterList);
                list.add(buyAfterVO);
                BuyChapterVO diyVO = new BuyChapterVO();
                diyVO.setType(4);
                diyVO.setDesc("自己选");
                list.add(diyVO);
            } else {

                BuyChapterVO buyBookVO = new BuyChapterVO();
                buyBookVO.setType(1);
                buyBookVO.setPriceDesc(bookPrice + "积分");
                buyBookVO.setDesc("全集");
                buyBookVO.setPrice(bookPrice);
                list.add(buyBookVO);
                BuyChapterVO buyTxtVO = new BuyChapterVO();
                buyTxtVO.setType(2);
                buyTxtVO.setPriceDesc(chapterPrice + "积分");
                buyTxtVO.setDesc("本集");
                buyTxtVO.setPrice(chapterPrice);
                list.add(buyTxtVO);
                currentVO = buyTxtVO;
                BuyChapterVO buyAfterVO = new BuyChapterVO();
                buyAfterVO.setType(3);
                // With more than ten unbought chapters the batch is fixed at ten, matching the ten
                // entries buyChapterList holds. The price is a float product, so price "2" gives
                // 20.0.
                float price = Float.valueOf(chapterPrice) * 10;
                buyAfterVO.setPriceDesc(price + "积分");
                buyAfterVO.setPrice(String.valueOf(price));
                buyAfterVO.setDesc("后" + 10 + "集");
                buyAfterVO.setData(buyChapterList);
                list.add(buyAfterVO);

                BuyChapterVO diyVO = new BuyChapterVO();
                diyVO.setType(4);
                diyVO.setDesc("自己选");
                list.add(diyVO);
            }
        }

        // The adapter also gets the card-purchase listener and the book id; what it does with them
        // lives in BuyChapterAdapter.
        mAdapter = new BuyChapterAdapter(mContext, this);
        mAdapter.setBuyCardCallBackListener(mBuyCardCallBackListener);
        mAdapter.setCallBackListener(new CallBackListener() {
            @Override
            public void callback() {
                Bundle bundle = new Bundle();
                bundle.putString("bookId", bookId);
                // Positions map to pages of 50, so positions 0 to 49 open page 1 and position 120
                // opens page 3.
                bundle.putInt("page", position / 50 + 1);
                UtilIntent.intentDIY(mContext, ChapterBuyActivity.class, bundle);
                dismiss();
            }
        });
        mAdapter.setBookId(bookId);
        mAdapter.setChangeListener(new BuyChapterAdapter.PriceChangeListener() {
            @Override
            public void callback(String totalPrice) {
                tvTotalPrice.setText(totalPrice + "积分");
                // Same float comparison as in initView, run again each time the adapter reports a
                // new selected total. For example, a total of 5 against a balance of 4 switches to
                // tag 1.
                if (Float.compare(Float.valueOf(totalPrice), Float.valueOf(TokenManager.getInfo(mContext).getMoney())) == 1) {
                    btnPay.setText("余额不足，点击充值");
                    btnPay.setTag(1);
                } else {
                    btnPay.setText("支付积分，确认购买");
                    btnPay.setTag(2);
                }


            }
        });
        mAdapter.setData(list);
        // The single-chapter option is preselected. currentVO is set in every branch above, so the
        // total label below always starts from its price text.
        mAdapter.setCurrentVO(currentVO);
        mRecyclerView.setAdapter(mAdapter);
        tvTotalPrice.setText(currentVO.getPriceDesc());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_pay:
                // Tag 2 dispatches by the selected option's type: 1 buys the book, 2 buys the
                // current chapter, and any other type goes to the batch request with that option's
                // chapter list.
                if ((int) v.getTag() == 2) {
                    if (mAdapter != null) {
                        if (mAdapter.getCurrentVO() != null) {
                            BuyChapterVO vo = mAdapter.getCurrentVO();
                            if (vo.getType() == 1) {
                                buyBook();
                            } else if (vo.getType() == 2) {
                                buyChapter();
                            } else {
                                batchBuyChapter(vo);
                            }
                        }
                    }
                } else {
                    // When the balance is short, only a logged-in user is sent to MyDouActivity;
                    // otherwise the click is ignored.
                    if (TokenManager.isLogin(mContext)) {
                        mContext.intent(MyDouActivity.class);
                    }

                }
                break;
            case R.id.iv_close:
                dismiss();
                break;
        }
    }

    /**
     * Buys only chapterId. The returned chapter's URL is handed to singleUpdate.
     */
    private void buyChapter() {
        Map<String, String> params = new HashMap<>();
        params.put("uid", TokenManager.getUid(mContext));
        params.put("chapterId", chapterId);
        params.put("bookId", bookId);
        BaseObserver<BaseResult<DBChapter>> buyChapterObserver = new BaseObserver<BaseResult<DBChapter>>(mContext, 6) {
            @Override
            public void success(BaseResult<DBChapter> s) {
                super.success(s);
                BuyChapterDialog.this.dismiss();
                EventBus.getDefault().post(new MessageEventBus(7));
                // The URL is passed on only when the response has data and a listener is set; the
                // dismissal and broadcast happen either way.
                if (s.getData() != null && BuyChapterDialog.this.mListener != null) {
                    BuyChapterDialog.this.mListener.singleUpdate(s.getData().getUrl());
                }
            }

            @Override
            public void error(BaseResult<DBChapter> s, Throwable e) {
                super.error(s, e);
            }
        };
        mContext.mDisposable.add(buyChapterObserver);
        UtilRetrofit.getInstance().create(HttpService.class)
                .buyChapter(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(buyChapterObserver);
    }

    /**
     * Buys the whole book by bookId. On success allUpdate is called instead of singleUpdate, with
     * no URL.
     */
    private void buyBook() {
        Map<String, String> params = new HashMap<>();
        params.put("uid", TokenManager.getUid(mContext));
        params.put("bookId", bookId);
        BaseObserver<BaseResult<DBChapter>> buyBookObserver = new BaseObserver<BaseResult<DBChapter>>(mContext, 6) {
            @Override
            public void success(BaseResult<DBChapter> s) {
                super.success(s);
                BuyChapterDialog.this.dismiss();
                EventBus.getDefault().post(new MessageEventBus(7));
                if (BuyChapterDialog.this.mListener != null) {
                    BuyChapterDialog.this.mListener.allUpdate();
                }
                BuyChapterDialog.this.mContext.showToast("购买成功");
            }

            @Override
            public void error(BaseResult<DBChapter> s, Throwable e) {
                super.error(s, e);
                if (s != null) {
                    // As in the batch purchase, only this status code sends a logged-in user to
                    // MyDouActivity; other errors stay with BaseObserver.
                    if (s.getStatus() == 111) {
                        if (TokenManager.isLogin(BuyChapterDialog.this.mContext)) {
                            BuyChapterDialog.this.mContext.intent(MyDouActivity.class);
                        }
                    }
                }
            }
        };
        mContext.mDisposable.add(buyBookObserver);
        UtilRetrofit.getInstance().create(HttpService.class)
                .buyBook(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(buyBookObserver);

    }

    /**
     * Sends the option's chapters as JSON produced by UtilGson through the batchBuyChapter call.
     */
    private void batchBuyChapter(BuyChapterVO vo) {
        Map<String, String> params = new HashMap<>();
        params.put("bookId", bookId);
        // Unlike the other two requests, uid is added only when the user is logged in, so a
        // logged-out request carries just bookId and chapterList.
        if (TokenManager.isLogin(mContext)) {
            params.put("uid", TokenManager.getUid(mContext));
        }
        params.put("chapterList", UtilGson.toJson(vo.getData()));
        BaseObserver<BaseResult> batchBuyChapterObserver = new BaseObserver<BaseResult>(mContext, 6) {
            @Override
            public void success(BaseResult s) {
                super.success(s);
                BuyChapterDialog.this.dismiss();
                EventBus.getDefault().post(new MessageEventBus(7));
                // Posts a second EventBus message besides the one the other purchases send, then
                // reports allUpdate.
                EventBus.getDefault().post(new MessageEventBus(5));
                if (BuyChapterDialog.this.mListener != null) {
                    BuyChapterDialog.this.mListener.allUpdate();
                }
                BuyChapterDialog.this.mContext.showToast("购买成功");
            }

            @Override
            public void error(BaseResult s, Throwable e) {
                super.error(s, e);
                if (s != null) {
                    if (s.getStatus() == 111) {
                        if (TokenManager.isLogin(BuyChapterDialog.this.mContext)) {
                            BuyChapterDialog.this.mContext.intent(MyDouActivity.class);
                        }
                    }
                }
            }
        };
        mContext.mDisposable.add(batchBuyChapterObserver);
        UtilRetrofit.getInstance().create(HttpService.class)
                .batchBuyChapter(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(batchBuyChapterObserver);

    }

    /**
     * Walks the whole list once; a chapter counts when it is at or after position and its URL is
     * null or empty. For example, with 15 such chapters count ends at 15, and buyChapterList holds
     * the first 10 of them in list order.
     */
    private void initCount() {
        for (int i = 0; i < data.size(); i++) {
            if (position <= data.get(i).getPosition()) {
                if (TextUtils.isEmpty(data.get(i).getUrl())) {
                    if (count < 10) {
                        buyChapterList.add(data.get(i));
                    }
                    count++;
                }

            }
        }
    }

    /**
     * Adds nothing to Dialog.show. The first show triggers onCreate, so all setters must be called
     * before it.
     */
    @Override
    public void show() {
        super.show();
    }

    /**
     * Implemented by the caller. singleUpdate receives the bought chapter's URL after a
     * single-chapter purchase, and allUpdate follows a whole-book or batch purchase.
     */
    public interface BuyChapterCallBackListener {
        void singleUpdate(String url);

        void allUpdate();
    }
}
