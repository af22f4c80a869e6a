/*
 * Holds a fixed table of restaurant cuisines and converts among cuisine codes, display names,
 * search terms and positions. Two index spaces are used: the position in allCuisine, and the
 * position among only the X-marked entries. The X-marked order is the order getXCuisines returns,
 * so a getCuisineXIndex result indexes that array. Entry 0 is a catch-all whose search term and
 * displayed name are "Restaurants". m_bPostFix decides whether " Restaurants" is appended when a
 * search term is built. The lookups return -1 or "" on no match, on null or empty input, and
 * (where a code is parsed) on non-numeric input.
 */
package com.pelnonix.android.ypmobile.restaurant;

public class RestaurantCuisine {

    /**
     * m_bXMarked puts an entry in the X-marked list and its index space; m_bPostFix is the
     * constructor's bLabeledWithRestaurant flag.
     */
    public static class OneCuisine {
        public int m_intCode;
        public boolean m_bXMarked;
        public boolean m_bPostFix;
        public String m_strName;

        public OneCuisine(int intCode, boolean bXMarked, boolean bLabeledWithRestaurant, String strName) {
            m_intCode = intCode;
            m_bXMarked = bXMarked;
            m_bPostFix = bLabeledWithRestaurant;
            m_strName = strName;
        }
    }

    /**
     * Order matters: index 0 must stay the catch-all, and inserting, removing or reordering
     * entries shifts every index and X index the methods below return.
     */
    public static OneCuisine[] allCuisine = {
            new OneCuisine(8009371, true, false, "All"),
            new OneCuisine(8004268, false, true, "African"),
            new OneCuisine(8004199, true, true, "American"),
            new OneCuisine(8016124, true, true, "Asian"),
            new OneCuisine(8000268, false, false, "Bagels"),
            new OneCuisine(8004236, true, true, "Barbecue"),
            new OneCuisine(9100008, false, true, "Brazilian"),
            new OneCuisine(8005337, true, true, "Breakfast, Brunch & Lunch"),
            new OneCuisine(8004275, false, true, "Buffet"),
            new OneCuisine(8005380, false, false, "Cafeterias"),
            new OneCuisine(8004260, false, true, "Caribbean"),
            new OneCuisine(8004207, false, true, "Chicken"),
            new OneCuisine(8004222, true, true, "Chinese"),
            new OneCuisine(8004238, false, true, "Coffee & Espresso"),
            new OneCuisine(8004206, false, false, "Coffee Shops"),
            new OneCuisine(8004252, false, true, "Continental"),
            new OneCuisine(8004205, false, true, "Creole & Cajun"),
            new OneCuisine(9100010, false, true, "Cuban"),
            new OneCuisine(8000987, false, false, "Delicatessens"),
            new OneCuisine(8004219, true, true, "Dessert"),
            new OneCuisine(8007678, false, false, "Donut Shops"),
            new OneCuisine(8005357, false, true, "Family Style"),
            new OneCuisine(8004239, true, true, "Fast Food"),
            new OneCuisine(9100013, false, true, "Filipino"),
            new OneCuisine(8004179, false, true, "Fine Dining"),            
            new OneCuisine(8004261, false, true, "Fondue"),
            new OneCuisine(8004161, true, true, "French"),
            new OneCuisine(8004223, false, true, "German"),
            new OneCuisine(8004211, true, true, "Greek"),
            new OneCuisine(8004253, true, false, "Hamburgers & Hot Dogs"),
            new OneCuisine(9100011, false, true, "Hawaiian"),
            new OneCuisine(8005294, true, true, "Health Food"),
            new OneCuisine(8005366, false, true, "Home Cooking"),
            new OneCuisine(8004795, true, false, "Ice Cream & Frozen Desserts"),
            new OneCuisine(8004210, true, true, "Indian"),
            new OneCuisine(8007000, false, false, "Internet Cafes"),
            new OneCuisine(8004215, false, true, "Irish"),
            new OneCuisine(8004225, true, true, "Italian"),
            new OneCuisine(8004214, true, true, "Japanese"),
            new OneCuisine(8004245, true, true, "Korean"),
            new OneCuisine(8004244, true, true, "Kosher"),
            new OneCuisine(8004186, true, true, "Latin American"),
            new OneCuisine(8004266, true, true, "Mediterranean"),
            new OneCuisine(8004262, true, true, "Mexican"),
            new OneCuisine(8005364, true, true, "Middle Eastern"),
            new OneCuisine(9100012, false, true, "Mongolian"),
            new OneCuisine(9100009, false, true, "Peruvian"),
            new OneCuisine(8002304, true, false, "Pizza"),
            new OneCuisine(8003705, false, false, "Refreshment Stands"),
            new OneCuisine(8002509, false, false, "Restaurant Menus"),
            new OneCuisine(8004290, false, true, "Russian"),
            new OneCuisine(8004216, true, false, "Sandwich Shops"),
            new OneCuisine(8004287, true, true, "Seafood"),
            new OneCuisine(8011206, false, false, "Soda Fountain Shops"),
            new OneCuisine(8004255, false, true, "Soul Food"),
            new OneCuisine(8004285, true, true, "Spanish"),
            new OneCuisine(8004282, true, false, "Steak Houses"),
            new OneCuisine(8004278, false, false, "Sushi Bars"),
            new OneCuisine(8002513, false, true, "Take Out"),
            new OneCuisine(9100036, false, false, "Tapas"),
            new OneCuisine(8004230, false, false, "Tea Rooms"),
            new OneCuisine(8004279, true, true, "Thai"),
            new OneCuisine(8004218, true, true, "Vegetarian"),
            new OneCuisine(8004258, true, true, "Vietnamese"),
            new OneCuisine(8009691, true, false, "Yogurt")
    };

    /**
     * Get a cuisine index in all cuisine list.
     * 
     * @param strCuisineCode
     * @return int
     */
    public static int getCuisineIndex(String strCuisineCode) {
        try {
            if (strCuisineCode == null || strCuisineCode == "")
                return -1;

            // A non-numeric code throws NumberFormatException here; the catch below prints it and
            // the method returns -1.
            int nCode = Integer.parseInt(strCuisineCode);

            // Linear scan that returns the position of the first entry whose code matches.
            for (int i = 0; i < allCuisine.length; i++) {
                if (nCode == allCuisine[i].m_intCode) {
                    return i;
                }
            }
            return -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Get a cuisine index in X marked cuisines.
     * 
     * @param strCuisineCode
     * @return int
     */
    public static int getCuisineXIndex(String strCuisineCode) {
        try {
            // Starts at -1 so the first X-marked entry counts as 0. Example: for "8004199"
            // (American), All raises the count to 0, African is skipped, American raises it to 1,
            // and 1 is returned.
            int nXMarked = -1;
            if (strCuisineCode == null || strCuisineCode == "")
                return -1;

            int nCode = Integer.parseInt(strCuisineCode);

            for (int i = 0; i < allCuisine.length; i++) {
                if (allCuisine[i].m_bXMarked)
                    nXMarked++;

                if (nCode == allCuisine[i].m_intCode) {
                    if (allCuisine[i].m_bXMarked) {
                        return nXMarked;
                    } else {
                        // A matching entry that is not X-marked has no X index, so the search
                        // stops and returns -1.
                        break;
                    }
                }
            }
            return -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Get X marked cuisine index by search term.
     * 
     * @param strSearchTerm
     * @return int
     */
    public static int getCuisineXIndexBySearchTerm(String strSearchTerm) {
        // A null term throws NullPointerException, which is not caught here.
        String strStrippedTerm = strSearchTerm.trim().toLowerCase();

        // Cuts at the last " restaurant", which also strips "restaurants". Example: "Thai
        // Restaurants" becomes "thai". The > 0 test keeps a term that starts with that text.
        int nPostFix = strStrippedTerm.lastIndexOf(" restaurant");
        if (nPostFix > 0) {
            strStrippedTerm = strStrippedTerm.substring(0, nPostFix);
        }
        // The catch-all entry's search term is "Restaurants" rather than its table name.
        if (strStrippedTerm.equalsIgnoreCase("Restaurants")) {
            // Maps the catch-all's search term back to its table name, "All", so the scan below
            // can match it.
            strStrippedTerm = allCuisine[0].m_strName;
        }

        int nXMarked = -1;
        for (int i = 0; i < allCuisine.length; i++) {
            if (allCuisine[i].m_bXMarked)
                nXMarked++;

            // Name matching ignores case, unlike getCodeByName.
            if (strStrippedTerm.compareToIgnoreCase(allCuisine[i].m_strName) == 0) {
                if (allCuisine[i].m_bXMarked) {
                    return nXMarked;
                } else {
                    break;
                }
            }
        }
        return -1;
    }

    /**
     * Get cuisine code by name.
     * 
     * @param strCuisineName
     * @return String
     */
    public static String getCodeByName(String strCuisineName) {
        // Matching is exact and case-sensitive. Example: "Pizza" gives "8002304", but "pizza"
        // gives "".
        if (strCuisineName != null && strCuisineName != "") {
            int i;
            for (i = 0; i < allCuisine.length; i++) {
                if (allCuisine[i].m_strName.equals(strCuisineName)) {
                    return String.valueOf(allCuisine[i].m_intCode);
                }
            }
        }
        return "";
    }

    /**
     * Get cuisine name by code.
     * 
     * @param strCuisineCode
     * @return String
     */
    public static String getNameByCode(String strCuisineCode) {
        try {
            if (strCuisineCode == null || strCuisineCode == "")
                return "";

            int nCode = Integer.parseInt(strCuisineCode);

            // The catch-all code is shown as "Restaurants" rather than its table name "All".
            if (nCode == allCuisine[0].m_intCode)
                return "Restaurants";
            else {
                for (int i = 0; i < allCuisine.length; i++) {
                    if (nCode == allCuisine[i].m_intCode) {
                        return allCuisine[i].m_strName;
                    }
                }
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Get search term by cuisine code.
     * 
     * @param strCuisineCode
     * @return String
     */
    public static String getSearchTermByCuisineCode(String strCuisineCode) {
        try {
            if (strCuisineCode == null || strCuisineCode == "")
                return "";

            int nCode = Integer.parseInt(strCuisineCode);

            if (nCode == allCuisine[0].m_intCode)
                return "Restaurants";
            else {
                for (int i = 0; i < allCuisine.length; i++) {
                    if (nCode == allCuisine[i].m_intCode) {
                        // Example: Thai has m_bPostFix set and gives "Thai Restaurants"; Pizza
                        // does not and gives "Pizza". getCuisineXIndexBySearchTerm strips this
                        // suffix again.
                        if (allCuisine[i].m_bPostFix) {
                            return allCuisine[i].m_strName + " Restaurants";
                        } else {
                            return allCuisine[i].m_strName;
                        }
                    }
                }
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Get the X marked cuisines out as a string list.
     * 
     * @return String[]
     */
    public static String[] getXCuisines() {
        // The first pass counts the marked entries so the array is sized exactly; the second fills
        // it in table order, which matches the X indices above.
        int nMarked = 0;
        for (int i = 0; i < allCuisine.length; i++) {
            if (allCuisine[i].m_bXMarked)
                nMarked++;
        }
        
        String[] strAllRests = new String[nMarked];
        int nMarked1 = 0;
        for (int i = 0; i < allCuisine.length; i++) {
            if (allCuisine[i].m_bXMarked)
                strAllRests[nMarked1++] = allCuisine[i].m_strName;
        }
        return strAllRests;
    }
}
