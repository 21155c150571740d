/*
 * Stand-in for the ad network's configuration: ads are not rebuilt here. CONTENT names the ad
 * area under a screen's content.
 */
package com.symetra.htmlarchive;

public enum AdConfig {
    CONTENT
}
