/*
 * Request body for deleting a coupon, holding the device id and the coupon's id.
 */
package com.dalmevik.pasnl.api;

import org.codehaus.jackson.annotate.JsonProperty;

public class DeleteCouponRequest {
    @JsonProperty public String deviceId;
    @JsonProperty public long couponId;

    public DeleteCouponRequest(String deviceId, long couponId) {
        this.deviceId = deviceId;
        this.couponId = couponId;
    }
}
