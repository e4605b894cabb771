package com.jalredex.prizebondwallet.profiles;

/**
 * A wallet profile of the signed-in user; spinners show its title.
 */
public final class Profile {
    public int profileId;
    public String name, description;

    public Profile(int profileId, String name, String description) {
        this.profileId = profileId;
        this.name = name;
        this.description = description;
    }

    /**
     * Returns the title, which is what spinners holding profiles display; changing it changes
     * their text.
     */
    @Override
    public final String toString() {
        return name;
    }
}
