// Stand-in for the Google Mobile Ads SDK response info: which mediation adapter served the ad.
package com.google.android.gms.ads

class ResponseInfo(val mediationAdapterClassName: String?)
