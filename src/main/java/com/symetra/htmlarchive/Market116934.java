/*
 * Opens one store listing, named by the Market116934_sublink string resource, in whichever store
 * ExternalLinks reports. The Amazon branch converts the sublink to an app ID and shows a toast if
 * the ID comes back empty. The alternative-store branch asks ExternalLinks for a URL and does
 * nothing if it gets null or empty. Otherwise an app-scheme URI and a web URL are built from the
 * sublink and passed to openWithFallback.
 */
package com.symetra.htmlarchive;

import android.content.Context;
import android.widget.Toast;

public class Market116934 {

    public void runIntent(Context parent) {
        Context context = parent.getApplicationContext();
        String marketUriPlusSublink = context.getResources().getString(R.string.Market116934_sublink);
        if (ExternalLinks.isAmazonStore()) {
            final String amazonId = ExternalLinks.toAmazonId(marketUriPlusSublink);
            if (amazonId.length() > 0) {
                ExternalLinks.openWithFallback(parent, "amzn://apps/" + amazonId,
                        "http://www.amazon.com/gp/mas/dl/" + amazonId);
            }
            else {
                Toast.makeText(parent, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
        else
        if (ExternalLinks.isAlternativeStore()) {
            final String partialUrl = ExternalLinks.getAlternativeStoreUrl(parent, marketUriPlusSublink);
            if (partialUrl != null && !partialUrl.equals("")) {
                ExternalLinks.openWithFallback(parent, partialUrl, partialUrl);
            }
        }
        else {
            String primaryUri;
            String secondaryUri;
            if (marketUriPlusSublink.startsWith("details?") || marketUriPlusSublink.startsWith("developer?"))
            {
                primaryUri =  "market://" + marketUriPlusSublink;
                secondaryUri =  "http://play.google.com/store/apps/" + marketUriPlusSublink;
            }
            else {
                primaryUri =  "market://" + marketUriPlusSublink;
                secondaryUri = "http://play.google.com/store/" + marketUriPlusSublink;
            }
            ExternalLinks.openWithFallback(parent, primaryUri, secondaryUri);
        }
    }
}
