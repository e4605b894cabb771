/*
 * Holds a wallet's title, subtitle, note, count and profile id, plus named groups of values with
 * integer id lists.
 */
package com.jalredex.prizebondwallet.profiles;

import java.util.ArrayList;
import java.util.List;

public class Wallet {
    public String title, subtitle;
    public String note;
    public int count, profileId;
    public List<Group> groups = new ArrayList<>();

    public final class Group {
        public String name;
        public long value;
        public List<Integer> ids;
    }
}
