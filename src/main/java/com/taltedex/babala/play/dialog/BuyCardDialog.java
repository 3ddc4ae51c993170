/*
 * Shows a bottom-anchored sheet where the user picks one listening card from a three-column grid
 * and pays for it with the balance stored by TokenManager. The caller builds it with a
 * BaseActivity, supplies the card list and nickname, then shows it; onCreate builds the views from
 * those values, so the setters must come first. The pay button's tag holds the state found by
 * comparing the selected price with the balance: 2 means pay, and 1 means the balance is short, so
 * the click opens MyDouActivity instead. A successful purchase notifies the optional listener,
 * posts an EventBus message and closes the dialog.
 */
package com.taltedex.babala.play.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.taltedex.babala.R;
import com.taltedex.babala.base.BaseActivity;
import com.taltedex.babala.base.BaseObserver;
import com.taltedex.babala.base.MessageEventBus;
import com.taltedex.babala.bean.BaseResult;
import com.taltedex.babala.bean.vo.CardVO;
import com.taltedex.babala.common.TokenManager;
import com.taltedex.babala.common.http.HttpService;
import com.taltedex.babala.myself.MyDouActivity;
import com.taltedex.babala.play.adapter.BuyCardAdapter;
import com.taltedex.babala.util.UtilRetrofit;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class BuyCardDialog extends Dialog implements View.OnClickListener {

    /**
     * Cards shown in the grid. The first entry sets the initial total and button state; a null or
     * empty list leaves both at their layout defaults.
     */
    private List<CardVO> data;
    private String nickname;
    private TextView tvTitle;
    private TextView tvTotalPrice;
    private MaterialButton btnPay;
    private BuyCardAdapter adapter;
    private RecyclerView mRecyclerView;
    private BuyCardCallBackListener mListener;
    private ImageView ivClose;
    private TextView tvUserMoney;
    private BaseActivity mActivity;

    public void setData(List<CardVO> data) {
        this.data = data;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setListener(BuyCardCallBackListener listener) {
        mListener = listener;
    }

    /**
     * The context is cast to BaseActivity, so passing any other Context fails here with a
     * ClassCastException.
     */
    public BuyCardDialog(@NonNull Context context) {
        super(context, R.style.CustomDialog);
        mActivity= (BaseActivity) context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_buy_card);
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        initView();
    }

    private void initView() {
        mRecyclerView = findViewById(R.id.recycler_view);
        GridLayoutManager manager = new GridLayoutManager(mActivity, 3);
        mRecyclerView.setLayoutManager(manager);
        adapter = new BuyCardAdapter(mActivity);
        adapter.setChangeListener(new BuyCardAdapter.PriceChangeListener() {
            @Override
            public void callback(String totalPrice) {
                tvTotalPrice.setText(totalPrice + "积分");
                // Balance and price are strings parsed as floats, and a price above the balance
                // switches the button to the recharge state (tag 1). For example, price 12.5
                // against balance 10 gives tag 1, while an equal price of 10 against 10 keeps tag
                // 2.
                if (Float.compare(Float.valueOf(totalPrice), Float.valueOf(TokenManager.getInfo(mActivity).getMoney())) == 1) {
                    btnPay.setText("余额不足，点击充值");
                    btnPay.setTag(1);
                } else {
                    btnPay.setText("支付积分");
                    btnPay.setTag(2);
                }

            }
        });
        // The adapter receives the same list, so the grid and the initial total below both come
        // from data.
        adapter.setData(data);
        mRecyclerView.setAdapter(adapter);
        tvTotalPrice = findViewById(R.id.tv_total_price);
        if (data != null && !data.isEmpty()) {
            tvTotalPrice.setText(data.get(0).getCardPrice() + "积分");
        }
        tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText("购买主播-" + nickname + "的听书卡");
        btnPay = findViewById(R.id.btn_pay);
        btnPay.setOnClickListener(this);
        tvUserMoney = findViewById(R.id.tv_user_money);
        tvUserMoney.setText(TokenManager.getInfo(mActivity).getMoney() + "积分");
        // Repeats the listener's comparison for the first card, so the button starts in the state
        // that matches the total shown at first.
        if (data != null && !data.isEmpty()) {
            if (Float.compare(Float.valueOf(data.get(0).getCardPrice()), Float.valueOf(TokenManager.getInfo(mActivity).getMoney())) == 1) {
                btnPay.setText("余额不足，点击充值");
                btnPay.setTag(1);
            } else {
                btnPay.setText("支付积分");
                btnPay.setTag(2);
            }
        }
        ivClose = findViewById(R.id.iv_close);
        ivClose.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_pay:
                // The selection comes from the adapter. Without one the user only gets a toast,
                // and neither the tag nor the network is touched.
                if (adapter != null && adapter.getCurrentVO() != null) {
                    if ((int) v.getTag() == 2) {
                        buyCard(adapter.getCurrentVO());
                    } else {
                        // On the tag 1 path, the recharge screen opens only for a logged-in user;
                        // otherwise the click does nothing.
                        if (TokenManager.isLogin(mActivity)) {
                            mActivity.intent(MyDouActivity.class);
                        }

                    }
                } else {
                    mActivity.showToast("请选择要购买的听书卡");
                }

                break;
            case R.id.iv_close:
                dismiss();
                break;
        }
    }

    private void buyCard(CardVO cardVO) {
        Map<String, String> params = new HashMap<>();
        params.put("uid", TokenManager.getUid(mActivity));
        params.put("cardId", cardVO.getId());
        // Callbacks arrive on the main thread through observeOn below, so they may touch the
        // dialog and activity views directly.
        BaseObserver<BaseResult> buyCardObserver = new BaseObserver<BaseResult>(mActivity, 6) {
            @Override
            public void success(BaseResult s) {
                super.success(s);
                // The purchase listener is optional; when it is null the code goes straight to the
                // broadcast, toast and dismissal.
                if (BuyCardDialog.this.mListener != null) {
                    BuyCardDialog.this.mListener.success();
                }
                EventBus.getDefault().post(new MessageEventBus(7));
                BuyCardDialog.this.mActivity.showToast("购买成功");
                BuyCardDialog.this.dismiss();
            }

            @Override
            public void error(BaseResult s, Throwable e) {
                super.error(s, e);
                if (s != null) {
                    // Only this status code leads to MyDouActivity, the same screen the recharge
                    // button opens; other failures are left to BaseObserver's own error handling.
                    if (s.getStatus() == 111) {
                        if (TokenManager.isLogin(BuyCardDialog.this.mActivity)) {
                            BuyCardDialog.this.mActivity.intent(MyDouActivity.class);
                        }
                    }
                }
            }
        };
        // The observer is registered with the activity's mDisposable collection, not with the
        // dialog.
        mActivity.mDisposable.add(buyCardObserver);
        UtilRetrofit.getInstance().create(HttpService.class)
                .buyCard(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(buyCardObserver);
    }

    /**
     * Implemented by the caller to learn that a card purchase succeeded; it is called with no
     * details before the dialog closes.
     */
    public interface BuyCardCallBackListener {
        void success();
    }
}
