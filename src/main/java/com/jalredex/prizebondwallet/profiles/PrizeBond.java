package com.jalredex.prizebondwallet.profiles;

/**
 * The latest draw of one prize bond; drawDate and city are private with no getters, so only the
 * constructor sets them.
 */
public final class PrizeBond {
    private String drawDate, city;
    public int prizeBondId, drawNo;
    public String detail;

    public PrizeBond() {
    }

    public PrizeBond(int prizeBondId, String drawDate, int drawNo, String city, String detail) {
        this.prizeBondId = prizeBondId;
        this.drawDate = drawDate;
        this.drawNo = drawNo;
        this.city = city;
        this.detail = detail;
    }
}
