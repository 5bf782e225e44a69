package com.netease.ntunisdk.base;

/**
 * An order that the game asks a channel to check; the channel sets its status.
 */
public class OrderInfo {
    private final String productId;
    private int orderStatus;
    private String orderErrReason = "";

    public OrderInfo(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }

    public int getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(int orderStatus) {
        this.orderStatus = orderStatus;
    }

    public String getOrderErrReason() {
        return orderErrReason;
    }

    public void setOrderErrReason(String orderErrReason) {
        this.orderErrReason = orderErrReason;
    }
}
