package com.renlalin.vpnsdk.interfaces;

import com.renlalin.vpnsdk.rest.model.ProductInfo;

import java.util.List;

/**
 * Product query callback: ProductInfo list on success, status string otherwise.
 */
public interface ProductsListener {
    public void onSuccess(List<ProductInfo> products);
    public void onFailed(String status);
}
