/*
 * Shows BuyChapterDialog's purchase options plus a trailing card cell and reports the user's taps
 * back. The dialog sets the data, bookId and the three listeners; the adapter keeps the chosen
 * option in currentVO, which the dialog can also set and read. A priced option goes out through
 * PriceChangeListener, 自己选 through CallBackListener, and the card cell starts a request whose
 * success opens BuyCardDialog with the card listener passed on.
 */
package com.taltedex.babala.play.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.taltedex.babala.R;
import com.taltedex.babala.base.BaseObserver;
import com.taltedex.babala.base.PlayerBaseActivity;
import com.taltedex.babala.base.listener.CallBackListener;
import com.taltedex.babala.bean.BaseResult;
import com.taltedex.babala.bean.vo.BuyChapterVO;
import com.taltedex.babala.bean.vo.CardVO;
import com.taltedex.babala.common.http.HttpService;
import com.taltedex.babala.play.dialog.BuyCardDialog;
import com.taltedex.babala.play.dialog.BuyChapterDialog;
import com.taltedex.babala.util.UtilRetrofit;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The options of BuyChapterDialog, then one cell for the anchor's listening card. Choosing an option
 * makes it current and reports its price; 自己选 (type 4) calls the CallBackListener instead; the card
 * cell fetches the book's cards and swaps the dialog for BuyCardDialog.
 */
public class BuyChapterAdapter extends RecyclerView.Adapter<BuyChapterAdapter.ViewHolder> {

    private final PlayerBaseActivity mContext;
    private final BuyChapterDialog mDialog;
    private List<BuyChapterVO> data;
    /**
     * The chosen option, compared by reference when binding; tapping 自己选 leaves it unchanged.
     */
    private BuyChapterVO currentVO;
    /**
     * Sent as bookId in the bookCard request of the card cell.
     */
    private String bookId;
    private PriceChangeListener mChangeListener;
    private CallBackListener mCallBackListener;
    /**
     * Not called here; handed on to the BuyCardDialog opened after the card request succeeds.
     */
    private BuyCardDialog.BuyCardCallBackListener mBuyCardCallBackListener;

    public BuyChapterAdapter(PlayerBaseActivity context, BuyChapterDialog dialog) {
        mContext = context;
        mDialog = dialog;
    }

    public void setData(List<BuyChapterVO> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public BuyChapterVO getCurrentVO() {
        return currentVO;
    }

    public void setCurrentVO(BuyChapterVO currentVO) {
        this.currentVO = currentVO;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setChangeListener(PriceChangeListener changeListener) {
        mChangeListener = changeListener;
    }

    public void setCallBackListener(CallBackListener callBackListener) {
        mCallBackListener = callBackListener;
    }

    public void setBuyCardCallBackListener(BuyCardDialog.BuyCardCallBackListener buyCardCallBackListener) {
        mBuyCardCallBackListener = buyCardCallBackListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_buy_option, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The extra last position, one past the options, is the card cell: it has no price, is
        // never selected and starts the card request instead of becoming current.
        if (position == data.size()) {
            holder.tvDesc.setText("听书卡");
            holder.tvPrice.setText("");
            holder.itemView.setSelected(false);
            holder.itemView.setOnClickListener(v -> buyCard());
            return;
        }
        BuyChapterVO vo = data.get(position);
        holder.tvDesc.setText(vo.getDesc());
        holder.tvPrice.setText(vo.getPriceDesc());
        holder.itemView.setSelected(vo == currentVO);
        holder.itemView.setOnClickListener(v -> {
            // 自己选 leaves the current option and the total as they are; the listener decides what
            // follows.
            if (vo.getType() == 4) {
                mCallBackListener.callback();
                return;
            }
            currentVO = vo;
            // Rebinds all cells so only the new choice shows selected.
            notifyDataSetChanged();
            mChangeListener.callback(vo.getPrice());
        });
    }

    @Override
    public int getItemCount() {
        // One more than the options for the card cell; with no data set there are no cells at all,
        // not even the card cell.
        return data == null ? 0 : data.size() + 1;
    }

    /**
     * Fetches the book's cards; a success reply opens BuyCardDialog with them and closes this
     * dialog, while an error reply or a failed request only shows BaseObserver's toast and leaves
     * this dialog open.
     */
    private void buyCard() {
        Map<String, String> params = new HashMap<>();
        params.put("bookId", bookId);
        BaseObserver<BaseResult<List<CardVO>>> bookCardObserver = new BaseObserver<BaseResult<List<CardVO>>>(mContext, 6) {
            @Override
            public void success(BaseResult<List<CardVO>> s) {
                BuyCardDialog cardDialog = new BuyCardDialog(mContext);
                cardDialog.setData(s.getData());
                // The anchor's nickname for the title is taken from the first card in the reply.
                cardDialog.setNickname(s.getData().get(0).getNickname());
                cardDialog.setListener(mBuyCardCallBackListener);
                cardDialog.show();
                mDialog.dismiss();
            }
        };
        // Adding the observer to the activity's CompositeDisposable disposes it with the activity,
        // so no dialog is opened after the screen is destroyed.
        mContext.mDisposable.add(bookCardObserver);
        // The request runs on the io scheduler and the reply is delivered on the main thread,
        // where the dialogs can be touched.
        UtilRetrofit.getInstance().create(HttpService.class)
                .bookCard(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bookCardObserver);
    }

    public interface PriceChangeListener {
        void callback(String totalPrice);
    }

    /**
     * Shared with BuyCardAdapter; both inflate item_buy_option.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        final TextView tvDesc;
        final TextView tvPrice;

        public ViewHolder(View itemView) {
            super(itemView);
            tvDesc = itemView.findViewById(R.id.tv_desc);
            tvPrice = itemView.findViewById(R.id.tv_price);
        }
    }
}
