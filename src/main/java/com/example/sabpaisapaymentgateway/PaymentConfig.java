/*
 * Carries eleven text values between the app and the payment screen: payer, order, merchant login,
 * environment and a key and IV. The Parcel constructor reads them in exactly the order that
 * writeToParcel writes them. Adding, removing or moving a field therefore means changing both
 * methods together. Android rebuilds the object through CREATOR. The trailing getters return fixed
 * nulls that no setter can change.
 */
package com.example.sabpaisapaymentgateway;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What PaymentGatewayActivity needs to open a SabPaisa payment: the payer, the order and the
 * merchant's credentials. It travels to the activity as a Parcelable extra.
 */
public class PaymentConfig implements Parcelable {
    /**
     * Every field is a String that stays null until its setter runs. Parcel's writeString and
     * readString carry null values through unchanged.
     */
    private String payerName, payerEmail, payerMobile, clientTxnId, amount, clientCode, transUserName, transUserPassword, environment, authKey, authIv;

    /**
     * Used by callers that fill the object through setters before parcelling it.
     */
    public PaymentConfig() {
    }

    /**
     * Each readString takes the next value in sequence, so reading out of order would shift every
     * later field into the wrong slot.
     */
    protected PaymentConfig(Parcel in) {
        payerName = in.readString();
        payerEmail = in.readString();
        payerMobile = in.readString();
        clientTxnId = in.readString();
        amount = in.readString();
        clientCode = in.readString();
        transUserName = in.readString();
        transUserPassword = in.readString();
        environment = in.readString();
        authKey = in.readString();
        authIv = in.readString();
    }

    /**
     * Android locates this through the public static final field named CREATOR when it unparcels
     * the object.
     */
    public static final Creator<PaymentConfig> CREATOR = new Creator<PaymentConfig>() {
        @Override
        public PaymentConfig createFromParcel(Parcel in) {
            return new PaymentConfig(in);
        }

        @Override
        public PaymentConfig[] newArray(int size) {
            // Returns an array of the requested length filled with nulls.
            return new PaymentConfig[size];
        }
    };

    @Override
    public int describeContents() {
        // 0, because none of the fields holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor.
        dest.writeString(payerName);
        dest.writeString(payerEmail);
        dest.writeString(payerMobile);
        dest.writeString(clientTxnId);
        dest.writeString(amount);
        dest.writeString(clientCode);
        dest.writeString(transUserName);
        dest.writeString(transUserPassword);
        dest.writeString(environment);
        dest.writeString(authKey);
        dest.writeString(authIv);
    }

    /**
     * The getters and setters store and return values as given, with no checks and no trimming.
     */
    public String getPayerName() {
        return payerName;
    }

    public void setPayerName(String payerName) {
        this.payerName = payerName;
    }

    public String getPayerEmail() {
        return payerEmail;
    }

    public void setPayerEmail(String payerEmail) {
        this.payerEmail = payerEmail;
    }

    public String getPayerMobile() {
        return payerMobile;
    }

    public void setPayerMobile(String payerMobile) {
        this.payerMobile = payerMobile;
    }

    public String getClientTxnId() {
        return clientTxnId;
    }

    public void setClientTxnId(String clientTxnId) {
        this.clientTxnId = clientTxnId;
    }

    public String getAmount() {
        return amount;
    }

    /**
     * The amount is kept as text and never parsed here, so a value such as "100.00" passes through
     * the parcel exactly as set.
     */
    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getClientCode() {
        return clientCode;
    }

    public void setClientCode(String clientCode) {
        this.clientCode = clientCode;
    }

    public String getTransUserName() {
        return transUserName;
    }

    public void setTransUserName(String transUserName) {
        this.transUserName = transUserName;
    }

    public String getTransUserPassword() {
        return transUserPassword;
    }

    public void setTransUserPassword(String transUserPassword) {
        this.transUserPassword = transUserPassword;
    }

    public String getEnvironment() {
        return environment;
    }

    /**
     * The environment is free text; nothing in this class checks it against a fixed set.
     */
    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public String getAuthKey() {
        return authKey;
    }

    /**
     * The key and IV are parcelled alongside the other fields, unchanged.
     */
    public void setAuthKey(String authKey) {
        this.authKey = authKey;
    }

    public String getAuthIv() {
        return authIv;
    }

    public void setAuthIv(String authIv) {
        this.authIv = authIv;
    }

    // Optional values that this app never sets: the gateway uses its defaults for them.

    public String getAmountType() {
        return null;
    }

    public String getCallbackUrl() {
        return null;
    }

    public String getChannelId() {
        return null;
    }

    public String getUdf1() {
        return null;
    }

    public String getUdf2() {
        return null;
    }

    public String getUdf3() {
        return null;
    }

    public String getUdf4() {
        return null;
    }

    public String getUdf5() {
        return null;
    }

    public String getUdf6() {
        return null;
    }

    public String getUdf7() {
        return null;
    }

    public String getUdf8() {
        return null;
    }

    public String getUdf9() {
        return null;
    }

    public String getUdf10() {
        return null;
    }

    public String getUdf11() {
        return null;
    }

    public String getUdf12() {
        return null;
    }

    public String getUdf13() {
        return null;
    }

    public String getUdf14() {
        return null;
    }

    public String getUdf15() {
        return null;
    }

    public String getUdf16() {
        return null;
    }

    public String getUdf17() {
        return null;
    }

    public String getUdf18() {
        return null;
    }

    public String getUdf19() {
        return null;
    }

    public String getUdf20() {
        return null;
    }

    public String getCardHolderName() {
        return null;
    }

    /**
     * The card values are fixed nulls, so no card data is ever carried in this object.
     */
    public String getPan() {
        return null;
    }

    public String getCardExpMonth() {
        return null;
    }

    public String getCardExpYear() {
        return null;
    }

    public String getCvv() {
        return null;
    }

    public String getCardType() {
        return null;
    }

    public String getModeTransfer() {
        return null;
    }

    public String getByPassFlag() {
        return null;
    }

    public String getPayerVpa() {
        return null;
    }

    /**
     * Unlike the eleven stored fields, these null getters are not written to or read from the
     * parcel.
     */
    public String getBankId() {
        return null;
    }
}
