/*
 * Holds one of the user's bank cards as read-only fields: card number, bank, the branch with its
 * province and city, phone, account holder and review status. Because it implements Serializable,
 * it can travel in an Intent extra or a Bundle.
 */
package com.elmevan.exsd.bankcard.vo;

import java.io.Serializable;

/**
 * One bank card of the user. status: 1 under review, 2 review failed, 3 passed.
 */
public class BankCardVo implements Serializable {
    private int id;
    private String cardNo;
    private String banks;
    private String province;
    private String city;
    private String branch;
    private String phone;
    private String accountName;
    /**
     * This is text, not a number, so compare it with the codes as strings.
     */
    private String status;

    public int getId() {
        return id;
    }

    public String getCardNo() {
        return cardNo;
    }

    public String getBanks() {
        return banks;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getBranch() {
        return branch;
    }

    public String getPhone() {
        return phone;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getStatus() {
        return status;
    }
}
