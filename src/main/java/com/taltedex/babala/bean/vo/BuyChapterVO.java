/*
 * Plain holder that BuyChapterDialog fills, one per option, and BuyChapterAdapter shows and
 * reports when it is chosen.
 */
package com.taltedex.babala.bean.vo;

import com.taltedex.babala.db.DBChapter;

import java.util.List;

/**
 * A purchase option of BuyChapterDialog. type: 1 whole book, 2 this chapter, 3 the next chapters
 * in data, 4 a custom pick.
 */
public class BuyChapterVO {

    private int type;
    /**
     * Label in the option's left text, such as 后10集.
     */
    private String desc;
    /**
     * Text shown in the price column, such as 20.0积分; for 自己选 it shows empty.
     */
    private String priceDesc;
    /**
     * Value handed to PriceChangeListener when the option is chosen, as opposed to the shown
     * priceDesc.
     */
    private String price;
    private List<DBChapter> data;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getPriceDesc() {
        return priceDesc;
    }

    public void setPriceDesc(String priceDesc) {
        this.priceDesc = priceDesc;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public List<DBChapter> getData() {
        return data;
    }

    public void setData(List<DBChapter> data) {
        this.data = data;
    }
}
