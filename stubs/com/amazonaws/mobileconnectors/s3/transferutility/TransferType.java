/*
 * Stand-in for the AWS SDK's TransferType: a stand-in transfer is always a download.
 */
package com.amazonaws.mobileconnectors.s3.transferutility;

public enum TransferType {
    DOWNLOAD
}
