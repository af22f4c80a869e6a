package com.optimizely;

public final class Build {

    public static String sdkVersion() {
        // With the constants below this yields "1.7.0".
        return String.format("%s.%s.%s", mSdkMajorVersion, mSdkMinorVersion, cleanBuildVersion(mSdkNumberBuild));
    }

    /**
     * Cleans the build version by removing optional suffix information.
     * <p>
     * Everything from and including the first hyphen is dropped.
     *
     * <pre>Examples:
     *    Input: 0        |   Output: 0
     *    Input: 0-SNAPSHOT  |   Output: 0
     *    Input: 0-my-hotfix   |   Output: 0
     *    Input: 1    |   Output: 1
     *    Input: 11-SNAPSHOT  |   Output: 11
     * </pre>
     *
     * @param buildVersionToBeCleaned Build version to be cleaned
     */
    static String cleanBuildVersion(String buildVersionToBeCleaned) {
        // A null input throws NullPointerException at indexOf.
        String cleanedBuildVersion = buildVersionToBeCleaned;

        // strip off the optional hyphen and trailing text (if any)
        int hyphenIndex = cleanedBuildVersion.indexOf("-");
        if (hyphenIndex != -1) {
            cleanedBuildVersion = cleanedBuildVersion.substring(0, hyphenIndex);
        }

        return cleanedBuildVersion;
    }

    public static String majorMinorVersion() {
        // With the constants below this yields "1.7".
        return String.format("%s.%s", mSdkMajorVersion, mSdkMinorVersion);
    }

    static final String mSdkMajorVersion = "1";
    static final String mSdkMinorVersion = "7";
    static final String mSdkNumberBuild = "0";
}
