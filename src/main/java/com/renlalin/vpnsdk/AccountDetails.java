/*
 * Holds one account's login, VPN credentials, plan and profile fields as a serializable value.
 * LoginManager builds it from server responses and stores it as JSON through toJSON and fromJSON,
 * which use the Java field names. toMap exposes the same values under different, server-style
 * keys. There are no setters, so changing a value means building a new instance.
 */
package com.renlalin.vpnsdk;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class AccountDetails implements Serializable {
    String userName, password, accountType, expDate, accountStatus, email, accountPassword, clientId, longToken, firstName, lastName, companyName, clientNo;
    boolean isFree, isDebug;
    long expired, lastProductChange;
    int productId;
    /**
     * Boxed so it can be null, for example when stored JSON lacks the field; getZt and toMap pass
     * that null through unchanged.
     */
    Boolean zt;

    public String getLongToken() {
        return longToken;
    }

    public long getLastProductChange() {
        return lastProductChange;
    }

    public long getExpired() {
        return expired;
    }

    public String getClientId() {
        return clientId;
    }

    public AccountDetails(String email,
                   String accountPassword,
                   String userName,
                   String password,
                   String accountType,
                   String expDate,
                   String accountStatus,
                   boolean isFree,
                   boolean isDebug,
                   long expired,
                   int productId,
                   String clientId,
                   long lastProductChange,
                   String longToken,
                   String firstName,
                   String lastName,
                   String companyName,
                   String clientNo,
                   Boolean zt) {
        this.email = email;
        this.accountPassword = accountPassword;
        this.userName = userName;
        this.password = password;
        this.accountType = accountType;
        this.expDate = expDate;
        this.accountStatus = accountStatus;
        this.isFree = isFree;
        this.isDebug = isDebug;
        this.expired = expired;
        this.productId = productId;
        this.clientId = clientId;
        this.lastProductChange = lastProductChange;
        this.longToken = longToken;
        this.firstName = firstName;
        this.lastName = lastName;
        this.companyName = companyName;
        this.clientNo = clientNo;
        this.zt = zt;
    }

    public String getEmail() {
        return email;
    }

    public String getAccountPassword() {
        return accountPassword;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public int getProductId() {
        return productId;
    }

    public String getAccountType() {
        return accountType;
    }

    public String getExpDate() {
        return expDate;
    }

    public String getAccountStatus() {
        return accountStatus;
    }

    public boolean isFree() {
        return isFree;
    }

    public boolean isDebug() {
        return isDebug;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public Boolean getZt() {
        return zt;
    }

    /**
     * Gson writes the Java field names, so the stored JSON has keys such as userName and expDate,
     * not the keys that toMap uses.
     */
    public String toJSON() {
        return new Gson().toJson(this);
    }
    /**
     * Fields missing from the input keep Java defaults (null, false, 0). Malformed JSON throws,
     * and LoginManager's loader catches that and treats it as no account.
     */
    public static AccountDetails fromJSON(String input) {
        return new Gson().fromJson(input, AccountDetails.class);
    }

    /**
     * Keys differ from field names: accountType goes under "name", expDate under "nextduedate",
     * expired under "expired_ts" and clientId under "clid". Null fields still appear as keys with
     * null values, and primitives are boxed.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> retVal = new HashMap<>();

        retVal.put("email", email);
        retVal.put("username", userName);
        retVal.put("password", password);
        retVal.put("name", accountType);
        retVal.put("nextduedate", expDate);
        retVal.put("status", accountStatus);
        retVal.put("free", isFree);
        retVal.put("debug", isDebug);
        retVal.put("expired_ts", expired);
        retVal.put("product_id", productId);
        retVal.put("account_password", accountPassword);
        retVal.put("clid", clientId);
        retVal.put("last_product_change", lastProductChange);
        retVal.put("long_token", longToken);
        retVal.put("first_name", firstName);
        retVal.put("last_name", lastName);
        retVal.put("company_name", companyName);
        retVal.put("client_no", clientNo);
        retVal.put("zt", zt);
        return retVal;

    }
}
