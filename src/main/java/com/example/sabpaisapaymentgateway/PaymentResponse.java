/*
 * Holds the fields of a single payment result as plain strings; this class does no parsing,
 * checking or mapping of its own. Setters fill it and getters read it back, and nothing ties one
 * field to another. Because it is Serializable, the whole object travels inside an Intent extra
 * and comes out as a separate deserialized copy.
 */
package com.example.sabpaisapaymentgateway;

import java.io.Serializable;

/**
 * The gateway's answer for one payment, parsed from its response string. It is returned to the
 * caller in the result Intent under "paymentResponse".
 */
public class PaymentResponse implements Serializable {
    /**
     * Default Java serialization writes these fields by name. Renaming or retyping one changes the
     * serialized form that the sender and the reader of the extra must share.
     */
    private String payerName, payerEmail, payerMobile, clientTxnId, payerAddress, amount;
    /**
     * amount and paidAmount are separate strings. status and statusCode are also stored
     * independently, and nothing keeps the two in agreement.
     */
    private String clientCode, paidAmount, paymentMode, bankName, amountType, status;
    /**
     * sabpaisaMessage and bankMessage are kept apart from the error codes on the next line, so
     * each side of the transaction can report its own result.
     */
    private String statusCode, challanNumber, sabpaisaTxnId, sabpaisaMessage, bankMessage, bankErrorCode;
    private String sabpaisaErrorCode, bankTxnId, transDate, udf1, udf2, udf3;
    /**
     * udf1 to udf20 are twenty free fields, each one read and written separately.
     */
    private String udf4, udf5, udf6, udf7, udf8, udf9;
    private String udf10, udf11, udf12, udf13, udf14, udf15;
    private String udf16, udf17, udf18, udf19, udf20, rrn;

    /**
     * The accessors store and return values as given; a field stays null until its setter runs.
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

    public String getPayerAddress() {
        return payerAddress;
    }

    public void setPayerAddress(String payerAddress) {
        this.payerAddress = payerAddress;
    }

    public String getAmount() {
        return amount;
    }

    /**
     * The amount is not parsed, so formatting such as "100.00" versus "100" survives exactly as
     * set.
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

    public String getPaidAmount() {
        return paidAmount;
    }

    /**
     * paidAmount is not compared with amount; any difference is left for the reader of the object
     * to judge.
     */
    public void setPaidAmount(String paidAmount) {
        this.paidAmount = paidAmount;
    }

    public String getPaymentMode() {
        return paymentMode;
    }

    public void setPaymentMode(String paymentMode) {
        this.paymentMode = paymentMode;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getAmountType() {
        return amountType;
    }

    public void setAmountType(String amountType) {
        this.amountType = amountType;
    }

    public String getStatus() {
        return status;
    }

    /**
     * status is whatever text the setter received; no fixed set of values is enforced here.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusCode() {
        return statusCode;
    }

    /**
     * statusCode is independent of status, so changing one does not change the other.
     */
    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getChallanNumber() {
        return challanNumber;
    }

    public void setChallanNumber(String challanNumber) {
        this.challanNumber = challanNumber;
    }

    public String getSabpaisaTxnId() {
        return sabpaisaTxnId;
    }

    public void setSabpaisaTxnId(String sabpaisaTxnId) {
        this.sabpaisaTxnId = sabpaisaTxnId;
    }

    public String getSabpaisaMessage() {
        return sabpaisaMessage;
    }

    public void setSabpaisaMessage(String sabpaisaMessage) {
        this.sabpaisaMessage = sabpaisaMessage;
    }

    public String getBankMessage() {
        return bankMessage;
    }

    public void setBankMessage(String bankMessage) {
        this.bankMessage = bankMessage;
    }

    public String getBankErrorCode() {
        return bankErrorCode;
    }

    public void setBankErrorCode(String bankErrorCode) {
        this.bankErrorCode = bankErrorCode;
    }

    public String getSabpaisaErrorCode() {
        return sabpaisaErrorCode;
    }

    public void setSabpaisaErrorCode(String sabpaisaErrorCode) {
        this.sabpaisaErrorCode = sabpaisaErrorCode;
    }

    public String getBankTxnId() {
        return bankTxnId;
    }

    public void setBankTxnId(String bankTxnId) {
        this.bankTxnId = bankTxnId;
    }

    public String getTransDate() {
        return transDate;
    }

    public void setTransDate(String transDate) {
        this.transDate = transDate;
    }

    /**
     * Each udf accessor touches only its own field.
     */
    public String getUdf1() {
        return udf1;
    }

    public void setUdf1(String udf1) {
        this.udf1 = udf1;
    }

    public String getUdf2() {
        return udf2;
    }

    public void setUdf2(String udf2) {
        this.udf2 = udf2;
    }

    public String getUdf3() {
        return udf3;
    }

    public void setUdf3(String udf3) {
        this.udf3 = udf3;
    }

    public String getUdf4() {
        return udf4;
    }

    public void setUdf4(String udf4) {
        this.udf4 = udf4;
    }

    public String getUdf5() {
        return udf5;
    }

    public void setUdf5(String udf5) {
        this.udf5 = udf5;
    }

    public String getUdf6() {
        return udf6;
    }

    public void setUdf6(String udf6) {
        this.udf6 = udf6;
    }

    public String getUdf7() {
        return udf7;
    }

    public void setUdf7(String udf7) {
        this.udf7 = udf7;
    }

    public String getUdf8() {
        return udf8;
    }

    public void setUdf8(String udf8) {
        this.udf8 = udf8;
    }

    public String getUdf9() {
        return udf9;
    }

    public void setUdf9(String udf9) {
        this.udf9 = udf9;
    }

    public String getUdf10() {
        return udf10;
    }

    public void setUdf10(String udf10) {
        this.udf10 = udf10;
    }

    public String getUdf11() {
        return udf11;
    }

    public void setUdf11(String udf11) {
        this.udf11 = udf11;
    }

    public String getUdf12() {
        return udf12;
    }

    public void setUdf12(String udf12) {
        this.udf12 = udf12;
    }

    public String getUdf13() {
        return udf13;
    }

    public void setUdf13(String udf13) {
        this.udf13 = udf13;
    }

    public String getUdf14() {
        return udf14;
    }

    public void setUdf14(String udf14) {
        this.udf14 = udf14;
    }

    public String getUdf15() {
        return udf15;
    }

    public void setUdf15(String udf15) {
        this.udf15 = udf15;
    }

    public String getUdf16() {
        return udf16;
    }

    public void setUdf16(String udf16) {
        this.udf16 = udf16;
    }

    public String getUdf17() {
        return udf17;
    }

    public void setUdf17(String udf17) {
        this.udf17 = udf17;
    }

    public String getUdf18() {
        return udf18;
    }

    public void setUdf18(String udf18) {
        this.udf18 = udf18;
    }

    public String getUdf19() {
        return udf19;
    }

    public void setUdf19(String udf19) {
        this.udf19 = udf19;
    }

    public String getUdf20() {
        return udf20;
    }

    /**
     * udf20 is the last free field; adding a udf21 would also change the serialized form.
     */
    public void setUdf20(String udf20) {
        this.udf20 = udf20;
    }

    public String getRrn() {
        return rrn;
    }

    /**
     * rrn, like every other field here, accepts null.
     */
    public void setRrn(String rrn) {
        this.rrn = rrn;
    }
}
