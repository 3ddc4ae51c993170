/*
 * Lists listening cards with the same item layout and ViewHolder as BuyChapterAdapter, one cell
 * per CardVO and no extra cell. The chosen card is kept by reference in currentVO for the owner to
 * read through getCurrentVO, and each choice rebinds every cell so only that card looks selected.
 */
package com.taltedex.babala.play.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.taltedex.babala.R;
import com.taltedex.babala.base.BaseActivity;
import com.taltedex.babala.bean.vo.CardVO;

import java.util.List;

/**
 * The listening cards of BuyCardDialog. None is current until one is chosen; choosing one reports
 * its price.
 */
public class BuyCardAdapter extends RecyclerView.Adapter<BuyChapterAdapter.ViewHolder> {

    private final BaseActivity mContext;
    private List<CardVO> data;
    private CardVO currentVO;
    private PriceChangeListener mChangeListener;

    public BuyCardAdapter(BaseActivity context) {
        mContext = context;
    }

    public void setData(List<CardVO> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public CardVO getCurrentVO() {
        return currentVO;
    }

    public void setChangeListener(PriceChangeListener changeListener) {
        mChangeListener = changeListener;
    }

    @NonNull
    @Override
    public BuyChapterAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new BuyChapterAdapter.ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_buy_option, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull BuyChapterAdapter.ViewHolder holder, int position) {
        CardVO vo = data.get(position);
        holder.tvDesc.setText("听书卡");
        // The price is shown with the 积分 suffix, so a cardPrice of 10 reads 10积分.
        holder.tvPrice.setText(vo.getCardPrice() + "积分");
        // Selection goes by identity: after setData with a new list of equal cards, no cell shows
        // selected until one is tapped again.
        holder.itemView.setSelected(vo == currentVO);
        holder.itemView.setOnClickListener(v -> {
            currentVO = vo;
            // Rebinds every cell so the earlier choice loses its selected state before the
            // listener gets the new price.
            notifyDataSetChanged();
            mChangeListener.callback(vo.getCardPrice());
        });
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    public interface PriceChangeListener {
        void callback(String totalPrice);
    }
}
