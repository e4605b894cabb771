/*
 * Plain holder for one winning bond. The SerializedName annotations let Gson use the server's
 * capitalised keys instead of the field names. The constructor sets all nine fields in the order
 * it declares them, and there is no other constructor.
 */
package com.jalredex.prizebondwallet.profiles;

import com.google.gson.annotations.SerializedName;

/**
 * A winning bond found in a draw file; Gson writes it with the keys of the server's WinBonds.
 */
public final class WinBondRecord {
    /**
     * Changing any SerializedName key changes the JSON that Gson writes and the keys it expects
     * when reading.
     */
    @SerializedName("BondId") public String bondId;
    @SerializedName("PrizeBond") public int prizeBond;
    @SerializedName("DrawDate") public String drawDate;
    @SerializedName("Draw") public String draw;
    @SerializedName("DrawNo") public int drawNo;
    @SerializedName("City") public String city;
    @SerializedName("PrizeType") public String prizeType;
    @SerializedName("BondNo") public String bondNo;
    @SerializedName("PrizeAmount") public long prizeAmount;

    public WinBondRecord(String bondId, int prizeBond, String drawDate, String draw, int drawNo, String city,
                         String prizeType, String bondNo, long prizeAmount) {
        this.bondId = bondId;
        this.prizeBond = prizeBond;
        this.drawDate = drawDate;
        this.draw = draw;
        this.drawNo = drawNo;
        this.city = city;
        this.prizeType = prizeType;
        this.bondNo = bondNo;
        this.prizeAmount = prizeAmount;
    }
}
