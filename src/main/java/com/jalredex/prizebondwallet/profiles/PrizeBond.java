package com.jalredex.prizebondwallet.profiles;

/**
 * Bond record; denomination and series are private with no getters, so only the constructor sets
 * them.
 */
public final class PrizeBond {
    private String denomination, series;
    public int prizeBondId, number;
    public String worth;

    public PrizeBond() {
    }

    public PrizeBond(int prizeBondId, String denomination, int number, String series, String worth) {
        this.prizeBondId = prizeBondId;
        this.denomination = denomination;
        this.number = number;
        this.series = series;
        this.worth = worth;
    }
}
