package app.norlatix;

/**
 * Row model for FavoritesAdapter: a SAF link, the location it stands for and its SAF URI.
 */
class FavoriteItem {
    /**
     * The highlighted row, -1 for none.
     */
    static int currentPosition = -1;

    String lightFeLocation;
    String safUri;
    String safInfo = "";
    String safInfoSuffix = "";

    FavoriteItem(String lightFeLocation, String safUri) {
        this.lightFeLocation = lightFeLocation;
        this.safUri = safUri;
    }
}
