/*
 * Answer listing the plans on offer, together with the inherited result and message.
 */
package com.renlalin.vpnsdk.rest.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetProductsResponse extends CommonResponse {
    @SerializedName("products")
    public List<ProductInfo> products;
}
