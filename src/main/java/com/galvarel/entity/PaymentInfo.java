/*
 * Plain mutable holder for one purchase's details, all kept as strings, each null until its setter
 * runs; PaymentUtils reads the name, description and extand from it.
 */
package com.galvarel.entity;

public class PaymentInfo {
    private String goodsId;
    /**
     * Kept as text, such as "6.00" in the tests, and never parsed here, so no rounding happens in
     * this class.
     */
    private String price;
    private String name;
    private String desc;
    /**
     * Sent under the key payExtand by PaymentUtils.getWechatOrderExtra.
     */
    private String extand;
    private String orderId;
    /**
     * A raw string; nothing in this class parses or checks it.
     */
    private String response;

    public String getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(String goodsId) {
        this.goodsId = goodsId;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getExtand() {
        return extand;
    }

    public void setExtand(String extand) {
        this.extand = extand;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }
}
