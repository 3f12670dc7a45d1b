/*
 * Stand-in for the AWS SDK's TransferObserver: the id of one transfer and the listener that its
 * reports go to.
 */
package com.amazonaws.mobileconnectors.s3.transferutility;

public class TransferObserver {
    private final int id;
    private volatile TransferListener listener;

    TransferObserver(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setTransferListener(TransferListener listener) {
        this.listener = listener;
    }

    TransferListener getTransferListener() {
        return listener;
    }
}
