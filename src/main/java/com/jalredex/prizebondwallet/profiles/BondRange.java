package com.jalredex.prizebondwallet.profiles;

/**
 * One row of bond numbers, from and to inclusive, as entered or as stored on the server.
 */
public final class BondRange {
    /**
     * Counts and amounts are held as strings too.
     */
    public String from, to, total;
    public String bondId, prizeBond, worth;
    public boolean selected;
}
