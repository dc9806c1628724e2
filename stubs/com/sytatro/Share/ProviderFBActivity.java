// Stand-in for posting to a social network (an outside service): see ProviderActivity.
package com.sytatro.Share;

public class ProviderFBActivity extends ProviderActivity {
}
