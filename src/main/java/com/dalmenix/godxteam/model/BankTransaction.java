/*
 * Immutable record of one bank entry: when it happened, who made it, its kind, the amount and the
 * balance left afterwards. Team.addBankTransaction keeps these newest first and caps their number.
 */
package com.dalmenix.godxteam.model;

public final class BankTransaction {
    private final long timestamp;
    private final String actor;
    private final String type;
    private final double amount;
    private final double balanceAfter;

    public BankTransaction(long timestamp, String actor, String type, double amount, double balanceAfter) {
        this.timestamp = timestamp;
        this.actor = actor;
        this.type = type;
        this.amount = amount;
        this.balanceAfter = balanceAfter;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getActor() {
        return actor;
    }

    public String getType() {
        return type;
    }

    public double getAmount() {
        return amount;
    }

    public double getBalanceAfter() {
        return balanceAfter;
    }
}
