/*
 * Stand-in for the AWS SDK's TransferState: the final states that a stand-in transfer reports.
 */
package com.amazonaws.mobileconnectors.s3.transferutility;

public enum TransferState {
    COMPLETED,
    CANCELED,
    FAILED
}
